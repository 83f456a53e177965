/*
 * Keeps a process-wide cache of per-account colors learned from JSON and returns a display color
 * for each account. of() prefers a pastel built from the account's look and the current theme, and
 * falls back to the learned color when no look, base or saturation exists.
 */
package xyz.elmetor.wik

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

object PeopleColors {

    private val mColors = ConcurrentHashMap<String, Int>()

    fun of(account: String?, light: Boolean): Int? {
        if (account.isNullOrBlank()) return null
        val cached = mColors[account]
        // When there is no look, base or saturation for this mode, the learned value is returned
        // unchanged, and it may be null.
        val look = PeopleLooks.of(account) ?: return cached
        val base = look.colorBase ?: return cached
        val sat = look.satFor(light) ?: return cached
        val theme = ThemeModule.get()
        // Recompute the pastel when nothing was heard or the heard color matches a known saturation
        return if (cached == null || isFresh(cached, theme, base, look)) theme.pastelOf(base, sat) else cached
    }

    private fun isFresh(heard: Int, theme: ThemeModule, base: Int, look: PeopleLooks.Look): Boolean {
        // With no known saturations the heard color cannot be matched, so it is kept.
        val lastSat = listOfNotNull(look.satDay, look.satNight).ifEmpty { return false }
        return lastSat.any { near(theme.pastelOf(base, it), heard) }
    }

    private fun near(a: Int, b: Int): Boolean {
        // Compares the three low bytes with a tolerance of 1 and ignores the top byte, so 0x80A0C0
        // and 0x81A0BF count as near.
        for (shift in intArrayOf(16, 8, 0)) {
            val ca = (a shr shift) and 0xFF
            val cb = (b shr shift) and 0xFF
            if (Math.abs(ca - cb) > 1) return false
        }
        return true
    }

    fun learn(account: String?, hex: String?) {
        if (account.isNullOrBlank() || hex == null) return
        val rgb = ThemeModule.parseHex(hex)
        if (rgb == null) {
            // A hex that parseHex rejects drops any earlier color for the account.
            mColors.remove(account)
        } else {
            mColors[account] = rgb
        }
    }

    fun learnFrom(o: JSONObject, accountKey: String, colorKey: String): String {
        val acct = o.optString(accountKey, "")
        // JSONObject.isNull is also true for a missing key, so only a present, non-null color is
        // learned. The account is returned either way, and it is empty when absent.
        if (!o.isNull(colorKey)) learn(acct, o.optString(colorKey, ""))
        return acct
    }

    fun paintAccount(senderAccount: String, colorAccount: String): String =
        if (colorAccount.isNotBlank()) colorAccount else senderAccount

    fun known(): Int = mColors.size

    fun forgetAll() = mColors.clear()
}
