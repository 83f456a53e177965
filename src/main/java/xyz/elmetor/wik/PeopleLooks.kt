/*
 * Keeps a per-account cache of looks learned from hub replies, and builds the wearer's own look
 * from local display prefs. A reply goes through learnFrom or cardLook, which check fromHub before
 * parse turns the JSON into a bounded Look; learn then stores it in mLooks, and of reads it back.
 * The wearer's tier lives both in mMyTier and in private prefs: myTier fills the memory copy from
 * prefs, learnMyTier writes both, and forgetAccount clears both. wearable and wearableAt compare
 * tiers by their index in TIERS, so the order of that list sets every gate.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Everyone's look -- the customisation each person chose -- bounded, cached, and safe against
 * someone else's chosen colour or name.
 *
 * Every value read off the wire is re-validated here: decor against the kept decor list, the
 * typeface against the kept fonts, each worn slot against its kept set, the colour through
 * ThemeModule's parse, and every amount against its range.
 *
 * Only the hub teaches: [learnFrom] and [cardLook] drop a look from any other origin, and each
 * refused host is logged once.
 *
 * The face is a name; the frame, the avatar ring and the name ink are ids. No drawable or
 * typeface is held here.
 *
 * The wearer's own tier ([myTier]) is kept on this device and gates what the wearer may wear
 * ([wearable]).
 */
object PeopleLooks {
    private const val TAG = "WikLook"
    /**
     * This prefs file and key hold only the wearer's tier; learnMyTier, myTier and forgetAccount
     * read and write it.
     */
    private const val PREFS_TIER = "wik_looks"
    private const val KEY_MY_TIER = "my_tier"
    // Keys of the colour and chrome slots in a look object.
    private const val SLOT_COLOR_BASE = "color_base"
    /**
     * parse bounds the two sat slots to 0..1 and the two shade slots to 0..0.6 through amount.
     */
    private const val SLOT_SAT_DAY = "sat_day"
    private const val SLOT_SAT_NIGHT = "sat_night"
    private const val SLOT_SHADE_DAY = "shade_day"
    private const val SLOT_SHADE_NIGHT = "shade_night"
    // The tiers, lowest first.
    private val TIERS = listOf("free", "premium", "golden", "diamond")
    // The tier that wears every item regardless of its min tier. Not in TIERS: it ranks above
    // all of them.
    private const val TIER_UNCAPPED = "admin"
    // Legacy tier name, still honoured and read as [PLATINUM_AS].
    private const val PLATINUM = "platinum"
    /**
     * Because of this mapping a stored "platinum" ranks 2, the same as "golden".
     */
    private const val PLATINUM_AS = "golden"

    /** The customisation a person has chosen. */
    data class Look(
        val header: String = "none",
        val body: String = "none",
        // The typeface's NAME, not the font.
        val font: String = "",
        // The book frame's art id.
        val frame: String = "",
        // The avatar ring's id.
        val avatarRing: String = "",
        // The name ink's id.
        val nameInk: String = "",
        // The chosen accent colour, or null for none.
        val colorBase: Int? = null,
        // How much of the accent survives, by the viewer's theme; null when not given.
        val satDay: Float? = null,
        val satNight: Float? = null,
        val shadeDay: Float? = null,
        val shadeNight: Float? = null,
    ) {
        /**
         * A null amount passes through unchanged, so the caller picks its own default.
         */
        fun satFor(light: Boolean): Float? = if (light) satDay else satNight
        fun shadeFor(light: Boolean): Float? = if (light) shadeDay else shadeNight
        /** The face to paint titles in, or null for the system face. */
        val face: String?
            get() = font.takeIf { it.isNotBlank() && it != "system" }
    }
    /**
     * Every field of this look is at its default, so a data-class look with nothing set equals it;
     * learn treats storing it as forgetting the account.
     */
    val PLAIN = Look()

    /**
     * Keyed by the raw account string; the concurrent map lets of and learn run on different
     * threads without a lock.
     */
    private val mLooks = ConcurrentHashMap<String, Look>()
    // Hosts already logged as refused, so each one is said once.
    private val mSaidRefused = Collections.synchronizedSet(HashSet<String>())

    // The wearer's own tier, cached from [PREFS_TIER].
    @Volatile private var mMyTier: String? = null

    /** The look of [account], or null if we have not learned one. */
    fun of(account: String?): Look? =
        if (account.isNullOrBlank()) null else mLooks[account]

