// Stand-in for ML Kit's RemoteModelManager: a translation model counts as downloaded once a Translator's
// downloadModelIfNeeded has run for its language in this process.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.ConcurrentHashMap

class RemoteModelManager private constructor() {
    fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> = Tasks.forResult(model.language in downloaded)

    companion object {
        internal val downloaded: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
