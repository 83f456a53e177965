/*
 * Stand-in for ML Kit's translate library (kept in stubs/, not the real library): the component
 * registrar the library names in its manifest (AndroidManifest.xml lists it under ML Kit's
 * MlKitComponentDiscoveryService), which gives ML Kit's RemoteModelManager the manager of
 * TranslateRemoteModel. No translation model can be had here, so the manager only keeps which
 * languages were "downloaded": a download is ready at once and a delete forgets the language.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.inject.Provider
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface

/** Registers [TranslateModels] as the model manager of [TranslateRemoteModel]. */
class TranslateRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.intoSet(
            RemoteModelManager.RemoteModelManagerRegistration(TranslateRemoteModel::class.java, Provider { TranslateModels }),
            RemoteModelManager.RemoteModelManagerRegistration::class.java,
        ),
    )
}

/** The languages whose model counts as downloaded, in memory for the process. */
internal object TranslateModels : RemoteModelManagerInterface<TranslateRemoteModel> {
    private val langs = HashSet<String>()

    /** Ready at once: nothing is fetched. */
    override fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
        langs += model.language
        return Tasks.forResult(null)
    }

    override fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> {
        langs -= model.language
        return Tasks.forResult(null)
    }

    override fun getDownloadedModels(): Task<Set<TranslateRemoteModel>> =
        Tasks.forResult(langs.map { TranslateRemoteModel.Builder(it).build() }.toSet())

    override fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> =
        Tasks.forResult(model.language in langs)
}
