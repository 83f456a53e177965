/*
 * Holds a single observable value that the dialog UI reads. The SDK sets it to progress through
 * interactionStarted, which returns a closure that clears it, and to an error through
 * interactionFailed. dismiss cancels any progress and clears the value.
 */
package com.talletec.seekerconnect.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerConnectPresenter

/**
 * Presentation state for the Seeker Connect dialogs. It implements the SDK's
 * [com.talletec.seekerconnect.SeekerConnectPresenter] interface, tracking the
 * interaction in progress and the last failure for display.
 */
public class SeekerConnectDialogState : SeekerConnectPresenter {
    internal sealed interface Shown {
        class Progress(val cancel: () -> Unit) : Shown
        class Error(val code: SeekerConnectException.Code) : Shown
    }

    /**
     * Null means no dialog is shown. Snapshot state makes composables that read it recompose on
     * change.
     */
    internal var shown: Shown? by mutableStateOf(null)

    // Successive starts against one instance are last-writer-wins: the identity check
    // ensures only the most recent sequence can clear the progress state it owns.
    override fun interactionStarted(cancel: () -> Unit): () -> Unit {
        // Each call creates a new object, so the identity check can tell one call apart from
        // another.
        val sequence = Shown.Progress(cancel)
        shown = sequence
        return {
            // If an error or a newer progress has replaced this one, the closure does nothing, so
            // an error stays visible.
            if (shown === sequence) shown = null
        }
    }

    // A failure replaces whatever is currently shown.
    override fun interactionFailed(error: SeekerConnectException) {
        shown = Shown.Error(error.code)
    }

    /**
     * The cancel callback is only invoked for progress; an error is just cleared.
     */
    internal fun dismiss() {
        (shown as? Shown.Progress)?.cancel?.invoke()
        shown = null
    }
}
