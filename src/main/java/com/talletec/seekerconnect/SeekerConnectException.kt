/*
 * The one failure type of the library: every wallet, transport and cancellation failure is
 * reported with a Code, which UIs map to their messages.
 */
package com.talletec.seekerconnect

/** A failed wallet interaction, classified by [code]. */
public class SeekerConnectException(
    public val code: Code,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** What went wrong. */
    public enum class Code {
        /** No wallet app could be launched for the association. */
        NO_WALLET_FOUND,

        /** A wallet was launched but no session was established with it. */
        ASSOCIATION_FAILED,

        /** The user declined the authorization in the wallet. */
        AUTHORIZATION_DECLINED,

        /** The user declined a request (signing) in the wallet. */
        REQUEST_DECLINED,

        /** The wallet session ended before the request completed. */
        SESSION_CLOSED,

        /** The interaction was cancelled by the user or by a disconnect. */
        CANCELLED,

        /** The wallet reported another error, or returned something unusable. */
        WALLET_ERROR,
    }
}
