/*
 * Tests the library screen against an SMB source and a drive source. It covers the order of
 * entries, tag and actor filters, a detail page's playback-link refresh and favourites, link
 * prewarming on Wi-Fi, and the error shown when stored source credentials cannot be parsed. has
 * and click use onAllNodesWithText, so has turns a missing text into false. top reads a node's y
 * position in the root so the test can compare order on screen.
 */
package com.weldelia.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Browsing the library. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    private val repo get() = app.repository

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().positionInRoot.y
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    @Test
    fun browseFilterFavouriteAndDetails() {
        runBlocking { repo.connectSMB("127.0.0.1:4450", "media", "/", "m1user", "m1pass", "", false, "NAS") }
        compose.waitUntil(30_000) { repo.items.value.any { it.coverUrl != null } }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // A smaller y is higher on screen, so this requires GHI-789 above XYZ-001, and XYZ-001
            // above DEF-456.
            assertTrue(top("GHI-789") < top("XYZ-001") && top("XYZ-001") < top("DEF-456"))
            // XYZ-001 and DEF-456 have covers in the metadata service.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().size >= 2 }

            // Takes the first node with the tag text and scrolls it into view before clicking,
            // since a click needs the node on screen.
            compose.onAllNodesWithText("剧情")[0].performScrollTo().performClick()
            compose.onNodeWithText("标签：剧情 ✕").assertExists()
            // The tag filter must keep ABC-123 and XYZ-001 and drop the other two.
            assertTrue(has("ABC-123") && has("XYZ-001") && !has("GHI-789") && !has("DEF-456"))
            click("标签：剧情 ✕")

            click("详情", 2)
            click("刷新播放地址")
            compose.waitUntil(10_000) { has("播放地址已更新，下次播放会重新获取") }
            // Tapping the actor on the detail page sets the actor filter, which is checked after
            // returning to the list.
            click("铃木爱")
            click("返回")
            compose.onNodeWithText("演员：铃木爱 ✕").assertExists()
            assertTrue(has("DEF-456") && !has("GHI-789") && !has("XYZ-001"))
            click("演员：铃木爱 ✕")

            click("☆")
            compose.waitUntil(5_000) { has("★") }
            // Reads the persisted rows, so the favourite must have been saved, not just drawn;
            // single also requires it to be the only favourite.
            compose.waitUntil(5_000) { MediaDatabase(app).all().single { it.favorite }.name == "GHI-789.mov" }
        }
    }

    @Test
    fun prewarmsVisibleFilesOnWifi() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the Wi-Fi transport is set; no other capability is added.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        runBlocking { repo.connectPikPak("m1user", "m1pass", "PikPak") }
        compose.waitUntil(30_000) { repo.items.value.size == 4 }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // A real-time pause lets prewarming run for the visible files before a link is asked
            // for.
            Thread.sleep(3_000)
            // The drive signs each redirect with an expiry 4 h ahead: a prewarmed link is older.
            val link = runBlocking { repo.playback(repo.items.value.first()) }
            val expires = Uri.parse(link.url).getQueryParameter("e")!!.toLong()
            // A link fetched at this moment would expire at now + 14,400 s; an expiry at least a
            // second earlier shows the link was fetched before, by prewarming.
            assertTrue(expires < System.currentTimeMillis() / 1000 + 4 * 3600 - 1)
        }
    }

    @Test
    fun unreadableSourcesShowADismissableError() {
        // A lone brace is not valid JSON, so the stored sources cannot be parsed.
        app.getSharedPreferences("source_vault", Context.MODE_PRIVATE).edit().putString("sources", "{").commit()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            scenario.onActivity { it.setContent { MainScreen(MediaRepository(it), 0) {} } }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("无法读取本机来源凭据", substring = true).fetchSemanticsNodes().isNotEmpty() }
            click("关闭")
            // After the close button, no node with the error text remains.
            assertEquals(0, compose.onAllNodesWithText("无法读取本机来源凭据", substring = true).fetchSemanticsNodes().size)
        }
    }
}
