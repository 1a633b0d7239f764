/*
 * Covers shared covers. A token entered on the account tab enqueues a periodic WorkManager job
 * named cover-sharing. On unmetered Wi-Fi, that job uploads a face frame as a cover for library
 * files and brings shared covers back into the library. Setup starts a synchronous test
 * WorkManager and connects the SMB library. wifi replaces the active network's capabilities in
 * Robolectric's connectivity shadow, and info and state read the single unique work entry, so each
 * assertion sees the job right after a UI action.
 */
package com.weldelia.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CoverSharingTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    /**
     * A getter, so every use looks up the WorkManager instance afresh.
     */
    private val work get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { app.repository.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "NAS") }
        // Waits until the metadata has filled in the actresses for ABC-123 and GHI-789 is listed,
        // since both tests depend on those two entries.
        compose.waitUntil(60_000) { file("ABC-123")?.actresses?.isNotEmpty() == true && file("GHI-789") != null }
    }

    private fun file(code: String) = app.repository.items.value.firstOrNull { it.code == code }

    private fun wifi(on: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // With on set to false the capabilities stay empty: no Wi-Fi transport, no unmetered flag
        // and no internet, which the job's network constraint reads as not ready.
        if (on) shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity!!.activeNetwork, capabilities)
    }

    private fun account() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", 2))

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun activate(token: String) {
        scrollTo("共享封面令牌")
        compose.onNodeWithText("共享封面令牌").performTextReplacement(token)
        compose.onNodeWithText("启用共享封面").performClick()
    }

    /**
     * Counting the matching nodes makes a missing text return false instead of failing the test.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * single() fails unless exactly one entry exists under the unique name.
     */
    private fun info() = work.getWorkInfosForUniqueWork("cover-sharing").get().single()

    private fun state() = info().state

    @Test
    fun sharesAFrameOfTheFaceAsCoverAndTheLibraryShowsIt() {
        wifi(true)
        val token = File(System.getProperty("standin.dir"), "services/cover-tokens.txt").readLines().first().trim()
        account().use {
            activate(token)
            assertEquals(WorkInfo.State.ENQUEUED, state())
            // Activation with Wi-Fi available enqueues periodic work repeating every 6 hours, that
            // is 21,600,000 ms.
            assertEquals(TimeUnit.HOURS.toMillis(6), info().periodicityInfo!!.repeatIntervalMillis)
            compose.waitUntil(110_000) { file("ABC-123")?.coverUrl?.startsWith("https://player-metadata.example/covers/") == true }
            // The smpte bars of GHI-789 show no face: it stays queued for a later try.
            scrollTo("共享封面补图")
            compose.waitUntil(60_000) { shown("待补封面：1") }
            // The same button toggles the job: the first tap cancels it and the second enqueues it
            // again.
            compose.onNodeWithText("共享封面补图").performClick()
            assertEquals(WorkInfo.State.CANCELLED, state())
            compose.onNodeWithText("共享封面补图").performClick()
            assertEquals(WorkInfo.State.ENQUEUED, state())
            // The change feed and its websocket event bring the new cover to the library.
            val updates = File(app.noBackupFilesDir, "cover-updates.json")
            // The update feed is seen through its file in noBackupFilesDir, which must name
            // ABC-123 before the library is opened.
            compose.waitUntil(10_000) { updates.exists() && updates.readText().contains("ABC-123") }
            compose.onNodeWithText("媒体库").performClick()
            // Only ABC-123 carries the tag 中文字幕: filtered to it, the library shows its new cover.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("中文字幕"))
            compose.onNodeWithText("中文字幕").performScrollTo().performClick()
            compose.onNodeWithText("标签：中文字幕 ✕").assertExists()
            // Exactly one cover node may remain once the tag filter leaves a single entry.
            compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun badTokensAreRefusedAndTheWorkerDropsARevokedOne() {
        // The phone starts on mobile data.
        account().use {
            // Sixty-four uppercase letters have the right length but not lowercase hex, so the
            // format check refuses them before any upload.
            activate("A".repeat(64))
            // The list is scrolled back to its first item before the error text is looked for.
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            compose.waitUntil(5_000) { shown("共享封面令牌应为 64 位小写十六进制字符") }
            // Well formed but unknown to the server. Without Wi-Fi nothing is sent yet.
            activate("0".repeat(64))
            compose.waitUntil(5_000) { shown("等待未计费 Wi-Fi 共享封面") }
        }
        // Wi-Fi plus met constraints let the worker send the all-zero token; the refusal must turn
        // authorization off and cancel the periodic work.
        wifi(true)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info().id)
        compose.waitUntil(30_000) { app.coverSharing.status.value == "共享封面令牌已失效" }
        assertFalse(app.coverSharing.authorized.value)
        assertEquals(WorkInfo.State.CANCELLED, state())
    }
}
