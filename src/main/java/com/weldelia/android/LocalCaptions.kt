/*
 * Runs on-device captioning for the source languages in languages, translating into Chinese.
 * status and prepare check or fetch the offline speech model and, for sources other than zh-CN,
 * the translation models. recognize extracts samples from a WAV buffer with pcm and returns
 * nothing when silent finds no activity. Otherwise it transcribes the samples with OfflineWhisper,
 * filters the segments, and builds CaptionCue values shifted by offset and paired with a
 * translation. retranslate repeats only the translation step for existing cues; each translating
 * call opens its own client and closes it in finally.
 */
package com.weldelia.android

import android.content.Context
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object LocalCaptions {
    const val readyMessage = "本地识别和翻译模型已就绪"

    val languages = linkedMapOf(
        "ja-JP" to "日语",
        "en-US" to "英语",
        "ko-KR" to "韩语",
        "zh-CN" to "普通话"
    )

    /**
     * Returns a message for the first unmet requirement, checked in order: unknown language,
     * missing speech model, then the source and Chinese translation models. zh-CN needs only the
     * speech model because it is never translated.
     */
    suspend fun status(context: Context, language: String): String = withContext(Dispatchers.IO) {
        if (language !in languages) return@withContext "不支持的原声语言"
        if (!OfflineSpeechModel.ready(context)) return@withContext "需要下载离线语音模型（约 57 MB）"
        if (language == "zh-CN") return@withContext readyMessage
        val manager = RemoteModelManager.getInstance()
        val source = TranslateRemoteModel.Builder(sourceLanguage(language)).build()
        val target = TranslateRemoteModel.Builder("zh").build()
        when {
            !manager.isModelDownloaded(source).await() -> "需要下载本地翻译模型"
            !manager.isModelDownloaded(target).await() -> "需要下载本地翻译模型"
            else -> readyMessage
        }
    }

    /**
     * Unlike status, an unknown language throws SourceException here. onStatus is also called
     * inside the IO context, so callers that touch UI must switch threads themselves.
     */
    suspend fun prepare(
        context: Context,
        language: String,
        onStatus: (String) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        if (language !in languages) throw SourceException("不支持的原声语言")
        OfflineSpeechModel.prepare(context) { progress ->
            onStatus("正在下载离线语音模型 $progress%")
        }
        if (language == "zh-CN") return@withContext readyMessage
        onStatus("正在下载本地翻译模型…")
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(sourceLanguage(language))
            .setTargetLanguage("zh")
            .build()
        val translator = Translation.getClient(options)
        try {
            // Default DownloadConditions places no network or charging restriction on the
            // download, and finally closes the translator even if the download fails.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
        } finally {
            translator.close()
        }
        readyMessage
    }

    /**
     * Any other code, zh-CN included, maps to zh, which is why every caller skips translation for
     * zh-CN before building options.
     */
    internal fun sourceLanguage(language: String): String = when (language) {
        "ja-JP" -> "ja"
        "en-US" -> "en"
        "ko-KR" -> "ko"
        else -> "zh"
    }

    // Walks the RIFF chunks of a WAV file and returns the payload of the "data" chunk.
    internal fun pcm(wav: ByteArray): ByteArray {
        // Only the RIFF and WAVE tags are checked; the fmt chunk is never read.
        if (
            wav.size < 44 ||
            String(wav, 0, 4) != "RIFF" ||
            String(wav, 8, 4) != "WAVE"
        ) {
            throw SourceException("本地识别音频格式无效")
        }
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        while (offset + 8 <= wav.size) {
            val id = String(wav, offset, 4)
            val size = buffer.getInt(offset + 4)
            // A negative or overrunning size ends the walk in the missing-data exception. Using a
            // Long sum keeps sizes near Int.MAX_VALUE from overflowing.
            if (size < 0 || offset + 8L + size > wav.size) break
            if (id == "data") {
                // An empty or odd-length payload cannot hold whole 16-bit samples.
                if (size == 0 || size % 2 != 0) throw SourceException("本地识别音频格式无效")
                return wav.copyOfRange(offset + 8, offset + 8 + size)
            }
            // Chunks are padded to even length. For example, a 5-byte chunk at offset 36 moves the
            // offset to 36+8+5+1=50.
            offset += 8 + size + (size and 1)
        }
        throw SourceException("本地识别音频缺少采样数据")
    }

    // 16-bit little-endian samples; audio counts as silent unless 160 samples reach amplitude 384.
    internal fun silent(samples: ByteArray): Boolean {
        var active = 0
        var index = 0
        while (index + 1 < samples.size) {
            // Low byte first, and toShort restores the sign. A trailing odd byte is never read
            // because of the loop bound.
            val value = ((samples[index].toInt() and 0xff) or samples[index + 1].toInt().shl(8)).toShort()
            if (abs(value.toInt()) >= 384) {
                active += 1
                // Loud samples need not be consecutive; the method returns at the 160th one found.
                if (active >= 160) return false
            }
            index += 2
        }
        return true
    }

    suspend fun recognize(
        context: Context,
        wav: ByteArray,
        offset: Double,
        duration: Double,
        language: String
    ): List<CaptionCue> = withContext(Dispatchers.IO) {
        if (language !in languages) throw SourceException("不支持的原声语言")
        val samples = pcm(wav)
        // Silent clips return before the model file check, so they succeed even without the speech
        // model.
        if (silent(samples)) return@withContext emptyList()
        if (!OfflineSpeechModel.file(context).isFile) {
            throw SourceException("请先在账户页下载离线语音模型")
        }
        val recognized = OfflineWhisper.transcribe(context, samples, language)
        val entries = recognized.mapNotNull { segment ->
            val source = segment.text.trim()
            // Clamping a segment that lies wholly past duration collapses it to end == start, so
            // it is dropped below.
            val start = segment.start.coerceIn(0.0, duration)
            val end = segment.end.coerceIn(0.0, duration)
            // Discards empty text, text that is only a single bracketed tag, and zero or negative
            // spans.
            if (source.isEmpty() || source.matches(Regex("^\\[[^]]+\\]$")) || end <= start) {
                null
            } else {
                Triple(start, end, source)
            }
        }
        if (entries.isEmpty()) return@withContext emptyList()
        val translator = if (language == "zh-CN") null else {
            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceLanguage(language))
                .setTargetLanguage("zh")
                .build()
            Translation.getClient(options)
        }
        try {
            // For zh-CN the translator is null, so nothing is downloaded and each cue reuses its
            // source text as the translation.
            translator?.downloadModelIfNeeded(DownloadConditions.Builder().build())?.await()
            entries.map { (start, end, source) ->
                CaptionCue(
                    offset + start,
                    offset + end,
                    source,
                    translator?.translate(source)?.await()?.trim() ?: source
                )
            }
        } finally {
            translator?.close()
        }
    }

    suspend fun retranslate(
        cues: List<CaptionCue>,
        language: String
    ): List<CaptionCue> = withContext(Dispatchers.IO) {
        // zh-CN cues are returned unchanged. Otherwise copy replaces only the chinese field,
        // keeping each cue's times and source.
        if (language == "zh-CN" || cues.isEmpty()) return@withContext cues
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(sourceLanguage(language))
            .setTargetLanguage("zh")
            .build()
        val translator = Translation.getClient(options)
        try {
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
            cues.map { cue ->
                cue.copy(chinese = translator.translate(cue.source).await().trim())
            }
        } finally {
            translator.close()
        }
    }
}
