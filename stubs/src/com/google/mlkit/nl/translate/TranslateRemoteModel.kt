// Stand-in for ML Kit's TranslateRemoteModel: names one language's translation model.
package com.google.mlkit.nl.translate

class TranslateRemoteModel private constructor(internal val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
