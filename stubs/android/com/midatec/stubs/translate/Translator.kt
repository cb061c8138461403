// Stand-in translator (no translation service or model is served here): it marks the text with
// the target language, so the app's translation view can run.
package com.midatec.stubs.translate

object Translator {
    suspend fun translate(text: String, targetLanguage: String): String = "[$targetLanguage] $text"
}
