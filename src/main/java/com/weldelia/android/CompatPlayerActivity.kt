/*
 * Plays one library file through libVLC, fed by a CompatMediaBridge loopback URL, with simple
 * controls and generated captions on top. onCreate reads the source, file and optional
 * start-position extras and passes them to the screen, which looks up the matching SourceFile in
 * repository.items. Once that file is present, one effect builds the data-source chain and starts
 * VLC. A polling loop mirrors time and length into Compose state every 500 ms and handles resume,
 * periodic saving and watched marking, while a caption effect fetches 28-second windows around the
 * position. Progress is saved on back, on stop and on disposal.
 */
package com.weldelia.android

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.datasource.DataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class CompatPlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Without both identifiers there is nothing to play, so the activity finishes and onCreate
        // returns.
        val sourceId = intent.getStringExtra("source") ?: return finish()
        val fileId = intent.getStringExtra("file") ?: return finish()
        // -1 means no explicit start position; the polling loop then falls back to PlaybackPolicy.
        val resumeAt = intent.getLongExtra("position", -1L)
        setContent { MaterialTheme { CompatPlayerScreen(this, sourceId, fileId, resumeAt) } }
    }

    override fun onStop() {
        super.onStop()
        (application as M1App).captionQueue.schedule()
    }
}

@Composable
private fun CompatPlayerScreen(activity: CompatPlayerActivity, sourceId: String, fileId: String, initialPosition: Long) {
    val context = LocalContext.current
    val app = context.applicationContext as M1App
    val repository = app.repository
    val files by repository.items.collectAsState()
    // Stays null until the repository lists a matching item; the effects keyed on file?.id wait
    // for it.
    val file = files.firstOrNull { it.sourceId == sourceId && it.fileId == fileId }
    val account by app.accountStore.account.collectAsState()
    val autoCaptions by app.accountStore.autoCaptions.collectAsState()
    val captionBackend by app.accountStore.captionBackend.collectAsState()
    val localReady by app.accountStore.localCaptionReady.collectAsState()
    var link by remember { mutableStateOf<PlaybackLink?>(null) }
    var bridge by remember { mutableStateOf<CompatMediaBridge?>(null) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var playing by remember { mutableStateOf(false) }
    var controls by remember { mutableStateOf(true) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var draggedPosition by remember { mutableStateOf<Float?>(null) }
    var captionStatus by remember { mutableStateOf<String?>(null) }
    // Keyed on the file id, so captions are discarded whenever a different file is resolved; the
    // map goes from window index to that window's cues.
    var captions by remember(file?.id) { mutableStateOf<Map<Int, List<CaptionCue>>>(emptyMap()) }
    // Cycles through four modes; "关闭" hides captions and also stops new windows being generated.
    var subtitleMode by remember { mutableStateOf("双语") }
    val vlc = remember { LibVLC(activity, arrayListOf("--no-video-title-show")) }
    val player = remember { MediaPlayer(vlc) }
    val lifecycleOwner = LocalLifecycleOwner.current

    BackHandler { closeScreen(activity, file, repository, duration, position) }

    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                player.pause()
                repository.items.value.firstOrNull { it.sourceId == sourceId && it.fileId == fileId }?.let {
                    if (player.length > 0) repository.saveProgress(it, player.time.coerceAtLeast(0), player.length)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(player) {
        // Player events are posted to the UI thread so Compose state is only written there.
        player.setEventListener { event ->
            activity.runOnUiThread {
                when (event.type) {
                    MediaPlayer.Event.Playing -> { loading = false; playing = true; message = null }
                    MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> playing = false
                    // Reaching the end marks the item watched, on top of the 10-second rule in the
                    // polling loop.
                    MediaPlayer.Event.EndReached -> { playing = false; repository.items.value.firstOrNull { it.sourceId == sourceId && it.fileId == fileId }?.let(repository::markWatched) }
                    MediaPlayer.Event.EncounteredError -> { loading = false; playing = false; message = "兼容播放失败，请返回媒体库重试" }
                }
            }
        }
        onDispose {
            // The listener is removed first so no event can touch state from a disposed
            // composition; the views are detached before the player and then LibVLC are released.
            player.setEventListener(null)
            player.detachViews()
            player.stop()
            player.release()
            vlc.release()
            // Closing the bridge stops its loopback server and any request still streaming.
            bridge?.close()
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            repository.items.value.firstOrNull { it.sourceId == sourceId && it.fileId == fileId }?.let {
                val total = player.length
                if (total > 0) repository.saveProgress(it, player.time, total)
                repository.maybeCleanWatchedCache(it)
            }
        }
    }

    // Runs once the file is resolved. The chain is: a connection, a playback link, a base
    // DataSource (SMB-specific or from dataSource), the playback cache wrapper, the loopback
    // bridge, and finally a VLC Media pointing at the bridge URL.
    LaunchedEffect(file?.id) {
        val item = file ?: return@LaunchedEffect
        try {
            val connection = repository.connection(sourceId) ?: throw SourceException("来源已移除")
            val playback = repository.playback(item, true)
            val base: DataSource.Factory = if (connection.provider == "smb") SmbDataSource.Factory(connection, item) else dataSource(playback, connection.provider)
            val cached = app.playbackCache.factory(base, item)
            // item.size must be positive here, or the bridge constructor throws and the error text
            // is shown.
            val streamBridge = CompatMediaBridge(cached, Uri.parse(playback.url), item.size)
            // Stored so the disposal effect can close this bridge.
            bridge = streamBridge
            link = playback
            val media = Media(vlc, Uri.parse(streamBridge.url)).apply {
                setHWDecoderEnabled(true, false)
                // Hardware decoding is enabled without being forced, and VLC is given 1500 ms of
                // network caching.
                addOption(":network-caching=1500")
            }
            player.media = media
            media.release()
            player.play()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            loading = false
            message = error.message ?: "兼容播放失败"
        }
    }

    // Each 500 ms tick copies time and length into state, clamped at 0 so negative player values
    // never reach the UI.
    LaunchedEffect(player, file?.id) {
        var ticks = 0
        var started = false
        var counted = false
        var accumulated = 0L
        while (true) {
            delay(500)
            position = player.time.coerceAtLeast(0)
            duration = player.length.coerceAtLeast(0)
            if (playing) accumulated += 500
            // After 20 playing ticks (10 seconds of actual playback) markWatched is called once
            // per run of this loop.
            if (!counted && accumulated >= 10_000) { file?.let(repository::markWatched); counted = true }
            // The resume seek waits until the length is known, and happens only once.
            if (duration > 0 && !started) {
                // An explicit start is clamped to the length: 200000 with a 120000 ms file seeks
                // to 120000; a target of 0 skips the seek.
                val target = if (initialPosition >= 0) initialPosition.coerceAtMost(duration)
                    else PlaybackPolicy.startPosition(file?.displayResumeMs ?: 0, file?.hasProgress == true, duration)
                if (target > 0) player.setTime(target)
                started = true
            }
            // Every tenth tick, roughly every 5 seconds, progress is saved.
            if (++ticks % 10 == 0 && file != null && duration > 0) repository.saveProgress(file, position, duration)
        }
    }

    // Captions are generated in 28-second windows: the current one and the next two.
    val windowIndex = (position / 28_000).toInt()
    // Changing any key cancels the running generation and restarts it. windowIndex changes only
    // every 28 s, but pausing or seeking also restarts the work.
    LaunchedEffect(file?.id, link, windowIndex, duration, playing, autoCaptions, captionBackend, localReady, subtitleMode) {
        val item = file ?: return@LaunchedEffect
        val playback = link ?: return@LaunchedEffect
        // The "local" backend is always ready; "automatic" needs the local engine or an account;
        // any other value needs an account.
        val ready = when (captionBackend) { "local" -> true; "automatic" -> localReady || account != null; else -> account != null }
        if (!autoCaptions || !ready || subtitleMode == "关闭" || !playing || duration <= 0) return@LaunchedEffect
        val connection = repository.connection(sourceId) ?: return@LaunchedEffect
        try {
            for (index in windowIndex..(windowIndex + 2)) {
                // With position 60000 and duration 100000, windowIndex is 2: windows 2 and 3 are
                // fetched, while window 4 starts at 112000 and is skipped.
                if (index * 28_000 >= duration || captions.containsKey(index)) continue
                captionStatus = "正在生成第 ${index + 1} 段字幕…"
                // Windows are generated one after another, and each result replaces the map so
                // Compose sees a new value.
                captions = captions + (index to app.captionService.window(item, connection, playback, index, duration / 1000.0))
                captionStatus = null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            captionStatus = error.message ?: "字幕暂不可用"
        }
    }
    // Only cues of the current window are searched; cue bounds are in seconds and form a half-open
    // interval.
    val currentCaption = captions[windowIndex]?.firstOrNull {
        position / 1000.0 >= it.start && position / 1000.0 < it.end
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { VLCVideoLayout(it).also { layout -> player.attachViews(layout, null, false, false) } }, modifier = Modifier.fillMaxSize())
        // A full-screen transparent layer that toggles the controls on each tap.
        Box(Modifier.fillMaxSize().clickable { controls = !controls })
        if (loading) Text("正在切换兼容播放…", modifier = Modifier.align(Alignment.Center), color = Color.White)
        message?.let { Text(it, modifier = Modifier.align(Alignment.Center), color = Color.White) }
        val caption = captionStatus
        if (subtitleMode != "关闭" && currentCaption != null) {
            Text(when (subtitleMode) { "中文" -> currentCaption.chinese; "原文" -> currentCaption.source; else -> "${currentCaption.source}\n${currentCaption.chinese}" }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 76.dp).background(Color(0xAA000000)).padding(8.dp), color = Color.White)
        } else if (caption != null && autoCaptions) {
            Text(caption, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 76.dp).background(Color(0xAA000000)).padding(8.dp), color = Color.White)
        }
        // An error message keeps the top bar visible so the user can still leave.
        if (controls || message != null) {
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0x88000000)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { closeScreen(activity, file, repository, duration, position) }) { Text("‹") }
                Text("${file?.title.orEmpty()} · 兼容播放", modifier = Modifier.weight(1f), color = Color.White)
                TextButton(onClick = {
                    subtitleMode = when (subtitleMode) { "双语" -> "中文"; "中文" -> "原文"; "原文" -> "关闭"; else -> "双语" }
                }) { Text("字幕：$subtitleMode", color = Color.White) }
            }
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0x88000000)).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (playing) player.pause() else player.play() }) { Text(if (playing) "Ⅱ" else "▶", color = Color.White) }
                Text(formatTime(position), color = Color.White)
                // While dragging, the thumb follows draggedPosition; on release the player seeks
                // to fraction times length, so 0.25 of 120000 ms gives 30000 ms.
                Slider(value = draggedPosition ?: if (duration > 0) position.toFloat() / duration else 0f, onValueChange = { draggedPosition = it }, onValueChangeFinished = { if (duration > 0) player.setTime(((draggedPosition ?: 0f) * duration).toLong()); draggedPosition = null }, modifier = Modifier.weight(1f), enabled = duration > 0)
                Text(formatTime(duration), color = Color.White)
                // Switches between sensor landscape and sensor portrait, starting from the
                // landscape set in onCreate.
                TextButton(onClick = { activity.requestedOrientation = if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }) { Text("转向") }
            }
        }
    }
}

/**
 * Saves progress only when a length is known, then finishes; disposal afterwards runs the player
 * teardown.
 */
private fun closeScreen(activity: CompatPlayerActivity, file: SourceFile?, repository: MediaRepository, duration: Long, position: Long) {
    if (file != null && duration > 0) repository.saveProgress(file, position, duration)
    activity.finish()
}
