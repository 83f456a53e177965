/*
 * Maps each site to one of the two own-account strings and trims the result, so callers need no
 * per-site logic.
 */
package xyz.elmetor.wik

/**
 * Decides which of the two own-account values a given site prints.
 */
object OwnCopy {
    /** Which own-wallet site is asking. */
    enum class Site {
        /** Prints the signing wallet. */
        ACCOUNT_ROW,
        /** Prints the account. */
        PROFILE,
        /** Prints the account. */
        LINKED_MAIN,
    }

    /**
     * The value one site prints, given the two sources, trimmed: `signingWallet` for the account row,
     * `meAccount` for the profile and linked-main rows.
     */
    fun valueFor(site: Site, signingWallet: String, meAccount: String): String = when (site) {
        // Only surrounding whitespace is removed, so " abc " becomes "abc".
        Site.ACCOUNT_ROW -> signingWallet.trim()
        // The when is exhaustive over Site, so adding a site fails to compile until it gets a
        // branch.
        Site.PROFILE, Site.LINKED_MAIN -> meAccount.trim()
    }
}
