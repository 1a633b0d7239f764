/*
 * Turns raw 16-bit PCM into transcript segments by passing float samples to a native model loaded
 * from the path OfflineSpeechModel.file() gives. The native handle and its path are shared object
 * state, read and replaced only under the mutex. Concurrent calls therefore run one at a time and
 * reuse one open model until the path changes.
 */
package com.weldelia.android

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object OfflineWhisper {
    init {
        System.loadLibrary("m1whisper")
    }

    private external fun nativeOpen(path: String): Long
    private external fun nativeTranscribe(
        pointer: Long,
        audio: FloatArray,
        language: String,
        threads: Int,
    ): Array<OfflineWhisperSegment>
    private external fun nativeClose(pointer: Long)

    private val lock = Mutex()
    private var pointer = 0L
    private var loadedPath: String? = null

    suspend fun transcribe(
        context: Context,
        pcm: ByteArray,
        language: String,
    ): List<OfflineWhisperSegment> = withContext(Dispatchers.Default) {
        val model = OfflineSpeechModel.file(context)
        // Only the size is checked here, not the digest that OfflineSpeechModel.ready() computes.
        if (!model.isFile || model.length() != OfflineSpeechModel.size) {
            throw SourceException("请先在账户页下载离线语音模型")
        }
        // 16-bit little-endian PCM samples scaled to [-1, 1)
        val audio = FloatArray(pcm.size / 2) { index ->
            val low = pcm[index * 2].toInt() and 0xff
            // The high byte keeps its sign: bytes 0x00, 0x80 give -32768, which is -1.0f. An odd
            // trailing byte is dropped.
            val high = pcm[index * 2 + 1].toInt()
            ((high shl 8) or low).toShort() / 32768f
        }
        val code = when (language) {
            "zh-CN" -> "zh"
            "en-US" -> "en"
            "ja-JP" -> "ja"
            "ko-KR" -> "ko"
            else -> throw SourceException("不支持的原声语言")
        }
        lock.withLock {
            if (loadedPath != model.absolutePath || pointer == 0L) {
                if (pointer != 0L) nativeClose(pointer)
                pointer = nativeOpen(model.absolutePath)
                loadedPath = model.absolutePath
                // loadedPath is already set at this point, but the zero pointer makes the next
                // call try to open the model again.
                if (pointer == 0L) throw SourceException("离线语音模型加载失败")
            }
            // For example, 8 cores give 4 threads.
            val threads = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
            nativeTranscribe(pointer, audio, code, threads).filter {
                it.text.isNotBlank() && it.end > it.start
            }
        }
    }
}
