/*
 * Exercises automatic captions inside the player activities. Each test connects an SMB library,
 * signs an account in, sets caption options on accountStore and opens the player for one file.
 * Without a compose rule, the helpers at the end find the Compose root in the activity's view
 * tree, read its semantics nodes for text and call click actions directly. Meanwhile, until and
 * idle advance the main looper and real time together. Balance checks compare availableSeconds
 * before and after playback to tell whether a window was charged.
 */
package com.weldelia.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Captions and the caption queue through the player as the app opens it. No compose test rule:
 * its test dispatcher would resume the player's effects off the main thread, which a phone never
 * does.
 */
@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
    @Before fun vsync() = vsyncAfterReset()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    private lateinit var file: SourceFile

    @Before
    fun library() {
        // The synchronous executor runs a worker on the thread that releases it, so queued caption
        // work completes inside the calls the tests make.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { app.repository.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "NAS") }
        // Waits up to 30 seconds for the file to appear in items; every player launch below opens
        // that file.
        until { app.repository.items.value.any { it.name == "ABC-123.mp4" } }
        file = app.repository.items.value.first { it.name == "ABC-123.mp4" }
    }

    @Test
    fun captionsWhilePlaying() {
        val before = signIn(withBalance = true)
        app.accountStore.setAutoCaptions(true)
        app.accountStore.setCaptionBackend("cloud")
        player { s ->
            text(s) { "句" in it }
            click(s, "Ⅱ")
            // 双语 is the source line over the Chinese line.
            val (source, chinese) = text(s) { "句" in it }.split('\n')
            assertTrue(source, source.startsWith("ABC-123 ") && chinese.startsWith("ABC-123 第 "))
            click(s, "字幕：双语")
            // The button label names the current mode, and a click moves on to the next one:
            // bilingual, then Chinese only, then source only, then nothing shown, then bilingual
            // again. Each step is checked by which of the two lines is still on screen.
            assertTrue(chinese in texts(s) && texts(s).none { source in it })
            click(s, "字幕：中文")
            assertTrue(source in texts(s) && texts(s).none { chinese in it })
            click(s, "字幕：原文")
            assertTrue(texts(s).none { source in it || chinese in it })
            click(s, "字幕：关闭")
            click(s, "字幕：双语")
            click(s, "重译本段")
            // The stand-in's translation is the source text.
            text(s) { it == source }
        }
        runBlocking { app.accountStore.refresh() }
        val balance = app.accountStore.account.value!!.availableSeconds
        // A balance below the value before playback shows that the played window was charged.
        assertTrue("$balance", balance < before)
        // Reopened: the cached (retranslated) window, with no charge.
        player { s -> text(s) { it.substringBefore('\n').let { one -> it == "$one\n$one" && one.startsWith("ABC-123 ") } } }
        runBlocking { app.accountStore.refresh() }
        assertEquals(balance, app.accountStore.account.value!!.availableSeconds)
    }

    @Test
    fun captionErrorsAndLocalRecognition() {
        signIn(withBalance = false)
        app.accountStore.setAutoCaptions(true)
        app.accountStore.setCaptionBackend("cloud")
        player { s -> text(s) { it == "字幕时长不足，请先兑换或购买" } }
        app.accountStore.setCaptionBackend("local")
        // The compatible player shows captions too.
        player(CompatPlayerActivity::class.java) { s -> text(s) { it == "请先在账户页下载离线语音模型" } }
        // A file of the model's size stands in for the download (the real model cannot be had here).
        OfflineSpeechModel.file(app).apply { parentFile!!.mkdirs() }.let { RandomAccessFile(it, "rw").use { f -> f.setLength(OfflineSpeechModel.size) } }
        val windows = File(app.noBackupFilesDir, "caption-windows")
        // The wait ends only when a window file exists and no shown text mentions 段字幕 or 模型.
        player(CompatPlayerActivity::class.java) { s -> until { windows.listFiles().orEmpty().any { it.name.endsWith(".json") } && texts(s).none { "段字幕" in it || "模型" in it } } }
        // The recognizer stand-in hears nothing, so the window is cached empty.
        assertEquals(0, JSONObject(windows.listFiles()!!.single().readText()).getJSONArray("segments").length())
    }

    @Test
    fun captionQueue() {
        val before = signIn(withBalance = true)
        player { s ->
            click(s, "加入字幕队列")
            text(s) { it == "字幕队列 0/1" }
            click(s, "取消排队")
            text(s) { it == "加入字幕队列" }
            assertNull(app.captionQueue.progress(file))
            click(s, "加入字幕队列")
            text(s) { it == "字幕队列 0/1" }
        }
        // Closing the player schedules the queue; the worker works it off once its constraints hold.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("m1player-caption-queue").get().single()
        // Marking the constraints met releases the work, and the synchronous executor then runs
        // it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // A null progress means the file has left the queue.
        until { app.captionQueue.progress(file) == null }
        assertTrue(File(app.noBackupFilesDir, "caption-windows").listFiles()!!.single().name.endsWith(".json"))
        assertTrue(app.accountStore.account.value!!.availableSeconds < before)
    }

    /** Signs in; the account with balance is shared by this class's tests, so a run redeems one code. */
    private fun signIn(withBalance: Boolean): Int = runBlocking {
        // The funded address is the same for every test in the class; each unfunded call uses a
        // fresh random address.
        app.accountStore.login(if (withBalance) funded else "captions-${UUID.randomUUID()}@test.example", "secret-1")
        // Codes are redeemed only at a zero balance, so the first funded test in a run pays and
        // later ones reuse what is left.
        if (withBalance && app.accountStore.account.value!!.availableSeconds == 0) {
            val codes = File(System.getProperty("standin.dir"), "services/redeem-codes.txt").readLines().map { it.substringBefore(' ') }
            // A used code throws and runCatching skips it; any stops at the first code that
            // succeeds.
            assertTrue("no unused redeem code", codes.any { runCatching { app.accountStore.redeemCode(it) }.isSuccess })
        }
        app.accountStore.account.value!!.availableSeconds
    }

    private companion object {
        /**
         * JUnit creates a new instance for each test, but this companion value is set once, which
         * is what lets the tests share one account.
         */
        val funded = "captions-${UUID.randomUUID()}@test.example"
    }

    private fun <A : Activity> player(type: Class<A>, block: (ActivityScenario<A>) -> Unit) =
        ActivityScenario.launch<A>(Intent(app, type).putExtra("source", file.sourceId).putExtra("file", file.fileId)).use(block)

    private fun player(block: (ActivityScenario<PlayerActivity>) -> Unit) = player(PlayerActivity::class.java, block)

    /**
     * Each 20 ms step advances Robolectric's paused main looper and also sleeps that long, so
     * posted UI work and background threads both move; 200 ms is 10 steps.
     */
    private fun idle(ms: Long) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Polls every 200 ms; after 30 seconds check throws IllegalStateException, which text
        // turns into an AssertionError listing what was shown.
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(200) }
    }

    /**
     * Searches the view tree depth-first for the first view implementing ViewRootForTest, the
     * Compose host, and returns null if none exists.
     */
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun nodes(s: ActivityScenario<*>): List<SemanticsNode> {
        var found = emptyList<SemanticsNode>()
        // Passing true asks for the merged tree, so a button's label text sits on the same node
        // that carries its click action, which click relies on.
        s.onActivity { found = root(it.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true) }
        return found
    }

    private fun texts(s: ActivityScenario<*>) = nodes(s).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun text(s: ActivityScenario<*>, match: (String) -> Boolean): String {
        var found: String? = null
        try { until { found = texts(s).firstOrNull(match); found != null } } catch (e: IllegalStateException) { throw AssertionError("not shown: ${texts(s)}") }
        return found!!
    }

    private fun click(s: ActivityScenario<*>, label: String) {
        text(s) { it == label }
        // The OnClick action is called directly on the first node whose texts include the label,
        // and the short idle lets the resulting recomposition run.
        nodes(s).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle(100)
    }
}
