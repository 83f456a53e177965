/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library): the model of one
 * language, as RemoteModelManager lists, checks and deletes it through TranslateModels.
 */
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.sdkinternal.ModelType

/** The model for [language]; its model name is the language code. */
class TranslateRemoteModel private constructor(val language: String) :
    RemoteModel(language, null, ModelType.TRANSLATE) {

    /** Builds the model of one language code. */
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
