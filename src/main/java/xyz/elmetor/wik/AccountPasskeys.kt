/*
 * Decides whether the account menu shows the passkey row, caching per hub and wallet whether the
 * hub reports any passkeys. addRow decides from the cached answer right away, then calls refresh,
 * which fetches the passkey list on IO at most once a minute per key. Back on main, refresh stores
 * the answer and calls redraw only when it changed, so the row appears on the next draw.
 */
package xyz.elmetor.wik

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La riga "Passkey" nel menu account di CrossroadsActivity appare solo se rpId != null, e poi
 * per i token via=pk, oppure per i token con via vuoto solo se l'hub conferma passkey
 * registrate. AccountPasskeys decide in silenzio — niente toast, niente errori visibili se
 * qualcosa non torna. Il GET delle passkey corre in Dispatchers.IO.
 */
object AccountPasskeys {
    private const val GET_MIN_GAP_MS = 60_000L

    /**
     * A via of "pk" always shows the row; an empty via needs a confirmed true, so an unknown
     * (null) answer hides it; any other via hides it.
     */
    fun shows(token: String, hasPasskeys: Boolean?): Boolean {
        if (token.isBlank()) return false
        val via = WikAccountApi.viaOf(token)
        if (via == "pk") return true
        if (via == "") return hasPasskeys == true
        return false
    }

    /**
     * An error counts as no passkeys, while null means the hub was unreachable and leaves the
     * cached value alone.
     */
    fun hasPasskeysOf(a: WikAccountApi.Answer) = when (a) {
        is WikAccountApi.Answer.Ok -> WikAccountApi.passkeysOf(a.body).isNotEmpty()
        is WikAccountApi.Answer.Err -> false
        WikAccountApi.Answer.Unreachable -> null
    }

    /** Cache sincrona + refresh su IO; chiede il redraw quando il valore confermato cambia. */
    class Controller(private val act: CrossroadsActivity, private val redraw: () -> Unit) {
        private val held = HashMap<String, Boolean>()
        private val askedAt = HashMap<String, Long>()
        private val asking = HashSet<String>()

        /**
         * Pairing hub with wallet address means a wallet switch starts with no cached answer.
         */
        private fun keyOf(hub: String) = hub + " " + WikPrefs.getWalletAddress(act.applicationContext)

        /** Aggiunge la riga se va mostrata e innesca il refresh. */
        fun addRow(card: LinearLayout) {
            if (WikAccountApi.rpId() == null) return
            val hub = WikAccountApi.hubOrigin()
            val token = WikPrefs.tokenFor(act.applicationContext, hub)
            if (shows(token, held[keyOf(hub)])) {
                act.actionRow(card, tr(R.string.account_passkeys_title)) {
                    act.startActivity(AccountActivity.intent(act, "passkeys"))
                }
            }
            if (token.isNotBlank() && !WikAccountApi.needsWalletFirst(token)) refresh(hub, token)
        }

        private fun refresh(hub: String, token: String) {
            val k = keyOf(hub)
            val now = System.currentTimeMillis()
            // Example: last asked at 10_000 and now 50_000 gives a 40_000 gap, under 60_000, so no
            // request.
            if (k in asking || now - (askedAt[k] ?: 0L) < GET_MIN_GAP_MS) return
            asking += k; askedAt[k] = now
            act.lifecycleScope.launch(Dispatchers.IO) {
                val got = hasPasskeysOf(
                    WikAccountApi.call("GET", "/auth/account/passkeys", null, token)
                )
                withContext(Dispatchers.Main) {
                    asking.remove(k)
                    if (act.isFinishing || act.isDestroyed) return@withContext
                    // Drops the answer if the wallet changed during the request or the hub was
                    // unreachable.
                    if (keyOf(hub) != k || got == null) return@withContext
                    val prev = held[k]
                    held[k] = got
                    if (prev != got) redraw()
                }
            }
        }
    }
}
