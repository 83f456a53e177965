package xyz.elmetor.wik

/** The store-connect first-run decisions, pure: flags and strings in,
 *  booleans out. */
object StoreFirstRun {
    /** Hub mode, no start-step extra, not signed in, the wizard not
     *  complete, the saved step at zero, and no LAN/VPS address. */
    fun takesShortcut(onHub: Boolean, startStepExtra: Int, signInServer: String,
                      wizardComplete: Boolean, savedStep: Int, lanAddress: String,
                      vpsAddress: String): Boolean =
        onHub && startStepExtra < 0 && signInServer.isBlank() && !wizardComplete &&
            savedStep == 0 && lanAddress.isBlank() && vpsAddress.isBlank()

    /** Hub mode on the wallet step, not signed in, not wallet-only, not
     *  closable, and hosted. */
    fun gateway(onHub: Boolean, onWalletStep: Boolean, signInServer: String,
                walletOnly: Boolean, canClose: Boolean, hosted: Boolean): Boolean =
        onHub && onWalletStep && signInServer.isBlank() && !walletOnly && !canClose && hosted

    /** Back from the server-type step returns to the gateway: hub mode, not
     *  signed in, not wallet-only, not closable. */
    fun backToGateway(onHub: Boolean, onServerTypeStep: Boolean, signInServer: String,
                      walletOnly: Boolean, canClose: Boolean): Boolean =
        onHub && onServerTypeStep && signInServer.isBlank() && !walletOnly && !canClose

    /** The wallet step's own-server link: hub mode on the wallet step, not
     *  signed in, not wallet-only. */
    fun showsOwnServerLink(onHub: Boolean, onWalletStep: Boolean, signInServer: String,
                           walletOnly: Boolean): Boolean =
        onHub && onWalletStep && signInServer.isBlank() && !walletOnly
}
