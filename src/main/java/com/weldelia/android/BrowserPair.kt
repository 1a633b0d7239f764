/*
 * Lets the user pair a browser by reading a QR code, either from a new camera photo or from a
 * picked image, and then confirm the pairing in a dialog. BrowserPairScanner holds the Compose
 * state (parsed link, busy flag, status message, pending capture file) and passes setters as
 * lambdas to readCode, which decodes the image in a coroutine with ML Kit. A non-null link opens
 * the confirmation dialog, whose confirm action calls remote.approveBrowserPair. The busy flag
 * disables every button while a decode or approval runs, and captured photos in the cache
 * directory are deleted after they are read or the capture fails.
 */
package com.weldelia.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun BrowserPairScanner(remote: RemoteDownloads, accountID: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value shows the dialog; it is cleared by cancel, by dismissal when idle, or by a
    // successful approval.
    var link by remember { mutableStateOf<BrowserPairLink?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keeps the camera target file between launching the capture and its result, so the callback
    // can read it and delete it afterwards.
    var pendingFile by remember { mutableStateOf<File?>(null) }

    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingFile
        if (ok && file != null) {
            // Uses the same authority as the launch below, so FileProvider gives a content Uri
            // that InputImage can open.
            val uri = FileProvider.getUriForFile(context, "com.weldelia.android.paircapture", file)
            // The last two lambdas let readCode delete the photo and clear this state after
            // decoding, whether it succeeds or fails.
            readCode(scope, context, uri, { busy = it }, { link = it }, { message = it }, { pendingFile = null }, { pendingFile })
        } else {
            // Runs when the capture failed or no file was recorded; the file is discarded, and the
            // message is set only when the camera reported failure.
            file?.delete(); pendingFile = null
            if (!ok) message = "拍摄已取消"
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) readCode(scope, context, uri, { busy = it }, { link = it }, { message = it }, { pendingFile = null }, { pendingFile })
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Each capture gets a random name, and mkdirs creates the subdirectory the first time it
        // is used.
        Button(onClick = {
            val file = File(context.cacheDir, "pair-capture/${UUID.randomUUID()}.jpg").apply { parentFile?.mkdirs() }
            pendingFile = file
            capture.launch(FileProvider.getUriForFile(context, "com.weldelia.android.paircapture", file))
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.pair_scan)) }
        OutlinedButton(onClick = { pick.launch("image/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.pair_from_photo))
        }
        message?.let { Text(it) }
    }

    link?.let { parsed ->
        AlertDialog(
            onDismissRequest = { if (!busy) link = null },
            title = { Text(stringResource(R.string.pair_confirm_title)) },
            text = { Text("确认后，这台浏览器可提交磁力任务到本机已连接的 " + remote.registeredProviders(accountID).joinToString("、") + "。仅确认由你刚在电脑上生成的二维码。") },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        try {
                            remote.approveBrowserPair(parsed, accountID)
                            message = "配对已确认，请回到电脑查看结果。"
                            // The link is cleared only on success, so after a failure the dialog
                            // stays open and the user can confirm again.
                            link = null
                        } catch (error: Exception) {
                            message = error.message ?: "配对失败"
                        } finally {
                            busy = false
                        }
                    }
                }) { Text(stringResource(R.string.pair_confirm_action)) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { link = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

private fun readCode(
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    setBusy: (Boolean) -> Unit,
    setLink: (BrowserPairLink?) -> Unit,
    setMessage: (String?) -> Unit,
    clearPending: () -> Unit,
    pending: () -> File?,
) {
    setBusy(true)
    scope.launch {
        try {
            // A new QR-only scanner is made for each read and closed in the finally block, even if
            // loading or processing the image throws.
            val detector = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
            val codes = try {
                val image = InputImage.fromFilePath(context, uri)
                detector.process(image).await()
            } finally {
                detector.close()
            }
            // Takes the first code whose text parses; for example, if the first of two codes is
            // not a pairing link and the second is, the second is used. A null rawValue becomes an
            // empty string before parsing.
            val parsed = codes.firstNotNullOfOrNull { BrowserPairLink.parse(it.rawValue.orEmpty()) }
            setLink(parsed)
            // Clearing the message on success removes an earlier error.
            setMessage(if (parsed == null) "这不是 M1Player 配对二维码，请重试。" else null)
        } catch (error: Exception) {
            setMessage(error.message ?: "无法读取二维码")
        } finally {
            // Runs on every outcome, so a camera photo is removed and the busy flag is reset even
            // when decoding throws.
            pending()?.delete()
            clearPending()
            setBusy(false)
        }
    }
}
