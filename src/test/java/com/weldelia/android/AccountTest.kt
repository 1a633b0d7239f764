package com.weldelia.android

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The subtitle account, purchases and caption settings through the account tab. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<M1App>()
    private val services = File(System.getProperty("standin.dir"), "services")
    private val answered = File(System.getProperty("standin.dir"), "standin.log")
    private val email = "acct${System.nanoTime()}@t.example"

    private fun open() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", 2))
    private fun shown(text: String, substring: Boolean = false) =
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shown(text, substring) }
    private fun click(text: String) = compose.clickEnabled(text) { shown(it) }
    private fun type(label: String, value: String) { see(label); compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value) }

    private fun passwordLogin(password: String) {
        type("邮箱", email); type("密码", password); click("密码登录")
    }

    /**
     * Runs [action] and waits until the refresh it starts has been answered for the ledger, its last request: the
     * account it set comes before, so a later sign-out or deletion is not undone by it.
     */
    private fun refreshed(action: () -> Unit) {
        val ledgers = { answered.readLines().count { " GET /v1/ledger " in it } }
        val before = ledgers()
        action()
        compose.waitUntil(30_000) { ledgers() > before }
    }

    /** Waits until sign-out or deletion has cleared the account, before the list is searched for the form. */
    private fun signedOut() = compose.waitUntil(30_000) { app.accountStore.account.value == null }

    private fun nextView(): Intent {
        val shadow = shadowOf(app)
        compose.waitUntil(30_000) { shadow.peekNextStartedActivity() != null }
        return shadow.nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    @Test
    fun subtitleAccount() = open().use {
        type("邮箱", email); click("发送验证码")
        see("验证码")
        type("验证码", "x"); click("验证码登录")
        see("验证码错误或已过期")
        val line = { services.resolve("email-codes.log").readLines().lastOrNull { it.split(" ")[1] == email } }
        compose.waitUntil(10_000) { line() != null }
        type("验证码", line()!!.split(" ")[3]); click("验证码登录")
        see("字幕账户：", true)
        see("可用字幕时长：0 分钟")
        // Codes are one account's each; the shared stand-in may have spent some already.
        val codes = services.resolve("redeem-codes.txt").readLines().filter { it.isNotBlank() }.map { it.split(" ")[0] }.shuffled()
        val redeemed = codes.firstOrNull { code ->
            type("兑换码", code); click("兑换")
            compose.waitUntil(30_000) { shown("兑换成功，", true) || shown("兑换码已被使用") }
            shown("兑换成功，增加 60 分钟字幕时长")
        }!!
        see("兑换码充值  +3600 秒"); see("可用字幕时长：60 分钟")
        type("兑换码", redeemed); click("兑换"); see("该兑换码已充值到当前账户")
        refreshed { click("刷新账户") }; see("可用字幕时长：60 分钟")
        click("退出登录"); signedOut(); see("密码登录")
        // The code-login account has no password yet: the first password sets it.
        refreshed { passwordLogin("pw-1") }; see("可用字幕时长：60 分钟")
        click("退出登录"); signedOut(); passwordLogin("wrong"); see("邮箱或密码错误")
        refreshed { passwordLogin("pw-1") }; see("兑换码充值  +3600 秒")
        click("删除账户"); signedOut(); see("密码登录")
        // Deleted: the same email signs up anew with an empty balance.
        passwordLogin("pw-2"); see("可用字幕时长：0 分钟")
    }

    @Test
    fun purchases() = open().use {
        passwordLogin("pw")
        click("查询订单"); see("订单状态：待确认")
        see("字幕时长 10 小时 · CNY 9.90")
        type("结账邮箱", email)
        click("字幕时长 10 小时 · CNY 9.90")
        val checkout = nextView().data!!
        assertEquals("checkout.creem.io", checkout.host)
        click("查询订单"); see("订单状态：pending")
        click("管理订阅")
        assertEquals("www.creem.io", nextView().data!!.host)
    }

    @Test
    fun captionSettings() = open().use {
        click("自动字幕"); compose.onNodeWithText("自动字幕").assertIsOn()
        click("本地识别"); compose.onNodeWithText("本地识别").assertIsSelected()
        click("英语"); compose.onNodeWithText("英语").assertIsSelected()
        see("需要下载离线语音模型（约 57 MB）")
        click("下载本地模型")
        // The stand-in serves 1 MiB, not the real model: the download runs and fails its check.
        see("离线语音模型校验失败，请重试")
        see("下载本地模型")
        val model = OfflineSpeechModel.file(app)
        assertFalse(model.exists() || File(model.path + ".part").exists())
    }
}
