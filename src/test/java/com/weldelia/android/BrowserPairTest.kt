/*
 * Drives browser pairing end to end. A pairing request is created over HTTP, and its link is drawn
 * into a QR image. That image reaches the app as the result of the gallery pick the app starts.
 * The test first feeds an unrelated QR code, then the real one before and after the local receiver
 * is switched on, and checks the refusal, the prompt and the confirmation. Last, it fetches the
 * approved request, opens the sealed configuration with the pairing key, and sends a magnet
 * through the receiver found there.
 */
package com.weldelia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A browser's pairing QR code read from a photo, confirmed and approved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class BrowserPairTest {
    @Before fun vsync() = vsyncAfterReset()
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = RemoteUi(compose)

    private fun qr(text: String): Uri {
        // QRCodeWriter gives a 300×300 bit matrix; each set bit becomes a black pixel and each
        // clear bit a white one, so the image decodes back to the same text.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        // The image is saved as a temporary PNG and handed over as a file URI, which the pick
        // result carries as its data.
        return Uri.fromFile(File.createTempFile("pair", ".png").also { ImageIO.write(image, "png", it) })
    }

    /** The user picks the photo in the gallery the app opens. */
    private fun pick(scenario: ActivityScenario<MainActivity>, photo: Uri) {
        ui.click("从相册选择配对码")
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Robolectric records the started activity instead of running a gallery; receiveResult
            // then delivers the chosen photo to the activity as that request's result.
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
    }

    @Test
    fun browserPairing() = ui.open().use { scenario ->
        val pair = ui.http("https://m1player-commerce.example/v1/browser-pair", JSONObject())
        pick(scenario, qr("https://example.com/pair?id=1"))
        ui.see("这不是 M1Player 配对二维码，请重试。")
        pick(scenario, qr(pair.getString("link")))
        // Pairing is refused while the local receiver is off; cancelling closes the prompt so the
        // receiver can be switched on and the same code read again.
        ui.click("配对"); ui.see("请先开启本机接收")
        ui.click("取消")
        ui.click("开启 115 接收"); ui.see("115 接收已开启")
        pick(scenario, qr(pair.getString("link")))
        ui.see("确认与浏览器配对"); ui.click("配对")
        ui.see("配对已确认，请回到电脑查看结果。")

        // The browser opens the sealed configuration with its key and queues a magnet with it.
        val approved = ui.http("https://m1player-commerce.example/v1/browser-pair/" + pair.getString("id"))
        assertEquals("approved", approved.getString("status"))
        val sealed = Base64.getUrlDecoder().decode(approved.getString("sealedConfig"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The sealed value holds the 12-byte GCM nonce at its start and uses a 128-bit tag; the
        // ciphertext with that tag follows from byte 12.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getUrlDecoder().decode(pair.getString("key")), "AES"), GCMParameterSpec(128, sealed, 0, 12))
        val receiver = JSONObject(String(cipher.doFinal(sealed, 12, sealed.size - 12))).getJSONArray("receivers").getJSONObject(0)
        assertEquals("115", receiver.getString("provider"))
        assertEquals(true, ui.submit("115", receiver, ui.magnet()).optBoolean("ok"))
        ui.see("succeeded accepted")
    }
}
