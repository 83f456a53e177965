/*
 * The app's identity as a wallet shows it in its authorization prompt: a name, the app's URI and
 * an icon path relative to that URI.
 */
package com.talletec.seekerconnect

/**
 * @property name display name of the app.
 * @property uri the app's absolute URI; the wallet ties the authorization to it.
 * @property icon icon path, relative to [uri].
 */
public data class DappIdentity(
    val name: String,
    val uri: String,
    val icon: String,
)
