/*
 * The fixed lists the app checks what servers send against: the feature flags it knows, the
 * hosts its embedded players may reach, the vanity slots and rarities, review reasons and
 * outcomes, the refusals of the deleted-posts frames, the app-directory platforms and built-in
 * categories, the language table, the deposit coins a swap may buy, and the origins of the
 * hubs. They are plain values, read-only after the object is built; nothing here talks
 * to a server.
 */
package xyz.elmetor.wik

/** Constant tables shared across the app. */
object WikConstants {

    /**
     * [placeholder], a hub origin fixed in the code, unless the system property "wik.hub" names
     * another: the start command and the tests point every hub at the stub server on this machine.
     */
    fun hubOrigin(placeholder: String): String =
        System.getProperty("wik.hub")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: placeholder

    /** The account hub's origin: the build's, unless "wik.hub" names another ([hubOrigin]). */
    val ACCOUNT_HUB_ORIGIN get() = hubOrigin(BuildConfig.ACCOUNT_HUB_ORIGIN)

    /** Every feature flag the app asks [WikFeatures] about; a server flag not listed is ignored. */
    val FEATURES_ALL: List<String> = listOf(
        "access_request", "agent_chip", "anthem", "app_auto_update", "apps", "auto_update",
        "calls", "deleted_view", "hashtags", "payments_v2", "report_review", "room_coins",
        "roomlinks", "seecat_deposit", "spaces", "transmit", "usernames", "vanity",
    )

    /**
     * Served-text key name to the R.string it may stand in for ([StringOverrides]). Empty: no
     * bundled string is open to a served override yet, so every served text is refused and
     * R.string wins.
     */
    val STRING_OVERRIDE_KEYS: Map<String, Int> = emptyMap()

    /**
     * The language table, one row per language: tag | set of its word pack | right to left (1/0)
     * | pseudo-locale (1/0) | system tags that pick it, comma separated | its own name.
     */
    val L10N_TABLE: List<String> = listOf(
        "cs|l10n_cs|0|0|cs|Čeština",
        "de|l10n_de|0|0|de|Deutsch",
        "pt-BR|l10n_pt_br|0|0|pt|Português (Brasil)",
        "ar|l10n_ar|1|0|ar|العربية",
        "en-XA|l10n_en_xa|0|1||English (pseudo)",
    )

    /** What any account's row may offer; system accounts get the actions their entry names. */
    val ACCOUNT_ACTIONS: List<String> = listOf("dm")

    /** Origins whose embed links open in the app's player. */
    val UNFURL_EMBED_ORIGINS: List<String> = listOf("https://www.youtube.com", "https://www.facebook.com")

    /** Hosts (and their subdomains) an embedded player may navigate to. */
    val EMBED_NAV_HOSTS: List<String> = listOf("youtube.com", "facebook.com")

    /** Further hosts (and their subdomains) the players load scripts, pictures and video from. */
    val EMBED_MEDIA_HOSTS: List<String> = listOf(
        "ytimg.com", "googlevideo.com", "ggpht.com", "google.com", "gstatic.com", "googleapis.com",
        "fbcdn.net", "facebook.net",
    )

    /** Exact hosts a link card's video may be played from: X posts' video, or the host "wik.hub" names ([hubOrigin]). */
    val UNFURL_VIDEO_HOSTS: Set<String> get() = setOf(java.net.URI(hubOrigin("https://video.twimg.com")).host.orEmpty())

    /** Vanity rarities, commonest first; the order odds and items follow when none is served. */
    val VANITY_RARITIES: List<String> = listOf("common", "uncommon", "rare", "epic", "legendary", "mythic")

    /** Vanity slots in the order they are listed. */
    val VANITY_SLOTS: List<String> = listOf(
        "body", "frame", "avatar_ring", "room_frame", "name_ink", "badge_art", "onair_badge",
        "icon_set", "reaction_pack", "sound_pack", "banner", "header", "footer",
    )

    /** The vanity slots this build can draw, the look's own slots; the others are still coming. */
    val VANITY_WEARABLE: Set<String> = setOf("header", "body", "frame", "avatar_ring", "name_ink")

    /** Reasons offered when reporting a post, in the order shown. */
    val REVIEW_REASONS: List<String> = listOf("spam", "harassment", "sexual", "violence", "illegal", "other")

    /** Outcomes a moderator may close a report with, in the order shown. */
    val REVIEW_CLOSE_OUTCOMES: List<String> = listOf("held", "no_action", "invalid")

    /** The refusals a DELETED_ERR frame may carry. */
    val DELETED_ERRORS: Set<String> = setOf(
        "audit_failed", "deleted_feature_off", "deleted_not_found", "deleted_forbidden",
        "deleted_expired", "deleted_quota",
    )

    /** Desktop platforms, in the order their builds are listed. */
    val APPS_PLATFORMS: List<String> = listOf("linux", "macos", "windows")

    /** The built-in app categories, used when the hub serves none. */
    val APPS_CATEGORIES: List<String> = listOf(
        "trading", "social", "shopping", "educational", "ai", "misc", "nfts", "games", "graphics",
        "travelling", "wallets", "utilities",
    )

    /** A coin a deposit may be swapped into: its [symbol], its [mint], and the paying coins it can be bought [from]. */
    class SwapTarget(val symbol: String, val mint: String, val from: List<String>)

    /** The deposit targets a swap may buy. */
    val SWAP_TARGETS: List<SwapTarget> = listOf(
        SwapTarget("SEECAT", "Eyvmi7QVpSXWbB7WLqf5ksfbRugaiFudubeLtpEDsnkh", listOf("sol", "SKR")),
    )

    /** The target with [mint], or null. */
    fun swapTargetOf(mint: String): SwapTarget? = SWAP_TARGETS.firstOrNull { it.mint == mint }

    /** The target whose symbol is [symbol] in any case, or null. */
    fun swapTargetBySymbol(symbol: String): SwapTarget? =
        SWAP_TARGETS.firstOrNull { it.symbol.equals(symbol.trim(), ignoreCase = true) }

    /** The mints a swap's fee may be taken in: the targets' own. */
    fun swapFeeMints(): List<String> = SWAP_TARGETS.map { it.mint }
}
