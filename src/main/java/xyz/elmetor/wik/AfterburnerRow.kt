/*
 * Runs the purchase flow for a paid boost row on a card: it draws the row, fetches a priced quote
 * from the room's server off the main thread, lets the user choose a listed pick or type a custom
 * amount, and on pay re-quotes and checks the choice against the fresh quote before calling the
 * host's buy. The held quote, the chosen pick, the busy flag and the visit epoch are shared by
 * every path, and each path reads them on the main thread after its fetch. A page is expected to
 * call newVisit first, then optionally visitQuote and adopt, then add. Later taps reach askQuote,
 * showAfterburner, askCustom, buyPick and pay, and each of those checks the visit captured when
 * the row was drawn.
 */
package xyz.elmetor.wik

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The Afterburner row of a house-ad card, one instance per card surface.
// It draws the row through HypeLine, asks the room's quote, shows the pick
// sheet and the custom amount prompt, and places the order.
//
// Replies are tagged with the `visit` they were asked for and dropped once
// the page has moved on; within a page a sequence number lets only the
// newest quote replace the held one.
internal class AfterburnerRow(
    private val host: CrossroadsActivity,
    private val surface: String,
    private val quotePath: (String) -> String,
    private val coin: () -> String,
    private val onCurrency: (String) -> Unit,
    private val ladder: () -> JSONObject?,
    private val redraw: () -> Unit,
    private val depositHold: (() -> HypeLine.DepositHold)?,
) {
    /**
     * The quote the row and the pick sheet read; it is written only by adopt and askQuote, and
     * newVisit, clear and drop set it to null.
     */
    private var mAbQuote: AbQuote? = null
    /**
     * The user's chosen pick; null means the row shows the quote's board pick and buyPick buys the
     * board pick.
     */
    private var mAbPick: AbPick? = null
    /**
     * True while an askQuote fetch is in flight; add passes it as busy, and both taps ignore input
     * while it is set.
     */
    private var mAbAsking = false

    // Sequence number of the held quote. Every ask takes one and only a
    // newer reply may replace the held quote: `visit` guards which page a
    // reply may reach, the sequence guards latest-wins order within a page.
    private var mAbQuoteSeq = 0
    /**
     * Never reset, so sequence numbers keep rising across visits while mAbQuoteSeq drops back to
     * 0, and the first reply on a new page always passes the seq > mAbQuoteSeq test.
     */
    private val mAbSeq = AtomicInteger(0)

    // Page epoch, bumped by newVisit and clear; replies asked for an older
    // visit are dropped.
    @Volatile var visit = 0
        private set

    /**
     * Starts at -1 so the first claim for visit 0 succeeds.
     */
    @Volatile private var mAbAskedVisit = -1
    /**
     * Counts fetches for the log only; newVisit resets it and clear does not.
     */
    private val mAbAsks = AtomicInteger(0)

    // Reset the flow state, open a new page epoch and restart the ask
    // counter. In-flight callbacks compare their captured visit and discard.
    fun newVisit() {
        mAbPick = null
        mAbQuote = null
        // Resetting to 0 lets any reply from the new visit be adopted, whatever sequence number it
        // carries.
        mAbQuoteSeq = 0
        visit++
        mAbAsks.set(0)
    }

    // Drop everything held and invalidate replies in flight.
    fun clear() {
        mAbPick = null
        mAbQuote = null
        mAbQuoteSeq = 0
        // Unlike newVisit, this keeps mAbAsks counting.
        visit++
    }

    // Drop the pick and the held quote while leaving any in-flight ask alive.
    fun drop() {
        mAbPick = null
        mAbQuote = null
    }

    // Once-per-page ask gate: claim this visit for asking, returning false
    // when it was already claimed.
    fun claimVisit(v: Int): Boolean {
        // For example, claimVisit(3) returns true once, and every later call with 3 returns false
        // until a different visit is claimed.
        if (mAbAskedVisit == v) return false
        mAbAskedVisit = v
        return true
    }

    // Page-open quote: take a sequence number, then fetch, returning
    // (seq, quote) for `adopt`.
    internal fun visitQuote(origin: String, key: String): Pair<Int, AbQuote?> {
        // The number is taken before the fetch, so order follows start time: if visitQuote takes 4
        // and a tap ask takes 5 and returns first, adopt(q, 4) is later rejected because 4 is not
        // greater than 5.
        val seq = mAbSeq.incrementAndGet()
        // fetchQuote calls the network on the calling thread, and only the quote is kept; the
        // error text is dropped.
        return seq to fetchQuote(origin, key, "visit").first
    }

    // Install a page-open reply: adopt only if its page is still live
    // (v == visit) and no newer reply has already been adopted.
    internal fun adopt(q: AbQuote?, seq: Int, v: Int) {
        // A null quote is never adopted, so a failed page-open fetch leaves any held quote in
        // place.
        if (q != null && v == visit && seq > mAbQuoteSeq) {
            mAbQuote = q
            mAbQuoteSeq = seq
        }
    }

    // Draw the Afterburner row into `card`; `currencies` are the coins the
    // row offers.
    fun add(origin: String, key: String, card: LinearLayout, currencies: List<String>, v2: Boolean) {
        // Captured so that taps on this drawing carry its visit; their callbacks drop out once the
        // page has moved on.
        val vi = visit
        // Captured at draw time: onPay tests this quote and price, not whatever mAbQuote holds
        // when the tap arrives.
        val q = mAbQuote
        // With nothing picked yet, the row shows the quote's board pick.
        val pk = mAbPick ?: q?.picks?.firstOrNull { it.intent == "board" }
        // The pick's price in the current coin, or null when it can't be shown.
        val pr = pk?.let { priceIn(it.sol) }
        // The board pick's duration rides the description, only when the
        // quote names at least a minute.
        val duration = q?.takeIf { pk == null || pk.intent == "board" }
            ?.durationMs?.takeIf { it >= MINUTE_MS }?.let(::durationText)
        // When no price is available, the pick's title stands in for the bare number.
        HypeLine.tier(
            host, card, origin, titleOf(pk), pr?.line ?: "", coin(), currencies,
            pr?.number ?: titleOf(pk),
            tr(R.string.afterburner_label),
            buttonOn = true,
            dimmed = mAbAsking || host.shopBusy(),
            onAmount = {
                if (!mAbAsking && !host.shopBusy()) {
                    // A held quote opens the sheet at once; only without one does a tap cost a
                    // network ask.
                    val cur = mAbQuote
                    if (cur != null) showAfterburner(vi, origin, key, cur)
                    else askQuote(vi, origin, key, why = "tap") { fresh -> showAfterburner(vi, origin, key, fresh) }
                }
            },
            // A quoted pick with no price in the current coin goes to
            // HypeLine's no-price tap; anything else re-quotes and buys.
            onButton = {
                if (!mAbAsking && !host.shopBusy()) {
                    // The last argument is true when the coin is sol or a ladder exists.
                    if (q != null && pr == null) {
                        HypeLine.tapNoPrice(
                            host, coin(), "ab",
                            coin().equals("sol", ignoreCase = true) || ladder() != null,
                        )
                    } else {
                        // With no quote held, pay still goes ahead, because buyPick re-quotes
                        // first.
                        buyPick(vi, origin, key, v2)
                    }
                }
            },
            onCurrency = onCurrency,
            sub = duration?.let { tr(R.string.afterburner_board_desc, it) },
        )
        Log.i(
            "WikShop",
            "afterburner row coin=${coin()} pick=${pk?.intent ?: "none"} priced=${pr != null} " +
                "quote=${q != null} visit=$visit",
        )
    }

    // ── Private machinery ──────────────────────────────────────────────

    class AbPick(val intent: String, val place: Int, val sol: Double)

    class AbQuote(
        val roomScore: Double,
        val picks: List<AbPick>,
        val min: Double,
        val max: Double,
        val durationMs: Long,   // 0 = unknown
    )

    /**
     * Shared by durationText and the one-minute floor in add.
     */
    private val MINUTE_MS = 60_000L

    // Longest custom amount the prompt accepts.
    private val AMOUNT_MAX_CHARS = 9

    // Compact duration: whole hours when the minutes divide evenly,
    // minutes otherwise.
    private fun durationText(ms: Long): String {
        // The locale comes from the description string, so the unit words match the language of
        // the text they are placed into.
        val fmt = MeasureFormat.getInstance(
            WikStrings.textLocale(R.string.afterburner_board_desc),
            MeasureFormat.FormatWidth.WIDE,
        )
        // Integer division drops leftover seconds: 7_200_000 ms is 120 minutes and prints as 2
        // hours, while 5_400_000 ms is 90 minutes and stays in minutes.
        val mins = ms / MINUTE_MS
        return if (mins % 60 == 0L) fmt.format(Measure(mins / 60, MeasureUnit.HOUR))
        else fmt.format(Measure(mins, MeasureUnit.MINUTE))
    }

    // Parse the room's quote. Null when the response lacks `places`,
    // `room_score` or `on_board`, or when any pick has no positive price.
    // `roomKey` is our room: its own place is never offered, and once it
    // holds a place only places ahead of it are.
    private fun quoteOf(q: JSONObject, roomKey: String): AbQuote? {
        // The `places` array lists ranked places, each with a room and a place number.
        val mine = q.optJSONArray("places") ?: return null
        if (!q.has("room_score") || !q.has("on_board")) return null
        val mineList = (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }
        // 0 when our room is not listed or its entry has no place.
        val ourPlace = mineList.firstOrNull { it.optString("room", "") == roomKey }?.optInt("place", 0) ?: 0
        val picks = ArrayList<AbPick>()
        // The lead is offered unless we already hold first place or it is
        // marked unavailable.
        q.optJSONObject("lead")?.let { lead ->
            if (ourPlace != 1 && lead.optBoolean("available", true)) {
                // A missing lead price reads as 0.0, which the positivity check below turns into a
                // rejected quote.
                AbPick("lead", 1, lead.optDouble("price", 0.0)).let(picks::add)
            }
        }
        // Own place ⇒ only places strictly ahead of ours; no place ⇒ every
        // available place from second on.
        for (i in 0 until mine.length()) {
            val place = mine.optJSONObject(i) ?: continue
            val p = place.optInt("place", 0)
            // Place 1 belongs to the lead pick, so the list starts at 2.
            if (p < 2 || place.optString("room", "") == roomKey) continue
            // Example with ourPlace 3: place 2 is offered, and places 3 and 4 are skipped because
            // 3 lies in 1..p; with ourPlace 0 the range 1..p never holds 0, so nothing is skipped
            // here.
            if (ourPlace in 1..p) continue
            if (place.optBoolean("available", true)) AbPick("place", p, place.optDouble("price", 0.0)).let(picks::add)
        }
        // The board pick always comes last.
        AbPick("board", 0, q.optDouble("on_board", Double.NaN)).let(picks::add)
        // Every pick must carry a readable, positive price, or the whole
        // quote is rejected.
        for (pk in picks) {
            if (pk.sol.isNaN() || pk.sol <= 0) return null
        }
        // NaN becomes 0.0, and showAfterburner then uses the plain label as its title.
        val roomScore = q.optDouble("room_score", 0.0).let { if (it.isNaN()) 0.0 else it }
        // Missing bounds default to 0.02 and 5.0; these drive the custom range text and checks.
        val min = q.optDouble("min", 0.02)
        val max = q.optDouble("max", 5.0)
        // An explicit null duration reads as unknown (0).
        val durationMs = if (q.isNull("duration_ms")) 0L else q.optLong("duration_ms", 0L).coerceAtLeast(0L)
        return AbQuote(roomScore, picks, min, max, durationMs)
    }

    // Ask for a fresh quote off the main thread while the row shows busy.
    // The reply is dropped if the page moved on; otherwise it is adopted
    // when newest and handed to `then`, or its error is toasted.
    private fun askQuote(
        v: Int, origin: String, key: String, picked: Boolean = false,
        why: String,
        then: (AbQuote) -> Unit,
    ) {
        // Set before launching so the redraw shows the row busy straight away.
        mAbAsking = true
        redraw()
        val seq = mAbSeq.incrementAndGet()
        // The work runs in the activity's lifecycle scope, so it is cancelled with the activity,
        // and fetchQuote rethrows the cancellation instead of turning it into an error text.
        host.lifecycleScope.launch(Dispatchers.IO) {
            val (q, err) = fetchQuote(origin, key, why)
            withContext(Dispatchers.Main) {
                // Cleared before any early return, so a dropped reply never leaves the flag set.
                mAbAsking = false
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (visit != v) {
                    // The page moved: drop silently, unless the user
                    // actively picked something.
                    if (picked) host.toast(tr(R.string.afterburner_page_moved_toast))
                    return@withContext
                }
                // Latest-wins within the page: an older reply must not roll
                // the held quote back.
                if (q != null && seq > mAbQuoteSeq) {
                    mAbQuote = q
                    mAbQuoteSeq = seq
                }
                redraw()
                // `then` receives the fresh quote even when a newer sequence kept it from being
                // adopted.
                if (q == null) host.toast(err) else then(q)
            }
        }
    }

    /**
     * Returns the parsed quote and an empty error, or a null quote and a user-facing error text;
     * it never throws except on cancellation.
     */
    private fun fetchQuote(origin: String, key: String, why: String): Pair<AbQuote?, String> {
        val t0 = SystemClock.elapsedRealtime()
        var q: AbQuote? = null
        val err = try {
            q = quoteOf(WikApi.call(host.applicationContext, origin, "GET", quotePath(key)), key)
            // A response that parses but fails quoteOf's checks becomes the bad_quote text.
            if (q == null) WikErrors.text("bad_quote") else ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            WikErrors.text(e.error)
        } catch (e: Exception) {
            // Any other failure is reported as the server's host being unreachable.
            tr(R.string.roompage_could_not_reach_format, RoomRegistry.hostOf(origin))
        }
        // Only a key prefix is logged. picks=-1 marks an unusable quote.
        val quoteMs = SystemClock.elapsedRealtime() - t0
        val room = key.take(8)
        // The visit read when the fetch finishes, which may differ from the visit that asked.
        val visit = this.visit
        val asks = mAbAsks.incrementAndGet()
        Log.i(
            "WikShop",
            "afterburner quote room=$room why=$why visit=$visit asks=$asks ms=$quoteMs " +
                "picks=${q?.picks?.size ?: -1}",
        )
        return q to err
    }

    // Render one amount through PriceText.shownNow, falling back to the
    // plain decimal when that yields nothing.
    private fun shownSol(v: Double): String {
        // For example, 0.0085 formats to "0.009" before PriceText sees it.
        val raw = fmtSol(v)
        // A string that cannot parse as a BigDecimal, or a null from shownNow, keeps the plain
        // decimal.
        return raw.toBigDecimalOrNull()?.let { PriceText.shownNow(it) } ?: raw
    }

    // Fixed-notation decimal for a sol amount, trailing zeros trimmed
    // (0.008000 → "0.008", 2.0 → "2", 0.1 → "0.1").
    private fun fmtSol(v: Double): String =
        "%.3f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')

    /**
     * The amount inside the localized sol label, used for pick names, titles and the rounding
     * toast.
     */
    private fun solText(v: Double): String =
        tr(R.string.afterburner_sol_format, shownSol(v))

    // A price in the current coin: a display line and the bare number.
    private class AbPrice(val line: String, val number: String)

    /**
     * Sol prices need no conversion; any other coin goes through the ladder, and a null from
     * HypeLine.solIn means no price can be shown.
     */
    private fun priceIn(sol: Double): AbPrice? {
        val c = coin()
        if (c.equals("sol", ignoreCase = true))
            return AbPrice(line = solText(sol), number = shownSol(sol))
        val lad = ladder()
        val q = HypeLine.solIn(lad, sol, c) ?: return null
        return AbPrice(line = q.text(), number = PriceText.shownNow(q.base, q.decimals))
    }

    /**
     * A null pick is titled as the board pick, matching what buyPick buys when nothing is picked.
     */
    private fun titleOf(pk: AbPick?): String = when {
        pk == null -> tr(R.string.afterburner_board_label)
        pk.intent == "custom" -> tr(R.string.afterburner_custom_label)
        else -> pickName(pk)
    }

    /**
     * A custom pick is named by its amount, so a chosen custom amount shows as its sol value.
     */
    private fun pickName(pk: AbPick): String = when (pk.intent) {
        "lead" -> tr(R.string.afterburner_lead_label)
        "place" -> tr(R.string.afterburner_place_format, pk.place)
        "board" -> tr(R.string.afterburner_board_label)
        "custom" -> solText(pk.sol)
        else -> throw IllegalArgumentException("afterburner intent ${pk.intent}")
    }

    private fun showAfterburner(v: Int, origin: String, key: String, q: AbQuote) {
        if (host.isFinishing || host.isDestroyed) return
        // The picks keep the quote's order and the custom row is appended last, so index
        // picks.size in the sheet callback means custom.
        val lines = q.picks.map { pk ->
            val price = priceIn(pk.sol)?.line ?: tr(R.string.hype_no_price_right_now_label)
            "${pickName(pk)}   —   $price"
        } + listOf("${tr(R.string.afterburner_custom_label)}   —   ${rangeText(q)}")
        // The title names the room's current score when it has one.
        val title = if (q.roomScore > 0) {
            tr(R.string.afterburner_title_format, solText(q.roomScore))
        } else {
            tr(R.string.afterburner_label)
        }
        // A choice made after the page moved is ignored.
        WikDialogs.choose(host, title, lines) { which ->
            if (visit != v) return@choose
            if (which == q.picks.size) askCustom(v, key, q)
            else {
                // Every index below picks.size maps to a pick, since lines has exactly one extra
                // row.
                mAbPick = q.picks.getOrNull(which)
                    ?: throw IllegalArgumentException("afterburner pick $which of ${lines.size}")
                redraw()
            }
        }
        Log.i(
            "WikShop",
            "afterburner sheet room=${key.take(8)} picks=${q.picks.size} surface=$surface " +
                "origin=${RoomRegistry.hostOf(origin)}",
        )
    }

    private fun rangeText(q: AbQuote) =
        tr(R.string.afterburner_range_format, fmtSol(q.min), fmtSol(q.max))

    /**
     * Prompts for a custom amount and installs it as the pick when it fits the quote's range.
     */
    private fun askCustom(v: Int, key: String, q: AbQuote) {
        WikDialogs.askText(
            host, tr(R.string.afterburner_custom_label), rangeText(q), "",
            AMOUNT_MAX_CHARS, tr(R.string.common_confirm_button),
            // Decimal keypad.
            InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL,
        ) { raw ->
            // Comma or dot as the decimal separator; round up to three
            // places so the order never buys less than was typed.
            val typed = raw.replace(',', '.').toDoubleOrNull()
            // Rounds up to thousandths: 0.0123 becomes 13/1000, so 0.013. The 1e-6 offset stops a
            // product like 12.0000000001 from rounding up to 13.
            val sol = if (typed != null && !typed.isNaN()) kotlin.math.ceil(typed * 1000 - 1e-6) / 1000 else null
            // The bounds allow 1e-9 slack; the out-of-range toast shows even when the page has
            // moved.
            if (sol != null && !(sol < q.min - 1e-9) && !(sol > q.max + 1e-9)) {
                if (visit == v) {
                    // A toast appears only when rounding changed the amount.
                    if (typed != null && kotlin.math.abs(sol - typed) > 1e-9)
                        host.toast(tr(R.string.afterburner_rounded_format, solText(sol)))
                    Log.i("WikShop", "afterburner pick room=${key.take(8)} intent=custom sol=$sol")
                    // Custom picks carry place 0, so pay leaves the place field out of the order.
                    mAbPick = AbPick("custom", 0, sol)
                    redraw()
                }
            } else {
                host.toast(rangeText(q))
            }
        }
    }

    // The Afterburner button: re-quote, match the selected pick against the
    // fresh quote, then pay it. Without a pick the board pick is bought.
    private fun buyPick(v: Int, origin: String, key: String, v2: Boolean) {
        // With nothing picked, the board placeholder's 0.0 is never used, because the board branch
        // takes the fresh board pick.
        val pk = mAbPick ?: AbPick("board", 0, 0.0)
        // With picked = true, a reply that arrives after the page moved toasts instead of failing
        // silently.
        askQuote(v, origin, key, picked = true, why = "buy") { fresh ->
            // Custom amounts must still fit the fresh range; the board pick
            // takes the fresh board price; lead and place picks must match
            // place and price to within half a thousandth.
            val still = when (pk.intent) {
                "custom" -> pk.takeIf { it.sol >= fresh.min - 1e-9 && it.sol <= fresh.max + 1e-9 }
                "board" -> fresh.picks.find { it.intent == "board" }
                "lead", "place" -> fresh.picks.firstOrNull {
                    // Example: a place-2 pick held at 0.150 matches a fresh place-2 price of
                    // 0.1504, but not one of 0.151.
                    it.intent == pk.intent && it.place == pk.place &&
                        kotlin.math.abs(it.sol - pk.sol) <= 0.0005
                }
                else -> throw IllegalArgumentException("afterburner intent ${pk.intent}")
            }
            // The matched pick is installed so the row redraws with the fresh value.
            if (still != null && priceIn(still.sol) == null) {
                // No price in the current coin: hold the pick and redraw
                // instead of paying.
                mAbPick = still
                redraw()
            } else if (still != null) {
                // The matched fresh pick is paid, so the amount sent is the fresh price rather
                // than the held one.
                pay(v, origin, key, still.intent, still.place, still.sol, v2)
            } else if (pk.intent == "custom") {
                // Their exact number fell outside the fresh range:
                // tell them the range.
                host.toast(rangeText(fresh))
            } else {
                // The pick moved or vanished: drop it, show the fresh
                // ladder, and say so.
                mAbPick = null
                redraw()
                host.toast(tr(R.string.error_price_moved))
                // The fresh sheet lets the user choose again from current prices.
                showAfterburner(v, origin, key, fresh)
            }
        }
    }

    // Place the order for the matched pick, unless the page moved on.
    private fun pay(v: Int, origin: String, key: String, intent: String, place: Int, sol: Double, v2: Boolean) {
        // Checked again here because the activity or page may have changed since the quote
        // callback ran.
        if (host.isFinishing || host.isDestroyed) return
        if (visit != v) {
            host.toast(tr(R.string.afterburner_page_moved_toast))
            return
        }
        val c = coin()
        Log.i(
            "WikShop",
            "afterburner order room=${key.take(8)} intent=$intent place=$place sol=$sol coin=$c",
        )
        // With a deposit hold, HypeLine.depositIn supplies the deposit value passed to buy;
        // without one, an empty string is passed.
        val dep = if (depositHold != null) {
            HypeLine.depositIn(host, depositHold.invoke(), c, surface)
        } else {
            Log.i("WikHype", "pay step surface=$surface coin=$c toggle=none drawn=false sent=none")
            ""
        }
        // The order carries the amount as a three-decimal string.
        val orderSol = String.format(Locale.ROOT, "%.3f", sol)
        // Place is added only when it is positive, so board and custom orders carry no place.
        val data = JSONObject()
            .put("sol", orderSol)
            .put("intent", intent)
            .apply { if (place > 0) put("place", place) }
        // The order is sent in the coin read at pay time, together with any deposit value and the
        // v2 flag from the drawing.
        host.buy("afterburner", key, origin, c, v2, dep, data = data)
    }
}
