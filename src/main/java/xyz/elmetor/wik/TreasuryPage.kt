/*
 * Fetches a room's treasury from the hub, turns the JSON into plain data classes, and shows it as
 * a scrollable dialog of cards. open runs the request on the IO dispatcher and parse and appsOf
 * build a Treasury. show then hands it on the main thread to build, which asks sectionsOf for an
 * ordered list of Sections and inflates each one as a card of rows. Parsing and sectionsOf touch
 * no views, so they can be exercised with plain JSON and a stub time formatter. The only shared
 * state is the mLoading flag, which keeps one request in flight at a time.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.text.format.DateUtils
import android.util.Log
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TreasuryPage {

    private const val TAG = "WikTreasury"

    // -- Wire model ⇄ domain -------------------------------------------

    data class Money(val symbol: String, val text: String) {
        /**
         * The non-breaking space keeps amount and symbol on one line, and a blank symbol shows the
         * text alone. For example, Money("ABC", "12.5") shows "12.5 ABC" but Money("", "12.5")
         * shows "12.5".
         */
        val shown: String get() = if (symbol.isBlank()) text else "$text\u00A0$symbol"
    }

    data class Coin(val total: Money, val pool: Money)
    data class Person(val name: String, val account: String, val payouts: List<Money>)
    data class Hype(val name: String, val account: String, val at: Long, val money: Money)

    /** The hub's `share_bp` as a whole percentage: (bp × 100) ÷ denom,
     *  exact or null. No floats, no rounding. */
    internal fun percentOf(bp: Long, denom: Long): Int? =
        when {
            /**
             * Rejects non-positive inputs and shares above the whole, so an exact result always
             * lies in 1..100.
             */
            bp <= 0 || denom <= 0 || bp > denom -> null
            /**
             * Guards bp * 100 against Long overflow. Example: bp 2500 and denom 10000 give 250000,
             * which divides evenly, so the result is 25; bp 3333 leaves remainder 3300 and yields
             * null.
             */
            bp > Long.MAX_VALUE / 100 -> null
            (bp * 100) % denom != 0L -> null
            else -> ((bp * 100) / denom).toInt()
        }

    /** Hub-applications slice of the page; null renders no section. */
    data class Apps(
        val percent: Int?,
        val coins: List<Money>,
        val history: List<AppHype>,
        val historyCount: Int,
        val truncated: Boolean,
    )

    data class AppHype(
        val name: String,
        val account: String,
        val at: Long,
        val appLabel: String,
        val share: Money,
    )

    data class Treasury(
        val coins: List<Coin>,
        /** null = no founder sent; empty = no payouts. */
        val founder: List<Money>?,
        /** null = no people sent (no payouts section). */
        val people: List<Person>?,
        val history: List<Hype>,
        val historyCount: Int,
        val truncated: Boolean,
        val apps: Apps? = null,
    )

    // -- Parsing: tolerant of older hubs and bad peers -----------------
    //
    // Extra or missing fields are ignored; only a missing coins/history
    // array fails the load, while a present but malformed `apps` section
    // drops just the Apps slice.

    @Throws(ApiError::class)
    internal fun parse(d: JSONObject): Treasury {
        /**
         * A missing or non-array coins or history fails the whole load with bad_shape, which open
         * reports through its ApiError branch.
         */
        val coins = d.optJSONArray("coins") ?: throw ApiError(0, "bad_shape")
        val history = d.optJSONArray("history") ?: throw ApiError(0, "bad_shape")
        /**
         * Kept as the raw object so that a present founder with no payouts still becomes an empty
         * list, while an absent founder stays null.
         */
        val founder = d.optJSONObject("founder")
        val hypes = objects(history).map { h ->
            Hype(
                name = str(h, "name"),
                account = str(h, "account"),
                at = h.optLong("at", 0),
                money = moneyOne(h),
            )
        }

        /**
         * historyCount defaults to the number of parsed entries, so without history_count the
         * truncation note can't claim more entries than were received.
         */
        return Treasury(
            coins = objects(coins).map { c ->
                val code = str(c, "currency")
                // This is -1 when decimals is missing or null, which makes amountText fall back to
                // the display string.
                val dec = decimalsOf(c)
                Coin(
                    total = Money(code, amountText(str(c, "total"), str(c, "total_base"), dec)),
                    pool = Money(code, amountText(str(c, "people"), str(c, "people_base"), dec)),
                )
            },
            founder = founder?.let { moneyOf(it.optJSONArray("payouts")) },
            people = d.optJSONArray("people")?.let { pp ->
                objects(pp).map { p ->
                    Person(str(p, "name"), str(p, "account"),
                        moneyOf(p.optJSONArray("payouts")))
                }
            },
            history = hypes,
            historyCount = d.optInt("history_count", hypes.size),
            truncated = d.optBoolean("history_truncated", false),
            apps = appsOf(d),
        )
    }

    internal fun appsOf(d: JSONObject): Apps? {
        // An absent or null apps key is the normal case and is not logged; only a present but
        // malformed value logs a warning.
        if (!d.has("apps") || d.isNull("apps")) return null
        val a = d.opt("apps") as? JSONObject
        if (a == null) {
            Log.w(TAG, "treasury apps dropped: not an object")
            return null
        }
        val coins = a.opt("coins") as? JSONArray
        if (coins == null) {
            Log.w(TAG, "treasury apps dropped: no coins array")
            return null
        }
        // A missing or null history counts as empty, but a history of the wrong type drops the
        // whole slice rather than showing coins without their entries.
        val history = if (!a.has("history") || a.isNull("history")) {
            JSONArray()
        } else {
            a.opt("history") as? JSONArray
        }
        if (history == null) {
            Log.w(TAG, "treasury apps dropped: history is not an array")
            return null
        }
        val shares = objects(coins).map(::shareOf)
        val hypes = objects(history).map { h ->
            AppHype(
                name = str(h, "name"),
                account = str(h, "account"),
                at = h.optLong("at", 0),
                appLabel = str(h, "app_label"),
                share = shareOf(h),
            )
        }
        // A missing share_bp or denom reads as -1, which percentOf turns into null, so the note
        // simply omits the percentage.
        return Apps(
            percent = percentOf(a.optLong("share_bp", -1), a.optLong("denom", -1)),
            coins = shares,
            history = hypes,
            historyCount = a.optInt("history_count", hypes.size),
            truncated = a.optBoolean("history_truncated", false),
        )
    }

    private fun shareOf(o: JSONObject): Money {
        val code = str(o, "currency")
        return Money(code, amountText(str(o, "share"), str(o, "share_base"), decimalsOf(o)))
    }

    /**
     * Entries that are not objects are skipped silently, so one bad element never fails the list.
     */
    private fun objects(a: JSONArray): List<JSONObject> =
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun moneyOf(a: JSONArray?): List<Money> =
        if (a == null) emptyList() else objects(a).map(::moneyOne)

    private fun moneyOne(o: JSONObject): Money {
        val code = str(o, "currency")
        return Money(code, amountText(str(o, "amount"), str(o, "amount_base"),
            decimalsOf(o)))
    }

    /**
     * isNull covers both a missing key and an explicit JSON null; a non-numeric value also falls
     * back to -1 through optInt.
     */
    private fun decimalsOf(o: JSONObject): Int =
        if (o.isNull("decimals")) -1 else o.optInt("decimals", -1)

    // The exact base amount wins over the display text once the
    // currency's decimals are known.
    private fun amountText(display: String, base: String, decimals: Int): String {
        // Both conditions must hold, a parsed base amount and known decimals; otherwise the hub's
        // display text is shown as received.
        val raw = WikApi.baseOf(base)
        return if (raw != null && decimals >= 0) WikApi.amountText(raw, decimals) else display
    }

    /**
     * The isNull check keeps an explicit JSON null from reaching optString, so missing and null
     * fields both render as empty.
     */
    private fun str(o: JSONObject, k: String): String =
        if (o.isNull(k)) "" else o.optString(k, "")

    // -- Rendering: pure — plain data in, view model out ---------------

    private fun shownAll(ms: List<Money>) = ms.joinToString("   ") { it.shown }

    // One list entry; a non-blank copy makes the row copyable.
    data class Row(
        val title: String,
        val sub: String,
        val amount: String = "",
        val copy: String = "",
    )

    /**
     * label is a string resource id, resolved with tr only when build creates the card.
     */
    data class Section(
        val label: Int,
        val note: String,
        val rows: List<Row>,
    )

    // Resolved labels and the formatters the renderer needs:
    internal data class Words(
        val soFar: String,
        val unassigned: String,
        val appsShare: (Int) -> String = { "" },
        val truncated: (shown: Int, total: Int) -> String,
    )

    /**
     * Accounts of 12 characters or fewer stay whole. Longer ones keep the first and last four
     * characters around an ellipsis, so a 40-character account shows as 9 characters.
     */
    private fun shortOf(account: String) =
        if (account.length <= 12) account else account.take(4) + "\u2026" + account.takeLast(4)

    /**
     * Builds sections in a fixed order (balance, hub applications, founder reward, payouts,
     * history) and skips any that would be empty. timeOf is injected so that the output depends
     * only on the arguments; build passes a DateUtils formatter.
     */
    internal fun sectionsOf(t: Treasury, w: Words, timeOf: (Long) -> String): List<Section> {
        val out = mutableListOf<Section>()

        if (t.coins.isNotEmpty()) {
            out += Section(R.string.w163c_treasury_balance_section_label, "", t.coins.map {
                Row(it.total.shown, w.soFar)
            })
        }

        // Hub applications: the share leads the section note, and each
        // reward is itemised beneath the coin totals.
        t.apps?.let { a ->
            if (a.coins.isNotEmpty()) {
                // Empty pieces are dropped before joining, so the note is the share alone, the
                // truncation alone, both joined by a middle dot, or empty. Example: percent 25
                // with 50 of 120 entries shown gives the two formatted strings joined by " · ".
                val sub = listOfNotNull(
                    a.percent?.let(w.appsShare),
                    if (a.truncated) w.truncated(a.history.size, a.historyCount) else null,
                )
                    .filter { it.isNotBlank() }
                    .joinToString(" \u00B7 ")
                // Coin totals come first and the per-member rewards follow in the same card; each
                // reward row is copyable through its account.
                out += Section(R.string.treasury_apps_title, sub,
                    a.coins.map { Row(it.shown, w.soFar) } +
                        a.history.map { personRow(it.name, it.account,
                            listOf(shortOf(it.account),
                                if (it.at > 0) timeOf(it.at) else "",
                                it.appLabel).filter { s -> s.isNotBlank() }
                                .joinToString(" \u00B7 "),
                            it.share.shown) })
            }
        }

        // An empty founder list means no payouts, so the section is omitted just as it is for a
        // missing founder.
        t.founder?.takeIf { it.isNotEmpty() }?.let {
            out += Section(R.string.w163c_treasury_reward_section_label, "",
                listOf(Row(shownAll(it), w.soFar)))
        }

        // Nobody is hidden, including zeros; with no people the
        // unassigned pool is shown instead.
        t.people?.let { people ->
            if (t.coins.isNotEmpty()) {
                // Payouts appear only when there are coins. An empty people list is replaced by
                // one row whose amount joins every coin's unassigned pool.
                val rows = people.map {
                    personRow(it.name, it.account, w.soFar, shownAll(it.payouts))
                }.ifEmpty {
                    listOf(Row(w.unassigned, w.soFar, shownAll(t.coins.map { it.pool })))
                }
                out += Section(R.string.w163c_treasury_payouts_section_label, "", rows)
            }
        }

        // The note appears only when the hub marked the list truncated, for example 50 entries
        // shown out of a history_count of 120.
        if (t.history.isNotEmpty()) {
            out += Section(R.string.w163c_treasury_history_section_label,
                if (t.truncated) w.truncated(t.history.size, t.historyCount) else "",
                t.history.map { h ->
                    personRow(h.name, h.account,
                        listOf(shortOf(h.account), if (h.at > 0) timeOf(h.at) else "")
                            .filter { it.isNotBlank() }.joinToString(" \u00B7 "),
                        h.money.shown)
                })
        }

        return out
    }

    /**
     * The title falls back to the shortened account when the name is blank or repeats the account.
     * copy always carries the full account, so the row is copyable whenever the account is
     * non-blank.
     */
    private fun personRow(name: String, account: String, sub: String, amounts: String) =
        Row(if (name.isBlank() || name == account) shortOf(account) else name,
            sub, amounts, copy = account)

    internal fun build(host: CrossroadsActivity, t: Treasury): LinearLayout {
        val pad = host.dp(20)
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(this, pad, 0, pad, pad)
        }

        // The none note covers the case with no balance, no history and no application coins.
        // Sections are still built afterwards, so a founder reward can appear beneath it.
        if (t.history.isEmpty() && t.coins.isEmpty() && (t.apps?.coins ?: emptyList()).isEmpty()) {
            root.addView(host.noteView(tr(R.string.w163c_treasury_none_label)))
        }

        val w = Words(tr(R.string.w163c_treasury_so_far_label),
            tr(R.string.w163c_treasury_unassigned_label),
            { n -> tr(R.string.treasury_apps_share_format, n) },
            { s, tot -> tr(R.string.w163c_treasury_truncated_format, s, tot) })
        // Zero timestamps never reach this formatter because sectionsOf filters them out;
        // DateUtils reads ms as epoch milliseconds.
        for (sec in sectionsOf(t, w) { ms ->
            DateUtils.formatDateTime(host, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        }) {
            val card = host.pageCard(root, tr(sec.label))
            if (sec.note.isNotBlank()) card.addView(host.noteView(sec.note))
            sec.rows.forEach { row ->
                host.actionRow(card, row.title, row.sub, chevron = false, amount = row.amount,
                    onClick = row.copy.takeUnless { it.isBlank() }?.let {
                        { WikDialogs.copyText(host, "Wik account", it,
                            tr(R.string.roomsettings_wallets_copied_format, row.title)) }
                    })
            }
        }
        return root
    }

    /**
     * Volatile because open writes it on the calling thread while the coroutine clears it in its
     * finally block on an IO thread.
     */
    @Volatile
    private var mLoading = false

    fun open(host: CrossroadsActivity, origin: String, roomKey: String, roomName: String) {
        // A blank roomKey returns before the flag is set, and a second call while a load is
        // running is dropped.
        if (mLoading || roomKey.isBlank()) return // double-tap guard
        mLoading = true
        host.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val (t, err) = try {
                    parse(WikApi.call(host.applicationContext, origin, "GET",
                        "/rooms/${android.net.Uri.encode(roomKey)}/treasury")) to null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiError) {
                    Log.i(TAG, "treasury room=${roomKey.take(8)}: ${e.code} ${e.error}")
                    null to tr(R.string.w163c_treasury_failed_format, WikErrors.text(e.error))
                } catch (e: Exception) {
                    Log.w(TAG, "treasury room=${roomKey.take(8)}: $e")
                    null to HubOnly.unreachableText(e, origin)
                }
                withContext(Dispatchers.Main) {
                    // The activity may have gone away while the request ran, and the dialog needs
                    // a live window, so the result is dropped.
                    if (host.isFinishing || host.isDestroyed) return@withContext
                    // Exactly one of t and err is non-null after the try; the elvis return only
                    // keeps the toast argument non-null.
                    if (t == null) { host.toast(err ?: return@withContext); return@withContext }
                    Log.i(TAG, "treasury room=${roomKey.take(8)} coins=${t.coins.size} history=${t.history.size}/${t.historyCount} founder=${t.founder != null} people=${t.people?.size ?: "none"} apps=${t.apps?.let { "${it.coins.size}/${it.history.size}/${it.historyCount}" } ?: "none"}")
                    show(host, roomName, t)
                }
            } finally {
                mLoading = false
            }
        }
    }

    private fun show(host: CrossroadsActivity, roomName: String, t: Treasury) {
        WikDialogs.dress(AlertDialog.Builder(host)
            .setTitle(tr(R.string.w163c_treasury_title_format, roomName))
            .setView(ScrollView(host).apply { addView(build(host, t)) })
            .setNegativeButton(tr(R.string.common_close_button), null)
            .show())
    }

    /**
     * Converts dp to pixels with +0.5 rounding; for example, 20 dp at density 2.625 gives 52.5 +
     * 0.5 = 53 px.
     */
    private fun CrossroadsActivity.dp(v: Int) =
        (v * resources.displayMetrics.density + 0.5f).toInt()
}