    /** MY OWN look as the split should draw it: the decor and the worn slots go through the same
     *  kept-set and tier gates, the colour / chrome slots stay [Look]'s defaults. */
    fun mine(ctx: Context): Look {
        // Fetched once per call and shared by both kindOf calls below.
        val decor = ConfigSets.Looks.decor()
        // Art decor must be in the kept decor list and wearable, or it resolves to `none`;
        // anything else passes as it is.
        fun kindOf(prefsKind: String): String =
            if (OrnamentSpecs.isArt(prefsKind) && (prefsKind !in decor || !wearable(ctx, prefsKind))) {
                "none"
            } else {
                // Decor that OrnamentSpecs does not call art skips both the list and the tier
                // check.
                prefsKind
            }
        // A worn slot keeps its id only if it is in the slot's kept set and wearable; else blank.
        fun wornOf(prefsSlot: String): String {
            val distinct = OrnamentDrawers.prefKeyOf(prefsSlot)
            val id = DisplayPrefs.getOrnament(ctx, distinct)
            // Both gates must hold, so an item the wearer can no longer afford reads as blank here
            // while the stored pref itself is left untouched.
            val keepish = id in ConfigSets.Looks.ornament(prefsSlot) && wearable(ctx, id)
            return if (keepish) id else ""
        }
        // font stays blank, so face is null and the system face is used for the wearer's own
        // titles.
        return Look(
            header = kindOf(DisplayPrefs.getDecorHeader(ctx)),
            body = kindOf(DisplayPrefs.getDecorBody(ctx)),
            frame = wornOf("frame"),
            avatarRing = wornOf("avatar_ring"),
            nameInk = wornOf("name_ink"),
        )
    }

    /** The live tier name for [t]: the legacy [PLATINUM] reads as [PLATINUM_AS]. */
    fun liveTier(t: String): String = if (t == PLATINUM) PLATINUM_AS else t

    /** Store the wearer's own [tier]. Returns true if it changed; a blank tier is ignored. */
    fun learnMyTier(ctx: Context, tier: String): Boolean {
        // Calling myTier also loads the cached copy from prefs, so a repeated tier returns false
        // without writing.
        if (tier.isBlank() || tier == myTier(ctx)) return false
        // The memory copy is set before the asynchronous apply, so later reads in this process see
        // the new tier at once.
        mMyTier = tier
        ctx.getSharedPreferences(PREFS_TIER, Context.MODE_PRIVATE).edit().putString(KEY_MY_TIER, tier).apply()
        Log.i(TAG, "my tier for looks: $tier")
        return true
    }

    /** Bookkeeping only: number of accounts with a learned look. */
    fun known(): Int = mLooks.size

    /** Drop every learned look. */
    fun forgetAll() { mLooks.clear() }

    /** The whole identity is going: drop the looks, let the next refusal log again, AND reset
     *  the stored tier, so it does not carry over into the next account on the phone. */
    fun forgetAccount(ctx: Context) {
        // Clearing mSaidRefused lets each refused host be logged once more after the account
        // changes.
        forgetAll(); mSaidRefused.clear()
        // Null forces the next myTier to read prefs again, which now yields blank and ranks as
        // "free".
        mMyTier = null
        ctx.getSharedPreferences(PREFS_TIER, Context.MODE_PRIVATE).edit().remove(KEY_MY_TIER).apply()
    }

    /** The stored tier of the wearer, blank when none is known. */
    fun myTier(ctx: Context): String = mMyTier ?: ctx.getSharedPreferences(PREFS_TIER, Context.MODE_PRIVATE)
        .getString(KEY_MY_TIER, "").orEmpty().also { mMyTier = it }

    // The rank a tier value buys, lowest = 0. Unknown or blank ranks as the lowest tier;
    // [TIER_UNCAPPED] ranks above every tier.
    internal fun tierRank(t: String): Int = if (t == TIER_UNCAPPED) TIERS.size else TIERS.indexOf(liveTier(t)).coerceAtLeast(0)

    /** May [id] be worn by the wearer? Base decor always may; anything else needs the wearer's
     *  tier to reach the item's min tier in [ConfigSets.Looks]. */
    fun wearable(ctx: Context, id: String): Boolean {
        // Base decor skips the tier lookup entirely.
        if (id in DisplayPrefs.DECOR_BASE) return true
        // For example, a wearer stored as "platinum" against a min of "golden" gives rank 2 >= 2,
        // so true; "premium" gives 1 < 2, so false.
        return wearableAt(myTier(ctx), ConfigSets.Looks.minTier(id))
    }

    /** The tier math over an explicit wearer: null min = un-earned by anyone; unknown min =
     *  un-earned by us; otherwise the wearer's rank must reach the min's. Legacy names count
     *  as the live rank they map to ([liveTier]). */
    fun wearableAt(mine: String, min: String?): Boolean =
        min != null && (liveTier(min) in TIERS || min == TIER_UNCAPPED) && tierRank(mine) >= tierRank(min)

    /** The tiers, lowest first. */
    val TIER_FOLDERS = TIERS

    /** Store [look] for [account]. Returns true if it CHANGED. Storing [PLAIN] forgets the
     *  account. */
    fun learn(account: String?, look: Look): Boolean {
        // A blank account changes nothing and reports no change.
        if (account.isNullOrBlank()) return false
        val had = mLooks[account]
        // Only a look that was stored counts as a change when it is dropped.
        if (look == PLAIN) {
            mLooks.remove(account)
            return had != null
        }
        mLooks[account] = look
        // Data-class equality makes re-learning an identical look return false.
        return had != look
    }

