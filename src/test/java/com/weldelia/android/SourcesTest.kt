/*
 * Robolectric tests that connect sources from MainActivity's sources tab and check what the scan
 * puts in the repository. SMB is found through a faked NSD discovery, 115 signs in by QR, and
 * PikPak by user name and password. The helpers poll Compose nodes and the repository's state
 * flows. scanned() treats a first source whose status string equals its item count as a finished
 * scan. statuses() records every status a source takes, so rescanned() can tell that a later
 * launch or a refresh really scanned again.
 */
package com.weldelia.android

import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** Connecting SMB, 115 and PikPak through the sources tab, and scanning them, against their stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SourcesTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    private val repo get() = app.repository

    /**
     * The "tab" extra 1 opens the sources tab directly.
     */
    private fun sourcesTab() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", 1))
    /**
     * onNodeWithText needs exactly one match, so this fails if the text is missing or shown twice.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * performTextInput adds to what the field already holds, which is why the password is cleared
     * before the right one is typed.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }
    /**
     * Looks only at the first source; its status becomes the item count as text, e.g. "2" for the
     * two files under /sub.
     */
    private fun scanned(count: Int) = compose.waitUntil(60_000) {
        repo.sources.value.isNotEmpty() && repo.statuses.value[repo.sources.value[0].id] == "$count"
    }

    /** Every status the source goes through from now on. */
    private fun statuses(id: String) = Collections.synchronizedList(mutableListOf<String?>()).also { seen ->
        CoroutineScope(Dispatchers.Unconfined).launch { repo.statuses.collect { seen += it[id] } }
    }
    /**
     * True only when an empty status was seen and the count came again after it and is the last
     * value. For ["4", "", "4"]: indexOf("") is 1, lastIndexOf("4") is 2, and the last value is
     * "4", so it is true. For ["4"] it is false.
     */
    private fun rescanned(seen: List<String?>, count: String) =
        seen.indexOf("").let { it >= 0 && seen.lastIndexOf(count) > it && seen.last() == count }

    @Test
    fun smbShareFromDiscoveryConnectsAndScans() {
        sourcesTab().use {
            click("连接 SMB")
            waitFor("正在查找局域网共享")
            // The network's part: NSD reports a server and resolves it.
            val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply { serviceName = "NAS"; serviceType = "_smb._tcp" }
            // The shadow keeps discovery listeners by the type string the app asked for, here with
            // a trailing dot, and resolve listeners by the service they were given.
            nsd.getDiscoveryListeners("_smb._tcp.")!!.single().onServiceFound(found)
            nsd.getResolveListeners(found)!!.single().onServiceResolved(
                NsdServiceInfo().apply {
                    serviceName = "NAS"; serviceType = "_smb._tcp"; host = InetAddress.getByName("127.0.0.1"); port = 4450
                },
            )
            // The entry's label is built from the resolved name, host and port.
            click("NAS · 127.0.0.1:4450")
            click("连接")
            // Connecting checks one field at a time: share name, then user name, then the login
            // itself.
            waitFor("共享名称无效")
            type("共享名称", "media")
            click("连接")
            waitFor("请输入用户名")
            type("用户名", "m1user")
            type("密码", "wrong")
            click("连接")
            waitFor("LOGON_FAILURE")
            // A failed logon saves no source.
            assertTrue(repo.sources.value.isEmpty())
            compose.onNodeWithText("密码").performTextClearance()
            type("密码", "m1pass")
            click("浏览文件夹")
            waitFor("📁 sub")
            click("📁 sub")
            waitFor("/sub")
            click("选择此文件夹")
            waitFor("目录：/sub")
            click("连接")
            // Only the two files under /sub are scanned.
            scanned(2)
            compose.onNodeWithText("NAS").assertExists()
            assertEquals("/sub", repo.sources.value.single().root)
            click("媒体库")
            waitFor("佐藤美咲")
            // The library lists only files under the chosen root, so ABC-123 outside /sub does not
            // appear.
            assertTrue(shown("GHI-789") && shown("XYZ-001") && !shown("ABC-123"))
        }
    }

    @Test
    fun cloud115QrLoginSavesTheSourceAndScans() {
        sourcesTab().use {
            click("115 扫码登录")
            waitFor("请用 115 App 扫码登录")
            compose.onNodeWithContentDescription("115 登录二维码").assertExists()
            // No step of the test confirms the scan; the status changes on its own while the app
            // polls.
            waitFor("已扫码，请在手机上确认")
            scanned(4)
            compose.onNodeWithText("115").assertExists()
        }
        // Keyed by code, so two files with the same code would collapse; the set check below
        // expects four distinct codes.
        val items = repo.items.value.associateBy { it.code }
        assertEquals(setOf("ABC-123", "DEF-456", "GHI-789", "XYZ-001"), items.keys)
        assertTrue("abc" in MediaNames.knownPrefixes)
        // A word after the code's dot that begins like a domain ending is no host name.
        assertEquals("ABC-123", codeFromName("ABC-123.Complete.mp4"))
        assertEquals(listOf("佐藤美咲", "高桥莉子"), items["ABC-123"]!!.actresses)
        // The stand-in account: ABC-123 starred, XYZ-001 watched to 3.5 s, DEF-456 watched to the end.
        assertEquals(listOf("ABC-123"), repo.items.value.filter { it.providerStarred }.map { it.code })
        assertEquals(3500L, items["XYZ-001"]!!.remoteProgressMs)
        items["DEF-456"]!!.let { assertTrue(it.remoteDurationMs > 0 && it.remoteProgressMs == it.remoteDurationMs) }
        // Started again: every source is refreshed, 115 incrementally, and nothing is lost.
        val seen = statuses(repo.sources.value.single().id)
        sourcesTab().use { compose.waitUntil(60_000) { rescanned(seen, "4") } }
        assertEquals(items.keys, repo.items.value.map { it.code }.toSet())
    }

    @Test
    fun pikPakDriveConnectsWithPassword() {
        sourcesTab().use {
            click("连接 PikPak")
            type("用户名", "m1user")
            type("密码", "m1pass")
            type("显示名称", "PP")
            click("连接")
            scanned(4)
            compose.onNodeWithText("PP").assertExists()
            val files = setOf("/ABC-123.mp4", "/DEF-456.mp4", "/sub/GHI-789.mov", "/sub/XYZ-001.mkv")
            // fileId is the file's path on the drive, with subfolder files under /sub.
            assertEquals(files, repo.items.value.map { it.fileId }.toSet())
            val seen = statuses(repo.sources.value.single().id)
            click("刷新")
            compose.waitUntil(60_000) { rescanned(seen, "4") }
            assertEquals(files, repo.items.value.map { it.fileId }.toSet())
            click("移除")
            compose.waitUntil(10_000) { !shown("PP") }
            // Removing the source also removes its items from the repository.
            assertTrue(repo.items.value.isEmpty() && repo.sources.value.isEmpty())
        }
    }
}
