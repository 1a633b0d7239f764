/*
 * Shows one file of a source full-screen in an ExoPlayer drawn on a SurfaceView, with layers for
 * gestures, captions, controls and a drawer of the source's files stacked in one Box. A
 * LaunchedEffect keyed on the file id and the retry count opens the stream and then polls the
 * player every 500 ms. The poll loop feeds the position, the first seek, watched marking, stall
 * recovery, progress saving and the caption-queue status. A second effect, keyed on the 28-second
 * caption window, fetches captions for that window and the next two. Remembered state holders are
 * shared with the listener, the drag detector and the drawer rows, so writing current re-keys both
 * effects.
 */
package com.weldelia.android

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays one file of a source with ExoPlayer: resume, progress, watched state, gestures, the
 * source's file drawer, captions and the caption queue.
 */
@Composable
fun PlayerScreen(repository: MediaRepository, sourceId: String, fileId: String, activity: PlayerActivity, onClose: () -> Unit) {
    // The cast throws a ClassCastException unless the application object is an M1App.
    val app = activity.application as M1App
    val files by repository.items.collectAsState()
    val account by app.accountStore.account.collectAsState()
    val autoCaptions by app.accountStore.autoCaptions.collectAsState()
    val captionBackend by app.accountStore.captionBackend.collectAsState()
    val localReady by app.accountStore.localCaptionReady.collectAsState()
    // Read once from the repository's current items and not re-read when the parameters change;
    // null when no item matches, which leaves the screen on its loading text.
    val current = remember { mutableStateOf(repository.items.value.firstOrNull { it.sourceId == sourceId && it.fileId == fileId }) }
    val file = current.value
    val player = remember { ExoPlayer.Builder(activity).build() }
    val playing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val recoverableError = remember { mutableStateOf(false) }
    val activeLink = remember { mutableStateOf<Pair<String, PlaybackLink>?>(null) }
    val duration = remember { mutableLongStateOf(0L) }
    val position = remember { mutableLongStateOf(0L) }
    // -1 lets PlaybackPolicy pick the start; a retry sets the position to go back to.
    val retryPosition = remember { mutableLongStateOf(-1L) }
    var retries by remember { mutableIntStateOf(0) }
    val subtitleMode = remember { mutableStateOf("双语") }
    val drawer = remember { mutableStateOf(false) }
    val hud = remember { mutableStateOf<String?>(null) }
    var controls by remember { mutableStateOf(true) }
    val startX = remember { mutableFloatStateOf(0f) }
    val startWidth = remember { mutableFloatStateOf(1f) }
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    // Keyed on the file id, so captions, caption status and queue progress start over when current
    // switches to another file.
    val captions = remember(file?.id) { mutableStateOf<Map<Int, List<CaptionCue>>>(emptyMap()) }
    val captionStatus = remember(file?.id) { mutableStateOf("") }
    var queued by remember(file?.id) { mutableStateOf(file?.let(app.captionQueue::progress)) }
    // The listener is handed the same holders that the UI reads, so its writes show here.
    val listener = remember { PlayerScreenListener(playing, player, repository, activity, current, activeLink, loading, message, recoverableError, duration) }
    val audio = remember { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Back closes the drawer only while it is open; otherwise the normal back handling runs.
    BackHandler(drawer.value) { drawer.value = false }

    DisposableEffect(player) {
        player.addListener(listener)
        // Its result is the dispose action of this effect, which runs once for the remembered
        // player.
        PlayerDisposeEffect(player, listener, activity, current, repository)
    }

    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                player.pause()
                // Progress is saved only when the player knows a positive duration; a negative
                // position is clamped to 0.
                if (player.duration > 0) current.value?.let { repository.saveProgress(it, player.currentPosition.coerceAtLeast(0), player.duration) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverRemoval(lifecycleOwner, observer)
    }

    // Opens the file (again on retry), then ticks every 500 ms: start position, prefetch, watched
    // state, stall recovery and progress every 5 s.
    LaunchedEffect(file?.id, retries) {
        // Without a file the effect ends here, and loading stays true.
        val item = file ?: return@LaunchedEffect
        // These are reset before every attempt so that an error or link from the previous file or
        // attempt is not shown; a null activeLink also stops the caption effect until the new link
        // is set.
        loading.value = true
        message.value = null
        recoverableError.value = false
        duration.longValue = 0L
        activeLink.value = null
        val prefetch = try {
            // A removed source becomes an ordinary failure below, so it shows with a retry button.
            val connection = repository.connection(item.sourceId) ?: throw SourceException("来源已移除")
            // The second argument is true on every attempt after the first.
            val link = repository.playback(item, retries > 0)
            val base = if (connection.provider == "smb") SmbDataSource.Factory(connection, item) else dataSource(link, connection.provider)
            val uri = Uri.parse(link.url)
            // HLS is chosen by MIME type or by a path ending in .m3u8 in any case, so
            // ".../index.M3U8" counts as not progressive.
            val progressive = link.mimeType != MimeTypes.APPLICATION_M3U8 && !uri.path.orEmpty().endsWith(".m3u8", true)
            // ahead may be null; the media source then falls back to the cache's plain factory.
            val ahead = app.playbackCache.prefetch(base, item, uri, progressive)
            // Paired with the item id so that the caption effect can ignore a link that belongs to
            // another file.
            activeLink.value = item.id to link
            val media = MediaItem.Builder().setUri(uri).setMimeType(link.mimeType).build()
            player.setMediaSource(DefaultMediaSourceFactory(ahead?.factory ?: app.playbackCache.factory(base, item)).createMediaSource(media))
            player.prepare()
            player.play()
            ahead
        } catch (error: CancellationException) {
            // Rethrown so that a key change cancels the effect instead of showing an error.
            throw error
        } catch (error: Exception) {
            // Any other failure ends this attempt with a message and a retry button.
            loading.value = false
            message.value = error.message ?: "无法播放"
            recoverableError.value = true
            return@LaunchedEffect
        }
        // Launched in the effect's scope, so the prefetch is cancelled along with it.
        prefetch?.let { launch(Dispatchers.IO) { runPlaybackPrefetch(it) } }
        // ticks sets the save cadence, started and marked make their steps one-time, played counts
        // playing ms, last and still measure how long the position has not moved, and attempts
        // counts stall recoveries.
        var ticks = 0
        var started = false
        var marked = false
        var played = 0L
        var last = -1L
        var still = 0L
        var attempts = 0
        // Runs until the effect is cancelled by a new file, a retry or leaving the composition.
        while (true) {
            delay(500)
            position.longValue = player.currentPosition.coerceAtLeast(0)
            prefetch?.update(player.isPlaying, player.totalBufferedDuration)
            // Only ticks spent playing count, so pauses do not advance the watched threshold.
            if (player.isPlaying) played += 500
            if (!marked && PlaybackPolicy.shouldMarkWatched(played)) { repository.markWatched(item); marked = true }
            // The start seek waits until a duration is known. A retry position is clamped to it,
            // so 90_000 with a duration of 60_000 seeks to 60_000; a target of 0 makes no seek.
            if (!started && duration.longValue > 0) {
                val target = if (retryPosition.longValue >= 0) retryPosition.longValue.coerceAtMost(duration.longValue)
                    else PlaybackPolicy.startPosition(item.displayResumeMs, item.hasProgress, duration.longValue)
                if (target > 0) player.seekTo(target)
                started = true
            }
            // Grows by 500 for each tick with an unchanged position, so six still ticks give 3000.
            still = if (position.longValue == last) still + 500 else 0L
            last = position.longValue
            if (PlaybackPolicy.stalledForRecovery(player.playWhenReady, player.playbackState == Player.STATE_READY, player.playbackState == Player.STATE_BUFFERING, still, attempts)) {
                attempts++
                still = 0L
                // Re-seeking to the current position is the recovery step; still is reset so the
                // next one needs a fresh stall, and attempts lets the policy count them.
                player.seekTo(player.currentPosition)
            }
            // The increment comes first, so the first save is on tick 10 and later ones follow
            // every 5 s.
            if (++ticks % 10 == 0 && duration.longValue > 0) repository.saveProgress(item, position.longValue, duration.longValue)
            queued = app.captionQueue.progress(item)
        }
    }

    // Keyed on the HUD text, so a new text restarts the 1.5 s timer.
    LaunchedEffect(hud.value) {
        if (hud.value != null) { delay(1500); hud.value = null }
    }

    // Captions come in 28-second windows: the current one and the next two.
    val windowIndex = (position.longValue / 28_000).toInt()
    // The position only matters through windowIndex, so the effect restarts once per window, on
    // play or pause and on settings changes; a restart cancels a window request in flight.
    LaunchedEffect(file?.id, activeLink.value, windowIndex, duration.longValue, playing.value, autoCaptions, captionBackend, localReady, subtitleMode.value) {
        val item = file ?: return@LaunchedEffect
        val link = activeLink.value?.takeIf { it.first == item.id }?.second ?: return@LaunchedEffect
        // "local" is always ready, "automatic" needs the local model or an account, and any other
        // backend needs an account.
        val ready = when (captionBackend) { "local" -> true; "automatic" -> localReady || account != null; else -> account != null }
        if (!autoCaptions || !ready || subtitleMode.value == "关闭" || !playing.value || duration.longValue <= 0) return@LaunchedEffect
        val connection = repository.connection(item.sourceId) ?: return@LaunchedEffect
        try {
            for (index in windowIndex..(windowIndex + 2)) {
                // Windows starting at or past the end are skipped, as are fetched ones: with a
                // duration of 70_000, windows 0–2 start at 0, 28_000 and 56_000, and window 3
                // would start at 84_000.
                if (index * 28_000L >= duration.longValue || captions.value.containsKey(index)) continue
                captionStatus.value = "正在生成第 ${index + 1} 段字幕…"
                // The map is replaced rather than changed in place, so the state write recomposes;
                // the duration is passed in seconds.
                captions.value = captions.value + (index to app.captionService.window(item, connection, link, index, duration.longValue / 1000.0))
                captionStatus.value = ""
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure leaves its message as the status and stops the loop at that window.
            captionStatus.value = error.message ?: "字幕暂不可用"
        }
    }
    val seconds = position.longValue / 1000.0
    // Only cues of the current window are searched, start inclusive and end exclusive: at 30_500
    // ms the window is 1 and the time is 30.5 s.
    val currentCaption = captions.value[windowIndex]?.firstOrNull { seconds >= it.start && seconds < it.end }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        // Drags go to detectPlayerScreenDrag; a tap toggles the control bars.
        Box(
            Modifier.fillMaxSize().testTag("player-gestures")
                .pointerInput(player) { detectPlayerScreenDrag(startX, startWidth, dragX, dragY, drawer, duration, position, player, current, repository, hud, activity, audio) }
                .clickable { controls = !controls }
        )
        if (loading.value && message.value == null) Text("正在加载…", modifier = Modifier.align(Alignment.Center), color = Color.White)
        message.value?.let {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(it, color = Color.White)
                // A known duration stores the current position for the next attempt, otherwise -1
                // lets the policy choose; incrementing retries restarts the loading effect.
                if (recoverableError.value) TextButton(onClick = {
                    retryPosition.longValue = if (duration.longValue > 0) player.currentPosition.coerceAtLeast(0) else -1L
                    retries++
                }) { Text("重试") }
            }
        }
        hud.value?.let { Text(it, modifier = Modifier.align(Alignment.Center).background(Color(0xAA000000)).padding(12.dp), color = Color.White) }
        if (subtitleMode.value != "关闭" && currentCaption != null) {
            // "中文" shows the chinese text, "原文" the source text, and any other mode shows both on
            // two lines.
            Text(when (subtitleMode.value) { "中文" -> currentCaption.chinese; "原文" -> currentCaption.source; else -> "${currentCaption.source}\n${currentCaption.chinese}" }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 76.dp).background(Color(0xAA000000)).padding(8.dp), color = Color.White)
        } else if (captionStatus.value.isNotEmpty() && autoCaptions) {
            // Status shows only when no cue is showing and automatic captions are on.
            Text(captionStatus.value, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 76.dp).background(Color(0xAA000000)).padding(8.dp), color = Color.White)
        }
        // The bars also stay up while a message is shown, so close and retry remain reachable.
        if (controls || message.value != null) {
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0x88000000)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClose) { Text("‹") }
                Text(file?.title.orEmpty(), modifier = Modifier.weight(1f), color = Color.White, maxLines = 1)
                val cues = captions.value[windowIndex].orEmpty()
                // Offered only when the current window has cues; the retranslation runs in the
                // composition's scope.
                if (file != null && cues.isNotEmpty()) TextButton(onClick = {
                    scope.launch { retranslateCaptionWindow(app.captionService, file, windowIndex, cues, captions, captionStatus) }
                }) { Text("重译本段", color = Color.White) }
                // Local copies let the null checks below smart-cast.
                val user = account
                val progress = queued
                if (file != null && progress != null) {
                    Text("字幕队列 ${progress.first}/${progress.second}", color = Color.White)
                    TextButton(onClick = { app.captionQueue.cancel(file); queued = null }) { Text("取消排队", color = Color.White) }
                } else if (file != null && user != null && duration.longValue > 0) {
                    // Queueing needs a signed-in account and a known duration; the progress is
                    // read back at once so the bar switches to the cancel button.
                    TextButton(onClick = { app.captionQueue.enqueue(file, duration.longValue, user.id); queued = app.captionQueue.progress(file) }) { Text("加入字幕队列", color = Color.White) }
                }
                TextButton(onClick = {
                    subtitleMode.value = when (subtitleMode.value) { "双语" -> "中文"; "中文" -> "原文"; "原文" -> "关闭"; else -> "双语" }
                }) { Text("字幕：${subtitleMode.value}", color = Color.White) }
            }
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0x88000000)).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (playing.value) player.pause() else player.play() }) { Text(if (playing.value) "Ⅱ" else "▶", color = Color.White) }
                Text("${formatTime(position.longValue)} / ${formatTime(duration.longValue)}", color = Color.White)
            }
        }
        if (drawer.value) {
            // Built from the live repository list, so the drawer follows changes to the library.
            val sourceFiles = files.filter { it.sourceId == sourceId }
            val row = PlayerFileRow(sourceFiles, repository, player, current, duration, retryPosition, subtitleMode, drawer)
            LazyColumn(Modifier.fillMaxHeight().width(340.dp).align(Alignment.CenterEnd).background(Color(0xEE111111)).testTag("player-drawer")) {
                // No keys are given, and the content type is null for every row.
                items(sourceFiles.size, null, PlayerScreenItemContentType(PlayerScreenNoKey, sourceFiles)) { row.invoke(this, it) }
            }
        }
    }
}

/**
 * Seeks to the target, kept within 0..duration, shows it in the HUD and saves it as the current
 * file's progress.
 */
internal fun seek(
    player: ExoPlayer,
    duration: MutableLongState,
    position: MutableLongState,
    current: MutableState<SourceFile?>,
    repository: MediaRepository,
    hud: MutableState<String?>,
    target: Long
) {
    // The target is clamped: -3000 becomes 0, and 200_000 with a duration of 120_000 becomes
    // 120_000; with no known duration every seek goes to 0.
    val value = target.coerceIn(0, duration.longValue)
    player.seekTo(value)
    // Set directly so the time shows before the next poll tick.
    position.longValue = value
    hud.value = formatTime(value) + " / " + formatTime(duration.longValue)
    current.value?.let { repository.saveProgress(it, value, duration.longValue) }
}
