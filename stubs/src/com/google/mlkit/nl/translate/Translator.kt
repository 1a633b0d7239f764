// Stand-in for ML Kit's Translator: no served package translates here, so translate returns its input;
// downloadModelIfNeeded marks both languages' models downloaded for RemoteModelManager.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        RemoteModelManager.downloaded += listOf(options.sourceLanguage, options.targetLanguage)
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> = Tasks.forResult(text)

    override fun close() {}
}
