// Stand-in for ML Kit's Translation: hands out the plain stand-in Translator.
package com.google.mlkit.nl.translate

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions) = Translator(options)
}