    /** Read a profile off a reply: [accountKey] names the account, [lookKey] the look, and
     *  [origin] is where the reply came from. Only a reply from the hub teaches. Returns the
     *  account read (blank when there is none). */
    fun learnFrom(o: JSONObject, accountKey: String, lookKey: String, origin: String): String {
        // isNull is true for both an absent key and a JSON null, so a reply without a look keeps
        // any look already stored. The account is still returned to the caller.
        val account = o.optString(accountKey, "")
        if (account.isBlank() || o.isNull(lookKey)) return account
        // The origin is checked only after the account is read, so a refused reply still names its
        // account.
        if (!fromHub(origin)) { refused(origin); return account }
        // A look whose every value fails validation parses to PLAIN, which makes learn forget the
        // account's stored look.
        o.optJSONObject(lookKey)?.let { learn(account, parse(it)) }
            ?: Log.w(TAG, "look of ${account.take(8)} is not an object -- taught nothing")
        return account
    }

    /** The look under [key] of [d]: null when absent, not an object, or not from the hub. */
    fun cardLook(d: JSONObject, key: String, origin: String): Look? {
        // An absent or null key returns before the origin check, so no refusal is logged for it.
        if (d.isNull(key)) return null
        if (!fromHub(origin)) { refused(origin); return null }
        return d.optJSONObject(key)?.let(::parse)
    }

    /** Parse a look object. Decor must be in [ConfigSets.Looks.decor], the typeface in
     *  [ConfigSets.Looks.fonts], each worn slot a token in that slot's kept set; the colour goes
     *  through ThemeModule's parse and every amount is bounded. */
    fun parse(o: JSONObject): Look {
        // Fetched once per parse and shared by every slot check below.
        val decor = ConfigSets.Looks.decor()
        val fonts = ConfigSets.Looks.fonts()
        // The kept set of every worn slot.
        val kept = OrnamentDrawers.SLOTS.associateWith { ConfigSets.Looks.ornament(it).toHashSet() }
        // An absent or unknown kind falls back to "none", which is also Look's default.
        fun kind(slot: String): String = o.optString(slot, "").takeIf { it in decor } ?: "none"
        fun worn(slot: String): String {
            val id = o.optString(slot, "")
            // The format check runs before the set lookup; an id such as "Gold-1" fails TOKEN_RE
            // and is blanked even if listed.
            return id.takeIf { TOKEN_RE.matches(it) && kept[slot]?.contains(it) == true } ?: ""
        }
        // colorBase is null only when its key is absent or null; any other value is left to
        // ThemeModule.parseHex.
        return Look(
            header = kind("header"), body = kind("body"),
            font = o.optString("font", "").takeIf { it in fonts } ?: "",
            frame = worn("frame"),
            avatarRing = worn("avatar_ring"),
            nameInk = worn("name_ink"),
            colorBase = if (o.isNull(SLOT_COLOR_BASE)) null
                else ThemeModule.parseHex(o.optString(SLOT_COLOR_BASE, "")),
            // A value we cannot read, or one out of range, is dropped whole.
            satDay = amount(o, SLOT_SAT_DAY, 1f), satNight = amount(o, SLOT_SAT_NIGHT, 1f),
            shadeDay = amount(o, SLOT_SHADE_DAY, 0.6f),
            shadeNight = amount(o, SLOT_SHADE_NIGHT, 0.6f),
        )
    }

    // A Node id: a lowercase token of [a-z0-9_], 1 to 32 characters. Format only -- whether
    // this build may paint it is the kept-set check in [parse].
    private val TOKEN_RE = Regex("^[a-z0-9_]{1,32}$")

    /** An amount straight off the wire: a finite value in 0..[max], or null. */
    private fun amount(o: JSONObject, slot: String, max: Float): Float? {
        // An absent key and a JSON null both count as "not given".
        if (o.isNull(slot)) return null
        // optString turns a JSON number into text, so 0.5 and "0.5" both read. For a shade slot,
        // "0.7" exceeds 0.6 and is dropped; a non-finite value such as "Infinity" fails isFinite.
        return o.optString(slot, "").trim().toFloatOrNull()?.takeIf { it.isFinite() && it >= 0f && it <= max }
    }

    // Whether [origin] is the hub: the host is derived from the full URL (RoomRegistry.hostOf).
    fun fromHub(origin: String): Boolean =
        origin.isNotBlank() && RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))

    private fun refused(origin: String) {
        val host = RoomRegistry.hostOf(origin)   // the same value the verdict is computed on
        // add returns false for a host already in the set, so only its first refusal is logged.
        if (mSaidRefused.add(host)) Log.i(TAG, "look ignored from ${host.ifBlank { "(no origin)" }} (not the hub)")
    }
}
