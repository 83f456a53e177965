/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library). No translation
 * model can be had here, so this translator is a plain one: the pair's models are ready at once
 * (TranslateModels), and a translation returns the text plainly marked with its target language.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

/** Translates between the pair in [options], plainly. */
class Translator internal constructor(private val options: TranslatorOptions) {

    /** Marks both languages' models downloaded, at once. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        for (lang in listOf(options.sourceLanguage, options.targetLanguage)) {
            TranslateModels.download(TranslateRemoteModel.Builder(lang).build(), conditions)
        }
        return Tasks.forResult(null)
    }

    /** [text] marked with the target language, e.g. "[en] Привет". */
    fun translate(text: String): Task<String> = Tasks.forResult("[${options.targetLanguage}] $text")

    /** Nothing is held open, so there is nothing to release. */
    fun close() {}
}
