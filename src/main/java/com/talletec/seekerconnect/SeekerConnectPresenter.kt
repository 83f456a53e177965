/*
 * How SeekerConnect tells a UI about wallet interactions: when one starts (with a way to cancel
 * it) and ends, and when one fails. None is the presenter for clients that show nothing.
 */
package com.talletec.seekerconnect

/** Receives the start, end and failure of each wallet interaction. */
public interface SeekerConnectPresenter {
    /**
     * Called when an interaction starts. [cancel] cancels that interaction, which then fails with
     * [SeekerConnectException.Code.CANCELLED]. The returned function is called once when the
     * interaction ends, however it ends.
     */
    public fun interactionStarted(cancel: () -> Unit): () -> Unit

    /** Called after an interaction failed with [error]. */
    public fun interactionFailed(error: SeekerConnectException)

    /** Shows nothing and ignores failures. */
    public object None : SeekerConnectPresenter {
        override fun interactionStarted(cancel: () -> Unit): () -> Unit = {}

        override fun interactionFailed(error: SeekerConnectException) {}
    }
}
