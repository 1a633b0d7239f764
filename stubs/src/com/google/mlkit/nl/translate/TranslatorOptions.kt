// Stand-in for ML Kit's TranslatorOptions: the source and target languages.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(internal val sourceLanguage: String, internal val targetLanguage: String) {
    class Builder {
        private var sourceLanguage = ""
        private var targetLanguage = ""

        fun setSourceLanguage(language: String): Builder = apply { sourceLanguage = language }

        fun setTargetLanguage(language: String): Builder = apply { targetLanguage = language }

        fun build() = TranslatorOptions(sourceLanguage, targetLanguage)
    }
}
