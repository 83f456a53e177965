/*
 * Handles an account deletion request against a hub. It reads the hub's versioned JSON reply into
 * a State, picks which row to show on a card, and posts a new request after the user confirms.
 * Controller caches the last known State for each hub-and-wallet key and draws the row from that
 * cache. It also refreshes the cache in the background with a GET, at most once per GET_MIN_GAP_MS
 * for each key. Generations tags each GET so only the newest answer for a key is applied, while
 * OneDialog and busy stop a second dialog or a second POST from starting.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AccountDeletion {
    private const val TAG = "WikAcctDel"

    const val ERR_ACCOUNT_ON_HOLD = "account_on_hold"

    /**
     * refresh stamps askedAt before it launches the GET, so a GET that fails also holds off the
     * next one for the full 15 s.
     */
    const val GET_MIN_GAP_MS = 15_000L

    enum class Row { REQUEST, REQUESTED }
    enum class Status { NONE, OPEN, DONE }

    /**
     * NONE is always built with an empty id and zero times. OPEN and DONE carry a 32-character hex
     * id and a positive requestedAt, and doneAt is kept only for DONE.
     */
    data class State(
        val status: Status,
        val id: String,
        val requestedAt: Long,
        val doneAt: Long,
        val duplicate: Boolean,
    )

    enum class Failure { SIGNED_OUT, ON_HOLD, UNREACHABLE }

    fun shows(hubUrl: String?, token: String): Boolean =
        hubUrl != null &&
            hubUrl.startsWith("https://", ignoreCase = true) &&
            token.isNotBlank()

    fun rowFor(s: State?): Row =
        if (s != null && s.status == Status.OPEN) Row.REQUESTED else Row.REQUEST

    /**
     * Equal rows keep a redraw from happening. For example, null and a NONE state both map to
     * REQUEST and count as the same, while two OPEN states differ only when their requestedAt,
     * which is the date shown, differs.
     */
    fun sameRow(a: State?, b: State?): Boolean =
        rowFor(a) == rowFor(b) && (rowFor(a) == Row.REQUEST || a?.requestedAt == b?.requestedAt)

    /**
     * Missing keys fall back to defaults. A missing "v" gives null from opt, so parseFields
     * rejects the reply.
     */
    fun parse(j: JSONObject): State? = parseFields(
        j.opt("v"),
        j.optString("status", ""),
        j.optString("id", ""),
        j.optLong("requested_at", 0L),
        j.optLong("done_at", 0L),
        j.optBoolean("duplicate", false),
    )

    fun parseFields(
        v: Any?,
        status: String,
        id: String,
        requestedAt: Long,
        doneAt: Long,
        duplicate: Boolean,
    ): State? {
        // Only version 1 passes: v = 1 or 1.0 is accepted, but the string "1" is rejected because
        // it is not a Number.
        if (v !is Number || v.toDouble() != 1.0) return null
        // Any other status, including an empty one, counts as OPEN, so it must still pass the id
        // and time checks below.
        val st = when (status) {
            "none" -> Status.NONE
            "done" -> Status.DONE
            else -> Status.OPEN
        }
        if (st == Status.NONE) return State(Status.NONE, "", 0L, 0L, false)
        if (!isId(id)) return null
        if (requestedAt <= 0L) return null
        return State(st, id, requestedAt, if (st == Status.DONE) doneAt else 0L, duplicate)
    }

    /**
     * Uppercase hex or a length other than 32 is rejected.
     */
    fun isId(s: String): Boolean =
        s.length == 32 && s.all { (it in '0'..'9') || (it in 'a'..'f') }

    fun postBody(): JSONObject = JSONObject().put("v", 1)

    fun postSucceeded(s: State?): Boolean = s != null && s.status == Status.OPEN

    /**
     * A 403 with any other error string maps to UNREACHABLE, the same as every other code.
     */
    fun failureOf(httpCode: Int, error: String): Failure = when {
        httpCode == 401 -> Failure.SIGNED_OUT
        httpCode == 403 && error == ERR_ACCOUNT_ON_HOLD -> Failure.ON_HOLD
        else -> Failure.UNREACHABLE
    }

    fun dateText(msEpoch: Long, locale: Locale): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(msEpoch))

    /**
     * For each key, next returns 1, 2, 3 and so on. An answer launched with generation 2 fails
     * isCurrent once next has returned 3.
     */
    class Generations {
        private val latestGen = HashMap<String, Long>()

        fun next(key: String): Long {
            val g = (latestGen[key] ?: 0L) + 1L
            latestGen[key] = g
            return g
        }

        fun isCurrent(key: String, gen: Long): Boolean = latestGen[key] == gen
    }

    /**
     * tryOpen succeeds only once until closed is called. confirm calls closed from the dialog's
     * dismiss listener.
     */
    class OneDialog {
        private var open = false

        fun tryOpen(): Boolean {
            if (open) return false
            open = true
            return true
        }

        fun closed() { open = false }
    }

    class Controller(
        private val act: CrossroadsActivity,
        private val redraw: () -> Unit,
    ) {
        /**
         * A key that is absent means the state is unknown, and it is drawn as REQUEST.
         */
        private val held = HashMap<String, State?>()
        private val askedAt = HashMap<String, Long>()
        private val asking = HashSet<String>()
        private val gens = Generations()
        private val oneDialog = OneDialog()
        /**
         * Cleared when step-up fails or after the POST returns, so a second tap during that time
         * does nothing.
         */
        private var busy = false

        // Cached state is kept per hub and wallet address.
        private fun keyOf(hubUrl: String): String =
            hubUrl + " " + WikPrefs.getWalletAddress(act.applicationContext)

        /**
         * Draws from the cache first and then calls refresh, so the row reflects what was known
         * before this GET. A changed answer then triggers redraw, which calls addRow again.
         */
        fun addRow(card: LinearLayout, hubUrl: String?) {
            val token = hubUrl?.let {
                WikPrefs.tokenFor(act.applicationContext, it)
            }.orEmpty()
            if (!shows(hubUrl, token)) return
            // shows already required a non-null hubUrl; this line only binds it as hub.
            val hub = hubUrl ?: return
            val key = keyOf(hub)
            val s = held[key]
            when (rowFor(s)) {
                Row.REQUESTED -> {
                    act.actionRow(
                        root = card,
                        label = tr(
                            R.string.home_deletion_requested_format,
                            dateText(
                                s?.requestedAt ?: 0L,
                                WikStrings.textLocale(R.string.home_deletion_requested_format),
                            ),
                        ),
                    )
                }
                Row.REQUEST -> {
                    act.actionRow(
                        root = card,
                        label = tr(R.string.home_delete_account_label),
                        labelColor = R.color.c_red,
                    ) { confirm(hub) }
                }
            }
            refresh(hub)
        }

        private fun refresh(hub: String) {
            val key = keyOf(hub)
            val now = System.currentTimeMillis()
            if (asking.contains(key)) return
            // For example, with askedAt at 10000 and now at 20000, the gap of 10000 is below
            // 15000, so the call is skipped.
            if (now - (askedAt[key] ?: 0L) < GET_MIN_GAP_MS) return
            asking.add(key)
            askedAt[key] = now
            val gen = gens.next(key)
            act.lifecycleScope.launch(Dispatchers.IO) {
                var got: State? = null
                try {
                    got = parse(
                        act.api(hub, "GET", "/me/delete-request"),
                    )
                } catch (e: Exception) {
                    val desc = when (e) {
                        is ApiError -> "${e.code} ${e.error}"
                        else -> e.javaClass.simpleName
                    }
                    Log.i(TAG, "GET not answered: $desc")
                }
                // The shared maps and sets are only touched on Main, which keeps them off the IO
                // thread.
                withContext(Dispatchers.Main) {
                    // Removed before the early returns so that an answer that gets dropped does
                    // not block later refreshes.
                    asking.remove(key)
                    if (act.isFinishing || act.isDestroyed) return@withContext
                    // Ignore answers made stale by a wallet switch or a newer request.
                    if (keyOf(hub) != key) return@withContext
                    if (!gens.isCurrent(key, gen)) return@withContext
                    val before = held[key]
                    // A failed or unparseable GET clears the cache, which turns the row back into
                    // REQUEST.
                    if (got == null) held.remove(key) else held[key] = got
                    if (!sameRow(before, got)) redraw()
                }
            }
        }

        private fun confirm(hub: String) {
            if (!oneDialog.tryOpen()) return
            // The positive button passes through BiometricGate before request is called;
            // dismissing the dialog in any way frees OneDialog.
            val dlg = AlertDialog.Builder(act)
                .setTitle(tr(R.string.home_delete_account_title))
                .setMessage(tr(R.string.home_delete_account_body))
                .setPositiveButton(
                    tr(R.string.home_delete_account_request_button),
                ) { _, _ ->
                    BiometricGate.require(
                        act,
                        LockPolicy.Gate.DELETE,
                        tr(R.string.biometric_delete_reason),
                        { request(hub) },
                    )
                }
                .setNegativeButton(tr(R.string.common_cancel_button), null)
                .setOnDismissListener { oneDialog.closed() }
                .show()
            WikDialogs.dress(dlg)
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ThemeModule.get().ink(R.color.c_red),
            )
        }

        /**
         * Runs step-up first, then a POST carrying the grant when there is one, then picks one
         * toast from the outcome.
         */
        private fun request(hub: String) {
            if (busy) return
            busy = true
            val key = keyOf(hub)
            act.lifecycleScope.launch {
                val r = AccountStepUp.forDeleteRequest(act, hub)
                if (r is AccountStepUp.Result.Failed) {
                    busy = false
                    act.toast(tr(WikAccountApi.stringRes(r.key)))
                    return@launch
                }
                // A result that is neither Failed nor Granted posts without the stepup field.
                val grant = (r as? AccountStepUp.Result.Granted)?.grant
                var got: State? = null
                var failure = Failure.UNREACHABLE
                var word = ""
                withContext(Dispatchers.IO) {
                    try {
                        val body = postBody()
                        if (grant != null) body.put("stepup", grant)
                        got = parse(
                            act.api(hub, "POST", "/me/delete-request", body),
                        )
                    } catch (e: ApiError) {
                        failure = failureOf(e.code, e.error)
                        word = e.error
                    } catch (e: Exception) {
                        Log.i(TAG, "POST not answered: " + e.javaClass.simpleName)
                    }
                }
                busy = false
                if (act.isFinishing || act.isDestroyed) return@launch
                if (postSucceeded(got)) {
                    // The cache is written only if the wallet is unchanged. Bumping the generation
                    // drops any GET already in flight, and resetting askedAt delays the next GET
                    // by 15 s.
                    if (keyOf(hub) == key) held[key] = got
                    gens.next(key)
                    askedAt[key] = System.currentTimeMillis()
                    act.toast(tr(R.string.home_deletion_requested_toast))
                    redraw()
                    return@launch
                }
                // Step-up error codes are checked before the Failure mapping.
                if (word in AccountStepUp.STEPUP_CODES) {
                    WikAccountApi.load(act.applicationContext)
                    act.toast(tr(WikAccountApi.stringRes(WikAccountApi.keyOf(word))))
                    return@launch
                }
                // failure stays UNREACHABLE when no ApiError was thrown, including a POST that was
                // answered but did not return an OPEN state.
                when (failure) {
                    Failure.SIGNED_OUT -> {
                        act.toast(WikErrors.text(word))
                        redraw()
                    }
                    Failure.ON_HOLD ->
                        act.toast(tr(R.string.home_delete_account_on_hold))
                    Failure.UNREACHABLE ->
                        act.toast(HubOnly.unreachableText(null, hub))
                }
            }
        }
    }
}
