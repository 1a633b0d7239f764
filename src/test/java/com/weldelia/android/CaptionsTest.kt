package com.weldelia.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CaptionsTest {
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun texts(a: Activity): List<String> = root(a.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(true)
        ?.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.orEmpty()

    private fun idle(ms: Long) { repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<M1App>()
        runBlocking { app.repository.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "测试") }
        while (app.repository.items.value.none { it.name == "ABC-123.mp4" }) idle(200)
        val file = app.repository.items.value.first { it.name == "ABC-123.mp4" }
        val codes = File(System.getProperty("standin.dir"), "services/redeem-codes.txt").readLines().map { it.substringBefore(' ') }
        runBlocking {
            app.accountStore.login("cap-${UUID.randomUUID()}@test.example", "pw-123456")
            for (c in codes) { if (runCatching { app.accountStore.redeemCode(c) }.isSuccess) break }
        }
        println("ACCOUNT ${app.accountStore.account.value}")
        app.accountStore.setAutoCaptions(true)
        app.accountStore.setCaptionBackend("cloud")
        val intent = Intent(app, PlayerActivity::class.java).putExtra("source", file.sourceId).putExtra("file", file.fileId)
        ActivityScenario.launch<PlayerActivity>(intent).use { s ->
            repeat(15) { i ->
                idle(1000)
                s.onActivity { a -> println("T$i ${texts(a)} next=${shadowOf(a).peekNextStartedActivity()}") }
            }
        }
    }
}
