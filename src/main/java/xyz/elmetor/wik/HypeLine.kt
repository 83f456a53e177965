/*
 * Builds the hype and patron purchase rows of a card and decides whether a payment should also be
 * routed into a SEECAT deposit, and to which target. Shop JSON is parsed into currencies, steps,
 * prices and deposit targets, and the targets are filtered against the swap allow-list. tier draws
 * a row tagged with TIER_ROW. depositRow must run afterwards, because it searches the card for
 * that tag, and it returns a DepositHold that depositIn reads at pay time to decide what is sent.
 * State shared across cards is held in volatile fields that are replaced whole: the last picked
 * target, the per-coin conversion flags and one-time log guards.
 */
package xyz.elmetor.wik

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object HypeLine {
    const val DEPOSIT_TARGETS = "deposit_targets"
    /**
     * TX_COIN, TX_MINT and TX_KIND are the refusal codes returned by depositTxRefusal.
     * DEPOSIT_TARGETS is the JSON key that targetsOf reads.
     */
    const val TX_COIN = "tx_coin"

    const val TX_MINT = "tx_mint"
    const val TX_KIND = "tx_kind"
    /**
     * The surface labels are only written into log lines by depositIn and depositRow.
     */
    const val SURFACE_ROOM = "room"
    const val SURFACE_HASHTAG = "hashtag"
    const val SURFACE_CREATE = "create"
    const val SURFACE_AFTERBURNER = "afterburner"
    /**
     * A deposit destination. from lists the coins this leg accepts; when it is null or empty,
     * targetsForCoin rejects every target except SEECAT.
     */
    data class DepositTarget(
        val symbol: String,
        val mint: String,
        val generates: String?,
        val from: List<String>? = null,
    )
    val MODES: List<String> = listOf("lasting", "decaying")
    /**
     * Moves "decaying" to the front while keeping the rest in MODES order, giving ["decaying",
     * "lasting"].
     */
    val ROOM_ORDER: List<String> = listOf("decaying") + MODES.filter { it != "decaying" }
    /**
     * Caps how many distinct button-size lines tierSizeNote logs per process.
     */
    private const val TIER_SIZE_LINES = 8
    private const val TIER_ROW = "hype_tier_row"
    /**
     * Once rateSaid holds more than this many keys it is emptied, so rate logs may repeat rather
     * than grow without bound.
     */
    private const val RATE_SAID_MAX = 64

    /**
     * Stores the offered targets and preselects one. The process-wide chosenTarget wins if it is
     * offered, then SEECAT, then the first target. A pick made on one card therefore carries over
     * to later cards.
     */
    internal fun seedPick(hold: DepositHold, targets: List<DepositTarget>) {
        hold.targets = targets
        hold.pick = targetPickOf(chosenTarget, targets)
    }

    /**
     * Matches the picked value ignoring case and stores the offered spelling. A value that is not
     * offered changes nothing. This also updates chosenTarget for future cards.
     */
    internal fun pickOn(hold: DepositHold, v: String) {
        val t = hold.targets.firstOrNull { it.symbol.equals(v, true) } ?: return
        hold.pick = t.symbol
        chosenTarget = t.symbol
    }

    /**
     * With a null hold the target list is empty, so depositTargetSends returns base unchanged.
     */
    internal fun holdSends(hold: DepositHold?, base: String): String {
        val targets = hold?.targets ?: emptyList()
        val pick = hold?.pick ?: ""
        return depositTargetSends(
            base,
            targetPickOf(pick, targets),
            targets,
        )
    }

    /**
     * Trims every field. Returns null when symbol or mint is blank. A blank generates becomes
     * null, and blank from entries are dropped; a from list that ends up empty stays an empty list
     * and does not become null.
     */
    fun targetOf(
        symbol: String?,
        mint: String?,
        generates: String?,
        from: List<String>? = null,
    ): DepositTarget? {
        val s = symbol?.trim().orEmpty()
        val m = mint?.trim().orEmpty()
        if (s.isEmpty() || m.isEmpty()) return null
        val g = generates?.trim()?.takeIf { it.isNotEmpty() }
        val f = from?.map { it.trim() }?.filter { it.isNotEmpty() }
        return DepositTarget(s, m, g, f)
    }

    /**
     * The last target picked on any card. seedPick reads it and pickOn writes it.
     */
    @Volatile private var chosenTarget: String = ""

    /**
     * Ensures depositOn logs the stored preference only once per process.
     */
    @Volatile private var prefSaid = false
    /**
     * Maps mint to canonical symbol. If two entries share a mint, associate keeps the later one.
     */
    val DEPOSIT_ALLOW: Map<String, String> =
        WikConstants.SWAP_TARGETS.associate { it.mint to it.symbol }

    /**
     * Keeps a target only if its mint is allowed and its symbol matches the allowed symbol
     * ignoring case, and rewrites the symbol to the allowed spelling. Duplicates by symbol keep
     * the first. For example, served [abc@x, seecat@y] with allow {x: ABC, y: SEECAT} gives
     * [SEECAT, ABC].
     */
    fun targetsAllowedOf(
        served: List<DepositTarget>,
        allow: Map<String, String> = DEPOSIT_ALLOW,
    ): List<DepositTarget> {
        val kept = ArrayList<DepositTarget>()
        for (t in served) {
            val canon = allow[t.mint] ?: continue
            if (!canon.equals(t.symbol, ignoreCase = true)) continue
            if (kept.any { it.symbol.equals(canon, ignoreCase = true) }) continue
            kept.add(DepositTarget(canon, t.mint, t.generates, t.from))
        }
        // partition keeps the original order inside each half, so only SEECAT moves to the front.
        val (first, second) = kept.partition { it.symbol.equals("SEECAT", ignoreCase = true) }
        return first + second
    }

    /**
     * SEECAT passes for any paying coin. Any other target needs a matching entry in the constant
     * table, and both that entry's from list and the served leg's from list must contain the coin,
     * compared trimmed and ignoring case.
     */
    fun targetsForCoin(
        offered: List<DepositTarget>,
        coin: String,
    ): List<DepositTarget> =
        offered.filter { t ->
            val e = WikConstants.swapTargetOf(t.mint)
            if (e == null || !e.symbol.equals(t.symbol, ignoreCase = true)) return@filter false
            if (e.symbol == "SEECAT") return@filter true
            val from = e.from
            if (from.isEmpty()) return@filter false
            if (from.none { it.equals(coin.trim(), ignoreCase = true) }) return@filter false
            val legFrom = t.from ?: return@filter false
            if (legFrom.isEmpty()) return@filter false
            legFrom.any { it.equals(coin.trim(), ignoreCase = true) }
        }

    /**
     * True when a non-blank deposit coin differs from the paying coin. For example, ("SEECAT",
     * "sol") is true, while ("seecat ", "SEECAT") is false.
     */
    fun depositSwaps(depositIn: String, coin: String): Boolean =
        depositIn.isNotBlank() && !depositIn.trim().equals(coin.trim(), ignoreCase = true)

    /**
     * Checks a built transaction in a fixed order: kind, then input coin, then output mint.
     * Returns null only when all three agree.
     */
    fun depositTxRefusal(
        kind: String,
        chosen: String,
        target: String,
        mint: String,
        skrIn: Boolean,
    ): String? {
        val entry = WikConstants.swapTargetBySymbol(target)
        // Whether the swap is expected to take SKR in; null when the chosen coin cannot pay this target.
        val expectSkrIn: Boolean? = when {
            // Paying in sol always expects no SKR input, whatever the target. SKR input is
            // expected only for the one target whose table mint matches the literal; any other
            // coin yields null, which means refusal.
            chosen.equals("sol", true) -> false
            chosen.equals("SKR", true) &&
                entry?.mint == "Eyvmi7QVpSXWbB7WLqf5ksfbRugaiFudubeLtpEDsnkh" -> true
            else -> null
        }
        // The kind check comes first, so a non-swap reports TX_KIND even when the coin also
        // mismatches.
        if (kind != "swap") return TX_KIND
        if (expectSkrIn == null || expectSkrIn != skrIn) return TX_COIN
        // An unknown target has a null entry and falls through to TX_MINT.
        if (entry != null && mint == entry.mint) return null
        return TX_MINT
    }

    /**
     * Reads deposit_targets, turns explicit JSON nulls into Kotlin null so they are not read as
     * text, and drops non-string from entries. The result is then filtered through the allow-list.
     */
    fun targetsOf(h: JSONObject?): List<DepositTarget> {
        val arr = h?.optJSONArray(DEPOSIT_TARGETS) ?: return emptyList()
        val served = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { o ->
                targetOf(
                    if (o.isNull("symbol")) null else o.optString("symbol", ""),
                    if (o.isNull("mint")) null else o.optString("mint", ""),
                    if (o.isNull("generates")) null else o.optString("generates", ""),
                    o.optJSONArray("from")?.let { a ->
                        (0 until a.length()).mapNotNull { a.opt(it) as? String }
                    },
                )
            }
        val allowed = targetsAllowedOf(served)
        // Logs only when the allow-list dropped at least one served target.
        if (served.size != allowed.size) Log.i(
            "WikHype",
            "deposit targets served=${served.size} allowed=${allowed.size}",
        )
        return allowed
    }

    /**
     * Precedence is chosen symbol, then SEECAT, then the first offered target, else an empty
     * string. The offered spelling is returned, so chosen "abc" with [SEECAT, ABC] gives "ABC".
     */
    fun targetPickOf(chosen: String, offered: List<DepositTarget>): String = when {
        offered.any { it.symbol.equals(chosen, true) } ->
            offered.first { it.symbol.equals(chosen, true) }.symbol
        offered.any { it.symbol.equals("SEECAT", true) } ->
            offered.first { it.symbol.equals("SEECAT", true) }.symbol
        offered.isNotEmpty() -> offered.first().symbol
        else -> ""
    }

    /**
     * An empty base means no deposit, so the result is an empty string. With no targets, base
     * passes through as the plain SEECAT deposit. Otherwise the target is returned only if it is
     * offered; an empty result here is logged by depositIn as refused=target_not_offered.
     */
    fun depositTargetSends(base: String, target: String, offered: List<DepositTarget>): String {
        if (base.isEmpty()) return ""
        if (offered.isEmpty()) return base
        return offered
            .firstOrNull { it.symbol.equals(target, true) }
            ?.symbol
            ?: ""
    }

    /**
     * The first row flagged true wins. Otherwise top is used if it names a row, else the first
     * row, else an empty string.
     */
    fun servedDefaultOf(rows: List<Pair<String, Boolean>>, top: String): String {
        rows.firstOrNull { it.second }?.let { return it.first }
        val top1 = if (top.isNotEmpty() && rows.any { it.first == top }) top else null
        return top1 ?: rows.firstOrNull()?.first ?: ""
    }

    /**
     * Drops blank entries but keeps the original case. Never returns an empty list; it falls back
     * to ["sol"].
     */
    fun currenciesOf(h: JSONObject): List<String> {
        val arr = h.optJSONArray("currencies")
        val raw = if (arr != null) {
            (0 until arr.length()).map { arr.optString(it, "") }
        } else {
            emptyList()
        }
        val cleaned = raw.filter { it.isNotBlank() }
        return cleaned.ifEmpty { listOf("sol") }
    }

    /**
     * A step must match mode exactly and have available set to true; a missing available flag
     * counts as unavailable.
     */
    fun stepsOf(h: JSONObject, mode: String): List<JSONObject> {
        val items = h.optJSONArray("items") ?: return emptyList()
        return (0 until items.length())
            .mapNotNull { items.optJSONObject(it) }
            .filter { it.optString("mode", "") == mode && it.optBoolean("available", false) }
    }

    /**
     * When prices_v2 is present it always decides the price, even if it lacks the currency, in
     * which case the result is an empty string. Otherwise sol uses the flat "sol" field, and other
     * coins use the approximate prices map. For example, prices {"skr": "12"} gives "≈ 12 SKR".
     */
    fun priceOf(item: JSONObject, currency: String): String {
        val pv2 = item.optJSONObject("prices_v2")
        if (pv2 != null) {
            return WikApi.shopPriceOf(symbolIn(pv2, currency))?.text().orEmpty()
        }
        if (currency == "sol") {
            val sol = item.optString("sol", "")
            return if (sol.isBlank()) "" else "$sol SOL"
        }
        val prices = item.optJSONObject("prices")
        val n = if (prices != null && !prices.isNull(currency)) prices.optString(currency, "")
        else ""
        return if (n.isBlank()) "" else "\u2248 $n ${currency.uppercase(Locale.ROOT)}"
    }
    /**
     * Converts a SOL amount into the given coin using the rate of one decaying step. Returns null
     * for sol itself, for NaN or non-positive amounts, and when no step has live, positive prices
     * in both coins.
     */
    fun solIn(h: JSONObject?, sol: Double, currency: String): WikApi.ShopPrice? {
        if (h == null || sol.isNaN() || sol <= 0 || currency.equals("sol", true)) {
            return null
        }
        val items = h.optJSONArray("items") ?: return null
        var ref: WikApi.ShopPrice? = null
        var chosen: WikApi.ShopPrice? = null
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optString("mode", "") != "decaying") continue
            val pv2 = item.optJSONObject("prices_v2") ?: continue
            val s = WikApi.shopPriceOf(symbolIn(pv2, "sol")) ?: continue
            val c = WikApi.shopPriceOf(symbolIn(pv2, currency)) ?: continue
            if (!c.live || s.base.signum() <= 0 || c.base.signum() <= 0) continue
            // Keeps the step with the largest sol base price. Its ratio carries the smallest
            // relative rounding error, and its coin price is used as the numerator.
            if (ref == null || s.base > ref.base) {
                ref = s
                chosen = c
            }
        }
        // Called before the null check, so the rate log is written even when no usable step was
        // found.
        noteRate(h, currency, items, ref)
        if (ref == null) return null
        // Shifts the SOL amount into base units at ref.decimals and rounds half-up. For example,
        // 0.0015 at 9 decimals gives 1500000.
        val lamports = BigDecimal.valueOf(sol).movePointRight(ref.decimals)
            .setScale(0, RoundingMode.HALF_UP)
            .toBigInteger()
        if (lamports.signum() <= 0) return null
        // Worked example: 1500000 base units, coin base 3 and ref base 1000000 give (4500000 +
        // 999999) / 1000000 = 5 after integer division.
        val c = chosen ?: return null
        // Rounds up, so the coin amount never falls short of the sol amount.
        val amount = lamports.multiply(c.base).add(ref.base).subtract(BigInteger.ONE)
            .divide(ref.base)
        // The amount is expressed in the coin's own decimals and is marked live.
        return WikApi.ShopPrice(c.symbol, amount, c.decimals, true)
    }

    /**
     * Holds keys of shop objects and currencies already logged. It is synchronized because
     * noteRate can run from any caller of solIn.
     */
    private val rateSaid: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Logs every decaying step's coin-to-sol price ratio, the spread between the largest and
     * smallest ratio, and whether that spread fits within rounding. It writes once per shop JSON
     * object identity and currency.
     */
    private fun noteRate(
        h: JSONObject,
        currency: String,
        items: JSONArray,
        used: WikApi.ShopPrice?,
    ) {
        if (rateSaid.size > RATE_SAID_MAX) rateSaid.clear()
        // Keyed by object identity, so a re-fetched shop object logs again while repeated calls on
        // the same object do not.
        val key = "${System.identityHashCode(h)}:${currency.uppercase(Locale.ROOT)}"
        if (!rateSaid.add(key)) return
        val ratios = ArrayList<Double>()
        var minBase: BigInteger? = null
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optString("mode", "") != "decaying") continue
            val pv2 = item.optJSONObject("prices_v2") ?: continue
            val s = WikApi.shopPriceOf(symbolIn(pv2, "sol")) ?: continue
            val c = WikApi.shopPriceOf(symbolIn(pv2, currency)) ?: continue
            if (!c.live || s.base.signum() <= 0 || c.base.signum() <= 0) continue
            ratios.add(
                BigDecimal(c.base).divide(BigDecimal(s.base), MathContext(12)).toDouble(),
            )
            if (minBase == null || s.base < minBase) minBase = s.base
        }
        val spread = if (ratios.isEmpty()) 0.0 else ratios.max() - ratios.min()
        // Largest spread that rounding of the smallest sol price can explain.
        val bound = minBase?.let { 1.0 / it.toDouble() } ?: 0.0
        // For example, a smallest sol base of 1000 gives a bound of 0.001. The 1.000001 factor
        // absorbs floating-point error when the spread equals the bound.
        val verdict = if (spread <= bound * 1.000001) "within_rounding" else "BEYOND_ROUNDING"
        Log.i(
            "WikShop",
            "afterburner rate coin=$currency steps=${ratios.size} used=${used?.base ?: "none"}" +
                " ratios=${ratios.map { "%.6g".format(Locale.ROOT, it) }}" +
                " spread=${"%.3g".format(Locale.ROOT, spread)} bound=${"%.3g".format(Locale.ROOT, bound)} $verdict",
        )
    }
    /**
     * Finds a currency key ignoring case. If keys differ only by case, the first in iteration
     * order wins.
     */
    private fun symbolIn(pv2: JSONObject, symbol: String): JSONObject? {
        val key = pv2.keys().asSequence().firstOrNull { it.equals(symbol, true) } ?: return null
        return pv2.optJSONObject(key)
    }
    /**
     * Both maps are keyed by upper-cased symbol and replaced whole by noteClasses, so readers
     * always see one complete snapshot.
     */
    @Volatile private var converting: Map<String, Boolean> = emptyMap()
    @Volatile private var convertingSpl: Map<String, Boolean> = emptyMap()

    /**
     * The served default is used only when it exactly matches an entry of currenciesOf
     * (case-sensitive); otherwise "sol" is used.
     */
    fun defaultOf(h: JSONObject): String {
        val d = if (h.isNull("default")) "" else h.optString("default", "")
        return if (d.isBlank() || !currenciesOf(h).contains(d)) "sol" else d
    }
    /**
     * Never shows the deposit toggle when the wallet is a deeplink; otherwise the decision is
     * delegated to depositShownOf with the live flag and conversion state.
     */
    fun depositShown(
        host: CrossroadsActivity,
        currency: String,
        currencies: List<String>,
    ): Boolean = !host.walletIsDeeplink() &&
        depositShownOf(
            WikFeatures.isOn("seecat_deposit"),
            currency,
            currencies,
            converts(currency),
        )
    /**
     * All four conditions must hold: the flag is on, the paying coin is not SEECAT, SEECAT is
     * among the currencies, and the coin converts.
     */
    fun depositShownOf(
        flagOn: Boolean,
        currency: String,
        currencies: List<String>,
        converts: Boolean,
    ): Boolean = flagOn &&
        !currency.equals("SEECAT", true) &&
        currencies.any { it.equals("SEECAT", true) } &&
        converts
    /**
     * Returns "SEECAT" only when the toggle was drawn for this same coin and is still shown and
     * checked. A toggle drawn for one coin thus sends nothing after the currency changes.
     */
    fun depositSends(
        drawnCoin: String,
        coin: String,
        shown: Boolean,
        checked: Boolean,
    ): String = if (drawnCoin.isNotBlank() &&
        drawnCoin.equals(coin, ignoreCase = true) &&
        shown &&
        checked
    ) {
        "SEECAT"
    } else {
        ""
    }

    /**
     * Updates copies of both maps and then swaps them in. Tokens absent from the array keep their
     * previous entries. A token with a null or missing converts_to_seecat loses its entry and
     * falls back to the default in convertsOf.
     */
    fun noteClasses(tokens: JSONArray) {
        val conv = HashMap(converting)
        val spl = HashMap(convertingSpl)
        for (i in 0 until tokens.length()) {
            val t = tokens.optJSONObject(i) ?: continue
            val key = t.optString("symbol", "").trim().uppercase(Locale.ROOT)
            if (key.isEmpty()) continue
            // Only a real boolean true sets the spl flag; a string or any other value removes it.
            if (t.opt("converts_to_seecat_spl") == true) spl[key] = true else spl.remove(key)
            if (t.has("converts_to_seecat") && !t.isNull("converts_to_seecat")) {
                conv[key] = t.optBoolean("converts_to_seecat", false)
            } else {
                conv.remove(key)
            }
        }
        converting = conv
        convertingSpl = spl
        Log.i("WikCoin", "coin converts_to_seecat $conv spl $spl")
    }

    /**
     * Normalizes the coin to its trimmed upper-case key before looking up both maps.
     */
    fun converts(currency: String): Boolean {
        val key = currency.trim().uppercase(Locale.ROOT)
        return convertsOf(key, converting[key], convertingSpl[key] == true)
    }

    /**
     * SKR is decided only by the spl flag. Any other coin uses its served flag and defaults to
     * true when unknown, so ("ABC", null, false) is true and ("skr", true, false) is false.
     */
    fun convertsOf(currency: String, served: Boolean?, spl: Boolean): Boolean {
        if (currency.trim().equals("SKR", true)) return spl
        return served ?: true
    }

    /**
     * Logs whether the preference is stored and its value once per process, then returns the
     * stored preference.
     */
    fun depositOn(ctx: Context): Boolean {
        if (!prefSaid) {
            prefSaid = true
            Log.i(
                "WikHype",
                "pref deposit stored=${if (WikPrefs.hasHypeDepositSeecat(ctx)) "yes" else "no"}" +
                    " value=${WikPrefs.isHypeDepositSeecat(ctx)}",
            )
        }
        return WikPrefs.isHypeDepositSeecat(ctx)
    }

    /**
     * Filled by depositRow and read by depositIn. sw stays null when no toggle was drawn. coin and
     * coins record the currency and list the toggle was drawn for.
     */
    class DepositHold {
        internal var sw: Switch? = null
        internal var coin: String = ""
        internal var coins: List<String> = emptyList()
        internal var targets: List<DepositTarget> = emptyList()
        internal var pick: String = ""
    }
    /**
     * Decides at pay time what deposit accompanies a payment. The toggle's own coin must equal the
     * paying currency, visibility is recomputed from current flags, and the picked target must
     * still be offered. Everything is logged, including a refusal when a deposit was wanted but
     * the target is missing.
     */
    fun depositIn(
        host: CrossroadsActivity,
        hold: DepositHold?,
        currency: String,
        surface: String,
    ): String {
        val sw = hold?.sw
        val attached = sw?.isAttachedToWindow == true
        // The recorded coin counts only when a switch exists, so a hold without a toggle never
        // yields a deposit.
        val coin = if (hold != null && sw != null) hold.coin else ""
        val coins = hold?.coins ?: emptyList()
        val shown = depositShown(host, currency, coins)
        val checked = sw?.isChecked == true
        val base = depositSends(coin, currency, shown, checked)
        val targets = hold?.targets ?: emptyList()
        val pick = hold?.pick ?: ""
        val target = targetPickOf(pick, targets)
        val sent = holdSends(hold, base)
        val drawn = coin.equals(currency, true) && shown
        Log.i(
            "WikHype",
            "pay step surface=$surface coin=$currency" +
                " toggle=${if (sw == null) "none" else if (checked) "on" else "off"}" +
                " drawn=$drawn attached=$attached sent=${sent.ifBlank { "none" }}" +
                " pref=${depositOn(host.applicationContext)}" +
                " targets=${
                    if (targets.isEmpty()) "none" else targets.joinToString("|") { it.symbol } +
                        " pick=$target"
                }" +
                if (base.isNotEmpty() && sent.isEmpty()) " refused=target_not_offered" else "",
        )
        return sent
    }

    fun noneSold(origin: String): String =
        tr(R.string.hype_sells_no_hype_format, RoomRegistry.hostOf(origin))
    /**
     * Removes coins ignoring case and keeps the order of the rest; the result can be empty.
     */
    fun roomCurrenciesOf(h: JSONObject, removed: List<String>): List<String> {
        val all = currenciesOf(h)
        if (removed.isEmpty()) return all
        val off = removed.map { it.uppercase(Locale.ROOT) }.toSet()
        return all.filter { it.uppercase(Locale.ROOT) !in off }
    }
    /**
     * For example, currencies [sol, skr], default skr and removed [SKR] give "sol". If every coin
     * was removed, the original default is returned.
     */
    fun roomDefaultOf(h: JSONObject, removed: List<String>): String {
        if (removed.isEmpty()) return defaultOf(h)
        val survivors = roomCurrenciesOf(h, removed)
        val d = defaultOf(h)
        return when {
            d in survivors -> d
            survivors.isNotEmpty() -> survivors.first()
            else -> d
        }
    }
    /**
     * Lists coins only for an open shop, upper-cased and de-duplicated.
     */
    fun coinsOffered(h: JSONObject?): List<String> {
        if (h == null || !h.optBoolean("open", false)) return emptyList()
        return currenciesOf(h).map { it.uppercase(Locale.ROOT) }.distinct()
    }
    /**
     * Reads the card's switched-off coins, upper-cased, blank-free and de-duplicated, so they
     * compare directly with coinsOffered.
     */
    fun coinsOffOf(d: JSONObject?): List<String> {
        val arr = d?.optJSONArray("hype_coins_off") ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it, "").uppercase(Locale.ROOT) }
            .filter { it.isNotBlank() }.distinct()
    }

    /**
     * Compares exactly, so both lists must already be upper-cased. For example, [SOL, SKR] minus
     * [SKR] gives "SOL"; nothing removed gives the all-coins label; everything removed gives the
     * error text.
     */
    fun coinsSub(offered: List<String>, off: List<String>): String {
        val kept = offered.filter { it !in off }
        return when {
            kept.size == offered.size -> tr(R.string.w163c_coins_all_label)
            kept.isEmpty() -> tr(R.string.w163c_error_hype_no_coin)
            else -> kept.joinToString(", ")
        }
    }

    /**
     * The dialog checks the coins still in use. onRemoved receives the unchecked coins. An empty
     * selection only shows a toast and never calls onRemoved.
     */
    fun pickCoins(
        host: CrossroadsActivity,
        offered: List<String>,
        off: List<String>,
        okLabel: String,
        onRemoved: (List<String>) -> Unit,
    ) {
        WikDialogs.chooseMany(
            host,
            tr(R.string.w163c_coins_label),
            offered.map { it to CoinLogo.label(host, it, it) },
            checked = offered.filter { it !in off },
            okLabel = okLabel,
        ) { picked ->
            if (picked.isEmpty()) {
                host.toast(tr(R.string.w163c_error_coin_set_empty))
            } else {
                onRemoved(offered.filter { it !in picked })
            }
        }
    }
    /**
     * Only the two known modes have a label; any other mode throws.
     */
    fun buttonOf(mode: String): String = when (mode) {
        "decaying" -> tr(R.string.roompage_hype_label)
        "lasting" -> tr(R.string.hype_patron_button)
        else -> throw IllegalArgumentException("hype mode " + mode)
    }
    /**
     * Draws one tier row for the selected step. steps must be non-empty, because the clamp range
     * would otherwise be invalid.
     */
    fun add(
        host: CrossroadsActivity,
        card: LinearLayout,
        origin: String,
        steps: List<JSONObject>,
        stepIndex: Int,
        mode: String,
        currency: String,
        currencies: List<String>,
        buttonOn: Boolean,
        onStep: (Int) -> Unit,
        onCurrency: (String) -> Unit,
        onButton: (JSONObject) -> Unit,
        chooseLabel: String? = null,
    ) {
        // An out-of-range index is clamped; for example, index 7 with three steps selects index 2.
        val item = steps[stepIndex.coerceIn(0, steps.size - 1)]
        // The price is computed once here and also decides later whether the buy button buys or
        // explains that no price is available.
        val price = priceOf(item, currency)
        tier(
            host, card, origin,
            title = L10n.field(item, "title"),
            price = price,
            currency = currency,
            currencies = currencies,
            amount = "+" + BadgeShelf.fmtScore(item.optDouble("value", 0.0)),
            button = chooseLabel ?: buttonOf(mode),
            buttonOn = buttonOn,
            dimmed = host.shopBusy(),
            onAmount = {
                if (!host.shopBusy()) {
                    // Each entry is keyed by the text of its step value, and the pick is mapped
                    // back through that text, so the first step with a given value wins.
                    WikDialogs.choose(
                        host,
                        title = L10n.field(item, "title"),
                        spec =
                            ChoiceList.Spec(
                                listId = "hype_step",
                                entries =
                                    steps.map { o ->
                                        ChoiceList.Entry(
                                            id = o.optDouble("value", 0.0).toString(),
                                            label =
                                                "+" + BadgeShelf.fmtScore(o.optDouble("value", 0.0)) +
                                                    "   \u2014   " +
                                                    priceOf(o, currency).ifBlank {
                                                        tr(R.string.hype_no_price_right_now_label)
                                                    },
                                        )
                                    },
                                current = item.optDouble("value", 0.0).toString(),
                            ),
                    ) { v ->
                        val idx =
                            steps.indexOfFirst { it.optDouble("value", 0.0).toString() == v }
                        // Throws when the picked value matches no step.
                        require(idx >= 0) { "hype step pick " + v }
                        onStep(idx)
                        true
                    }
                }
            },
            onCurrency = onCurrency,
            onButton = {
                if (!host.shopBusy()) {
                    // A blank price routes the tap to tapNoPrice instead of onButton.
                    if (price.isNotBlank()) {
                        onButton(item)
                    } else {
                        tapNoPrice(host, currency, rowOf(mode))
                    }
                }
            },
        )
    }

    /**
     * Maps a mode to the row name used in log lines.
     */
    private fun rowOf(mode: String): String =
        if (mode == "lasting") {
            "patron"
        } else {
            "hype"
        }
    /**
     * With loaded false the refusal is only logged; the toast appears only once prices have
     * loaded.
     */
    internal fun tapNoPrice(
        host: CrossroadsActivity,
        coin: String,
        row: String,
        loaded: Boolean = true,
    ) {
        Log.i(
            "WikHype",
            "tap refused reason=${if (loaded) "no_price" else "prices_loading"} coin=$coin row=$row",
        )
        if (loaded) {
            host.toast(
                tr(R.string.hype_no_price_right_now_format, WikReview.inertName(coin.uppercase(Locale.ROOT))),
            )
        }
    }
    /**
     * Stacks, top to bottom: title, optional sub, a price or no-price line, a wrap of amount and
     * currency pills, and the action button on its own line. A thin separator is added before the
     * row when the card already has children. The tag lets depositRow find the row.
     */
    fun tier(
        host: CrossroadsActivity,
        card: LinearLayout,
        origin: String,
        title: String,
        price: String?,
        currency: String,
        currencies: List<String>,
        amount: String,
        button: String,
        buttonOn: Boolean,
        dimmed: Boolean,
        onAmount: () -> Unit,
        onCurrency: (String) -> Unit,
        onButton: () -> Unit,
        sub: String? = null,
    ) {
        val fo = DisplayPrefs.getFontOffset(host.applicationContext)
        val controls = WrapLayout(host).apply {
            vGapPx = dp(host, 6)
            SizeTokens.framePadLR(this, 0, dp(host, 8), 0, 0)
        }
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadLR(this, 0, dp(host, 10), 0, dp(host, 10))
            // A dimmed row stays clickable; the handlers themselves ignore taps while the shop is
            // busy.
            alpha = if (dimmed) 0.5f else 1f
            addView(
                BadgeShelf.label(host, title, SizeTokens.main(fo), R.color.c_text, false).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(-1, -2),
            )

            sub?.let {
                addView(
                    BadgeShelf.label(host, it, SizeTokens.sub(fo), R.color.c_dim, false),
                    LinearLayout.LayoutParams(-1, -2),
                )
            }

            // A null price adds no line at all, while a blank price shows the no-price text.
            price?.let {
                if (it.isNotBlank()) {
                    addView(host.priceLine(it, fo))
                } else {
                    addView(
                        BadgeShelf.label(
                            host,
                            tr(R.string.hype_no_price_right_now_format, currency.uppercase(Locale.ROOT)),
                            SizeTokens.sub(fo),
                            R.color.c_dim,
                            false,
                        ),
                        LinearLayout.LayoutParams(-1, -2),
                    )
                }
            }

            addView(controls, LinearLayout.LayoutParams(-1, -2))

            tag = TIER_ROW

            controls.addView(
                WikViews.pill(host, "$amount \u25be", false) { onAmount() },
            )

            // The dropdown mark appears only when there is more than one currency to choose from.
            controls.addView(
                WikViews.pill(
                    host,
                    currency.uppercase(Locale.ROOT) +
                        if (currencies.size <= 1) "" else " \u25be",
                    false,
                ) {
                    if (!host.shopBusy()) {
                        if (currencies.size > 1) {
                            WikDialogs.choose(
                                host,
                                title = tr(R.string.hype_pay_with_label),
                                spec =
                                    ChoiceList.Spec(
                                        listId = "hype_currency",
                                        entries =
                                            currencies.map {
                                                ChoiceList.Entry(
                                                    id = it,
                                                    label = it.uppercase(Locale.ROOT),
                                                )
                                            },
                                        current = currency,
                                    ),
                                { CoinLogo.drawable(host, it) },
                            ) { c ->
                                onCurrency(c)
                                true
                            }
                        } else {
                            // With a single currency, the tap explains that the host takes only
                            // that coin.
                            host.toast(tr(R.string.hype_takes_sol_only_toast_format, RoomRegistry.hostOf(origin)))
                        }
                    }
                }.also { CoinLogo.dress(it, currency) },
            )
        }

        val lastButton =
            LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }

        row.addView(
            lastButton,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(host, 6)
            },
        )

        val btn = WikViews.pill(host, button, buttonOn) { onButton() }
        lastButton.addView(btn)
        // Runs on every layout pass; tierSizeNote limits how often it actually logs.
        btn.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            tierSizeNote(
                btn,
                lastButton,
                controls,
                button,
                fo,
            )
        }

        // The separator goes only between rows, never above the first one.
        if (card.childCount > 0) {
            card.addView(
                View(host).apply {
                    setBackgroundColor(ThemeModule.get().cardBorder())
                    alpha = 0.5f
                },
                LinearLayout.LayoutParams(-1, dp(host, 1)),
            )
        }
        card.addView(row)
    }

    /**
     * Holds distinct label, size and font-offset keys already logged, capped at TIER_SIZE_LINES.
     */
    private val tierSizeSeen = HashSet<String>()
    private fun tierSizeNote(btn: View, buttonLine: View, controls: WrapLayout, words: String, fo: Int) {
        // Skips layouts before the button has a width.
        if (btn.width <= 0) return
        if (tierSizeSeen.size >= TIER_SIZE_LINES || !tierSizeSeen.add(words + "|" + btn.width + "|" + btn.height + "|" + fo)) return
        val mb = (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        // True when the button's bottom extends past the line's content area, above its bottom
        // padding.
        val crop = btn.bottom > buttonLine.height - buttonLine.paddingBottom
        val ins = HitBox.insetOf(btn)
        Log.i(
            "WikSize",
            "hype row=$words btn=${btn.width}x${btn.height}" +
                " line=2 fo=$fo drawn=${btn.height - ins.top - ins.bottom} band=${ins.top}/${ins.bottom}" +
                " lineH=${buttonLine.height} mb=$mb gap=${controls.vGapPx} crop=$crop" +
                " n=${tierSizeSeen.size}/$TIER_SIZE_LINES",
        )
    }

    /**
     * Returns an empty hold when the deposit is hidden. It also returns an empty hold when targets
     * were served but none fit the coin. With no served targets, it draws a plain SEECAT switch.
     * Only the first tier row triggers drawing; without any tier row the hold stays empty.
     */
    fun depositRow(
        host: CrossroadsActivity,
        card: LinearLayout,
        currency: String,
        currencies: List<String>,
        surface: String,
        served: List<DepositTarget> = emptyList(),
    ): DepositHold {
        val hold = DepositHold()
        if (!depositShown(host, currency, currencies)) return hold
        val offered = targetsForCoin(served, currency)
        if (served.isNotEmpty() && offered.isEmpty()) {
            Log.i(
                "WikHype",
                "deposit toggle none surface=$surface coin=$currency served=" +
                    served.joinToString("|") { it.symbol },
            )
            return hold
        }
        for (i in 0 until card.childCount) {
            val row = card.getChildAt(i)
            // This literal is the same tag that tier sets through TIER_ROW.
            if (row.tag != "hype_tier_row") continue
            val fo = DisplayPrefs.getFontOffset(host.applicationContext)
            // When vault text is passed, the switch shows no text of its own and vaultRow supplies
            // the label beside it.
            val sw = depositSwitch(host, fo, if (offered.isEmpty()) null else tr(R.string.hype_deposit_vault_in)) { }
            seedPick(hold, offered)
            // A plain switch is added alone; with targets, it sits at the end of a row holding the
            // target pill.
            val lined: View = if (offered.isEmpty()) sw else vaultRow(host, sw, hold, fo)
            // Logs the drawn size once, then detaches.
            lined.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        if (v.width <= 0) return
                        // Removes itself after the first layout with a real width, so the size is
                        // logged once.
                        v.removeOnLayoutChangeListener(this)
                        Log.i(
                            "WikSize",
                            "deposit row surface=$surface sw=${sw.width}x${sw.height} fo=$fo card=${card.width}",
                        )
                    }
                },
            )
            if (card.childCount > 0) {
                card.addView(
                    View(host).apply {
                        setBackgroundColor(ThemeModule.get().cardBorder())
                        alpha = 0.5f
                    },
                    LinearLayout.LayoutParams(-1, dp(host, 1)),
                )
            }
            // Appended at the card's end, after every row, not directly beneath the tier row that
            // was found.
            card.addView(
                lined,
                LinearLayout.LayoutParams(
                    if (offered.isEmpty()) -2 else -1,
                    -2,
                ).apply {
                    topMargin = dp(host, 4)
                    bottomMargin = dp(host, 4)
                },
            )
            // These fields are set only after drawing, which is what lets depositIn tell a drawn
            // toggle from an empty hold.
            hold.sw = sw
            hold.coin = currency
            hold.coins = currencies
            hold.targets = offered
            Log.i(
                "WikHype",
                "deposit toggle drawn surface=$surface coin=$currency" +
                    " on=${sw.isChecked}" +
                    " targets=${
                        if (offered.isEmpty()) {
                            "none"
                        } else {
                            offered.joinToString("|") { it.symbol } +
                                " pick=" + hold.pick
                        }
                    }",
            )
            break
        }
        return hold
    }

    /**
     * Lays out the vault text and target pill in a wrapping block, with the switch on the right.
     * Tapping the text flips the switch, and the pill opens a chooser that updates both the hold
     * and the shared pick.
     */
    private fun vaultRow(
        host: CrossroadsActivity,
        sw: Switch,
        hold: DepositHold,
        fo: Int,
    ): LinearLayout {
        val offered = hold.targets
        val line =
            LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(host, 48)
            }

        val left =
            WrapLayout(host).apply {
                hGapPx = dp(host, 8)
                vGapPx = dp(host, 6)
            }

        val words =
            BadgeShelf.label(
                host,
                tr(R.string.hype_deposit_vault_in),
                SizeTokens.secondary(fo),
                R.color.c_text,
                false,
            ).apply {
                maxLines = 1
                setOnClickListener { sw.toggle() }
            }

        // Declared before assignment so the click handler can reach the pill it belongs to.
        var pillRef: TextView? = null
        val initialPick = targetPickOf(hold.pick, offered)
        // vaultRow runs only with offered targets, so first() has an element to fall back on.
        val initial =
            offered.firstOrNull { it.symbol == initialPick }
                ?: offered.first()

        pillRef = WikViews.pill(host, "", false) {
            if (!host.shopBusy()) {
                val cur = targetPickOf(hold.pick, offered)
                WikDialogs.choose(
                    host,
                    title = tr(R.string.hype_deposit_vault_in),
                    spec =
                        ChoiceList.Spec(
                            listId = "hype_deposit_target",
                            entries =
                                offered.map {
                                    ChoiceList.Entry(it.symbol, targetWords(it))
                                },
                            current = cur,
                        ),
                    { CoinLogo.drawable(host, it) },
                ) { v ->
                    pickOn(hold, v)
                    Log.i("WikHype", "deposit target picked=$v card_pick=${hold.pick}")
                    // Entry values are the offered symbols themselves, so an exact match finds the
                    // picked target.
                    val t = offered.firstOrNull { it.symbol == v }
                    pillRef?.let { p ->
                        if (t != null) {
                            p.text = pillWords(t)
                            CoinLogo.dress(p, t.symbol)
                        }
                    }
                    true
                }
            }
        }

        pillRef.text = pillWords(initial)
        pillRef.let { CoinLogo.dress(it, initial.symbol) }

        left.addView(words)
        left.addView(pillRef)
        line.addView(
            left,
            LinearLayout.LayoutParams(0, -2, 1f),
        )

        line.addView(sw, LinearLayout.LayoutParams(-2, -2))

        return line
    }

    /**
     * Gives "SYMBOL – generates text" when the target names what it generates, otherwise the
     * symbol alone.
     */
    private fun targetWords(t: DepositTarget): String {
        val who = WikReview.inertName(t.symbol).uppercase(Locale.ROOT)
        val g = t.generates ?: return who
        return who + " \u2013 " +
            tr(R.string.hype_deposit_generates, WikReview.inertName(g))
    }
    private fun pillWords(t: DepositTarget): String =
        WikReview.inertName(t.symbol).uppercase(Locale.ROOT) + " \u25be"

    /**
     * The switch starts from the stored preference, and every flip writes that preference back.
     * All deposit toggles therefore share one setting. The visible text and SEECAT logo are used
     * only for the plain switch; the content description is always set.
     */
    private fun depositSwitch(
        host: CrossroadsActivity,
        fo: Int,
        vaultWords: String?,
        also: (Boolean) -> Unit,
    ): Switch {
        val s = Switch(host)
        s.text = if (vaultWords == null) tr(R.string.hype_deposit_seecat_label) else ""
        s.contentDescription = vaultWords ?: tr(R.string.hype_deposit_seecat_label)
        s.textSize = SizeTokens.secondary(fo)
        s.setTextColor(ThemeModule.get().ink(R.color.c_text))
        s.isChecked = depositOn(host.applicationContext)
        s.maxLines = 1
        s.switchPadding = dp(host, 6)
        if (vaultWords == null) CoinLogo.dress(s, "SEECAT")
        s.minHeight = dp(host, 48)
        s.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        s.setOnCheckedChangeListener { _, on ->
            WikPrefs.setHypeDepositSeecat(host.applicationContext, on)
            Log.i("WikHype", "deposit toggle flipped on=$on")
            also(on)
        }
        return s
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 6 dp at density 2.625
     * gives 15.75 + 0.5, which truncates to 16.
     */
    private fun dp(host: CrossroadsActivity, v: Int): Int =
        (v * host.resources.displayMetrics.density + 0.5f).toInt()
}
