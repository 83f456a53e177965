/*
 * The wordings SeekerConnectButton can show next to the Seeker glyph.
 */
package com.talletec.seekerconnect.compose

/** A button wording; [label] is the text drawn after the glyph. */
public enum class SeekerConnectButtonVariant(public val label: String) {
    /** Starts a wallet connection. */
    CONNECT("Connect"),
}
