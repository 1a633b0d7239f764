package com.weldelia.android

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Playing a file with ExoPlayer, and the compatible player it falls back to. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Runs before any activity is launched in the test; see vsyncAfterReset for the frame it
     * releases.
     */
    @Before fun vsync() = vsyncAfterReset()
    // Effects resume on the main thread, as on a phone (ExoPlayer must be called there); delays run in real time.
    private class MainThread : CoroutineDispatcher() {
        // Posting instead of running the block inline means a resumed effect waits until the test
        // pumps the main looper, which until() does through waitForIdle.
        private val handler = Handler(Looper.getMainLooper())
        // The coroutine context is ignored, so every dispatched block goes to the same main-thread
        // queue in posting order.
        override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
    }

    /**
     * An empty rule starts no activity itself; each test launches its own with ActivityScenario,
     * and the rule works on the Compose content of the activity that is running.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(MainThread())
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    /**
     * A getter, so each use reads app.repository again instead of keeping the value from
     * construction.
     */
    private val repo get() = app.repository

    // The test thread is the main thread: it runs what the player posts there while it waits.
    private fun until(ms: Long, condition: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); condition() }
    /**
     * Substring matching lets a short text such as "0:08" match a longer label.
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, which is
     * what a polling condition needs.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the first of all exact matches, so a text shown twice still gets clicked rather than
     * failing the lookup.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performClick()
    /**
     * first() throws when no item matches, so the scan must have listed the file before this is
     * called. Passing source picks one copy when several sources hold the same file name.
     */
    private fun item(name: String, source: String? = null) =
        repo.items.value.first { it.name == name && (source == null || it.sourceId == source) }
    /**
     * Builds the player intent directly from the file's source and file ids, without going through
     * the library screen.
     */
    private fun playerIntent(file: SourceFile) =
        Intent(app, PlayerActivity::class.java).putExtra("source", file.sourceId).putExtra("file", file.fileId)

    // ExoPlayer keeps the decoders it found in a static cache, which outlives a test's codec list.
    @Before @After fun forgetDecoders() = MediaCodecUtil.clearDecoderInfoCache()

    private fun connectSmb() {
        runBlocking { repo.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "NAS") }
        // The share holds four files, so a size of 4 means the scan is complete; the later item()
        // lookups depend on it.
        until(30_000) { repo.items.value.size == 4 }
    }

    @Test
    fun playsFromTheLibraryResumesAndMarksWatched() {
        connectSmb()
        // Saves 3 s of progress for the file before the player opens it, so playback should resume
        // there.
        repo.saveProgress(item("DEF-456.mp4"), 3_000, 0)
        until(5_000) { MediaDatabase(app).all().any { it.finished } }
        var intent: Intent? = null
        // Robolectric records an activity started by the click instead of running it, so the
        // intent is captured here and launched by hand below.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { main ->
            click("DEF-456")
            main.onActivity { intent = shadowOf(it).nextStartedActivity }
        }
        ActivityScenario.launch<PlayerActivity>(intent!!).use {
            // "0:03 / 0:08" means the player resumed at the saved 3 s of the 8 s file.
            until(20_000) { has("0:03 / 0:08") }
            assertFalse(item("DEF-456.mp4").isWatched)
            assertTrue(app.playbackCache.sizeBytes > 0)
            // From 3 s, playing the remaining 5 s to the end marks the item watched within the 15
            // s wait.
            until(15_000) { item("DEF-456.mp4").isWatched }
        }
        // Read after the player has closed: the stored progress is at least the resume point and
        // the duration is the file's 8 s.
        until(5_000) { MediaDatabase(app).all().any { it.progressMs >= 3_000L && it.progressDurationMs == 8_000L } }
    }

    @Test
    fun dragGesturesAndTheDrawer() {
        connectSmb()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starts at volume 0, so the upward swipe on the right half can be checked simply as a
        // volume above 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        ActivityScenario.launch<PlayerActivity>(playerIntent(item("DEF-456.mp4"))).use { scenario ->
            until(20_000) { has("0:00 / 0:08") }
            val gestures = compose.onNodeWithTag("player-gestures")
            // A seek past the end stops at the duration and is saved.
            gestures.performTouchInput { swipe(Offset(width * 0.2f, centerY), Offset(width * 0.8f, centerY)) }
            until(5_000) { item("DEF-456.mp4").progressMs == 8_000L }
            // An upward swipe on the left quarter raises window brightness, and one on the right
            // quarter raises volume.
            gestures.performTouchInput { swipe(Offset(width * 0.25f, height * 0.8f), Offset(width * 0.25f, height * 0.3f)) }
            scenario.onActivity { assertTrue(it.window.attributes.screenBrightness > 0.5f) }
            gestures.performTouchInput { swipe(Offset(width * 0.75f, height * 0.8f), Offset(width * 0.75f, height * 0.3f)) }
            assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)

            // A swipe starting at the right edge opens the drawer of other library items.
            gestures.performTouchInput { swipe(Offset(width - 1f, centerY), Offset(width * 0.3f, centerY)) }
            compose.onNodeWithTag("player-drawer").assertExists()
            // Clicks the first star the drawer shows; the check below expects GHI-789 to become
            // favorite.
            click("☆")
            until(5_000) { item("GHI-789.mov").favorite }
            click("XYZ-001")
            until(20_000) { has("0:00 / 0:06") }
            // After switching to XYZ-001 (6 s long), the title of the previous file is no longer
            // shown anywhere.
            assertEquals(0, compose.onAllNodesWithText("DEF-456").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun playsPikPakAnd115Links() {
        runBlocking {
            repo.connectPikPak("m1user", "m1pass", "PikPak")
            val ticket = Cloud115.newTicket()
            // Polls the ticket every 200 ms on the test thread, with no time limit, until its
            // status is 2.
            while (Cloud115.ticketStatus(ticket) != 2) Thread.sleep(200)
            repo.connect115(ticket)
        }
        // Waits until every connected source has its own four items, not just four items in total.
        until(30_000) { repo.sources.value.all { source -> repo.items.value.count { it.sourceId == source.id } == 4 } }
        for (source in repo.sources.value) {
            // One launch per source: each plays its own copy of ABC-123.mp4, picked by source id.
            ActivityScenario.launch<PlayerActivity>(playerIntent(item("ABC-123.mp4", source.id))).use {
                until(20_000) { has("0:00 / 0:10") }
            }
        }
    }

    @Test
    fun decodeErrorFallsBackToTheCompatiblePlayer() {
        connectSmb()
        // An AAC decoder that cannot be opened, as on a phone whose decoder rejects the stream.
        val aac = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC })).build()
        // Registers the AAC decoder under a name so ExoPlayer can find it through the codec list.
        // The shadow config below gives it 4096-byte buffers and makes configuring it throw.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder").setCapabilities(aac).build())
        ShadowMediaCodec.addDecoder("test.aac.decoder", ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = throw IllegalStateException()
        }))
        val file = item("DEF-456.mp4")
        var compat: Intent? = null
        ActivityScenario.launch<PlayerActivity>(playerIntent(file)).use { scenario ->
            until(20_000) {
                // peek leaves the recorded intent in place, so the check can repeat on each poll
                // until the player has started the fallback.
                scenario.onActivity { compat = shadowOf(it).peekNextStartedActivity() }
                compat != null
            }
        }
        assertEquals(CompatPlayerActivity::class.java.name, compat!!.component!!.className)
        // The fallback is opened for the same file the failing player had.
        assertEquals(file.fileId, compat!!.getStringExtra("file"))
        // On a phone a thread that ends with an exception ends the app; the player hangs up on the bridge mid-transfer.
        val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread instead of letting them end the run; the list is
        // synchronized because these handlers run on other threads.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        ActivityScenario.launch<CompatPlayerActivity>(compat!!).use { scenario ->
            until(20_000) { has("Ⅱ") && has("0:08") }
            click("Ⅱ")
            until(5_000) { has("▶") }
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            until(5_000) { has("0:04") }
            click("转向")
            scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, it.requestedOrientation) }
            // The subtitle button cycles its mode; from 双语 the next label is 中文.
            click("字幕：双语")
            until(5_000) { has("字幕：中文") }
            click("▶")
            until(15_000) { item("DEF-456.mp4").isWatched }
            click("‹")
        }
        // Restores the previous handler before asserting, so later tests get it back.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), uncaught)
        // Playing to the end in the fallback player stores progress equal to the 8 s duration.
        until(5_000) { MediaDatabase(app).all().any { it.progressMs == 8_000L && it.progressDurationMs == 8_000L } }
    }
}
