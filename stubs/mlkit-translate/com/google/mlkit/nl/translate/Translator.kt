/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library). No translation
 * model is available in this build and nothing here translates text, so every task fails with
 * that reason and the caller's own error path runs.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

/** Translates between the pair in [options]; here every request fails. */
class Translator internal constructor(private val options: TranslatorOptions) {

    private fun noModel() = IllegalStateException(
        "no translation model is available in this build " +
            "(${options.sourceLanguage}->${options.targetLanguage})",
    )

    /** Would fetch the pair's models; fails because none can be had in this build. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(noModel())

    /** Would translate [text]; fails because no model is present. */
    fun translate(text: String): Task<String> = Tasks.forException(noModel())

    /** Nothing is held open, so there is nothing to release. */
    fun close() {}
}
