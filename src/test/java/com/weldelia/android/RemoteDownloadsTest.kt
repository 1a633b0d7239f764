package com.weldelia.android

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clicks [text] once it is [shown] and enabled: a button stays disabled while the last action is busy. */
fun ComposeTestRule.clickEnabled(text: String, shown: (String) -> Boolean) {
    waitUntil(30_000) { shown(text) && onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(text).performClick()
}

/** The account tab as the remote-download tests drive it, and the browser's side of the server. */
class RemoteUi(private val compose: ComposeTestRule) {
    val app = ApplicationProvider.getApplicationContext<M1App>()

    fun open(): ActivityScenario<MainActivity> {
        // The user has signed in to 115 by QR: the phone confirms the scan, the app polls and completes.
        runBlocking(Dispatchers.IO) {
            val ticket = Cloud115.newTicket()
            URL(ticket.qr).readBytes(); Cloud115.ticketStatus(ticket)
            app.repository.connect115(ticket)
        }
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", 2)).also {
            type("邮箱", "remote${System.nanoTime()}@t.example"); type("密码", "pw"); click("密码登录")
            see("字幕账户：", true)
        }
    }

    // Texts in the account list are scrolled to; texts in a dialog are just there.
    fun shown(text: String, substring: Boolean = false) =
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess ||
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun count(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size
    fun see(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shown(text, substring) }
    fun click(text: String) = compose.clickEnabled(text) { shown(it) }
    fun type(label: String, value: String) { see(label); compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value) }

    fun magnet(hex: String = List(40) { "0123456789abcdef".random() }.joinToString("")) = "magnet:?xt=urn:btih:$hex"

    fun http(url: String, body: JSONObject? = null): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.readBytes().decodeToString())
    }

    /** What a paired browser does: queue a magnet for a receiver. */
    fun submit(provider: String, receiver: JSONObject, magnet: String) = http(
        "https://m1player-commerce.example/v1/remote$provider/submit",
        JSONObject().put("uid", receiver.getString("uid")).put("token", receiver.getString("token")).put("magnet", magnet),
    )
}

/** Remote downloads: PikPak token, receivers for 115 and PikPak, jobs queued by a browser, retry, revoke. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class RemoteDownloadsTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = RemoteUi(compose)

    @Test
    fun remoteDownloads() = ui.open().use {
        ui.click("开启 PikPak 接收"); ui.see("请先连接 PikPak 云下载")
        // Pasted as the request header it was copied from.
        ui.type("PikPak 令牌", "Authorization: Bearer " + File(System.getProperty("standin.dir"), "pikpak-token.txt").readText())
        ui.click("连接 PikPak 云下载"); ui.see("PikPak 云下载已连接")
        ui.click("开启 115 接收"); ui.click("开启 PikPak 接收")
        ui.see("115 接收已开启"); ui.see("PikPak 接收已开启")

        // The browser gets the receivers from the configuration the app seals for it when paired.
        val remote = ui.app.remoteDownloads
        val receivers = JSONObject(remote.configuration(ui.app.accountStore.account.value!!.id)!!).getJSONArray("receivers")
        val byProvider = (0 until receivers.length()).map(receivers::getJSONObject).associateBy { it.getString("provider") }
        assertEquals(true, ui.submit("115", byProvider.getValue("115"), ui.magnet()).optBoolean("ok"))
        assertEquals(true, ui.submit("pikpak", byProvider.getValue("pikpak"), ui.magnet()).optBoolean("ok"))
        // A magnet the app does not take (upper-case hash) ends uncertain and can be retried.
        ui.submit("115", byProvider.getValue("115"), ui.magnet("ABCDEF".repeat(6) + "0123"))
        compose.waitUntil(30_000) { ui.shown("uncertain unknown") && ui.count("succeeded accepted") == 2 }
        val attempt = remote.jobs.value.getValue("115").single { it.state == "uncertain" }.attempt
        // A job the server lists before it is claimed has no attempt yet.
        RemoteJob.from(JSONObject("""{"id": "j", "state": "queued", "message": "", "attempt": null, "magnet": null}""")).let {
            assertNull(it.attempt); assertNull(it.magnet)
        }
        ui.click("重试")
        compose.waitUntil(30_000) { remote.jobs.value.getValue("115").any { it.state == "uncertain" && it.attempt != attempt } }

        ui.click("取消 115 配对"); ui.see("开启 115 接收")
        assertEquals("PAIRING_REQUIRED", ui.submit("115", byProvider.getValue("115"), ui.magnet()).optString("code"))
        ui.click("断开 PikPak 云下载"); ui.see("PikPak 令牌"); ui.see("PikPak 配对不属于当前账户或来源")
    }
}
