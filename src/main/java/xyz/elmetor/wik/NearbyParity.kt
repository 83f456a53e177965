/*
 * Collects the shared limits and patterns in one object: byte, length and count caps, rate-bucket
 * sizes and timeouts, and anchored regexes for ids, colours and wallets. Callers can then read the
 * same bounds from one place.
 */
package xyz.elmetor.wik

object NearbyParity {
    // Posts: the body is UTF-8 text of at most POST_TEXT_MAX_BYTES bytes.
    const val POST_TEXT_MAX_BYTES = 100 * 1024
    // Reply-target post id: bounded, letters, digits and dashes only.
    const val REPLY_ID_MAX = 36
    /**
     * Both ends are anchored and at least one character is required, so an empty id fails. The
     * pattern sets no upper length, so REPLY_ID_MAX must be checked on its own.
     */
    val REPLY_ID_RE = Regex("^[A-Za-z0-9-]+$")

    // System messages: the advertised label / ticket display name.
    const val LABEL_MAX = 64

    // Chat: display name + reply snippet; picker emoji charset.
    const val DISPLAY_NAME_MAX = 32
    const val REPLY_SNIPPET_MAX = 120
    const val EMOJI_MAX = 16

    // Per-token connection limits (bounded server-side state).
    const val WAITING_SOCKETS_PER_WALLET_MAX = 4

    // Multipart: cap on simultaneously in-flight multipart transfers per connection
    // (a peer can't open unbounded partial transfers).
    const val MULTIPART_MARKS_MAX = 38

    // Sync prefs mirror: bounded map of allowlisted key → string.
    const val PREF_ENTRIES_MAX = 64
    /**
     * A set of fifteen keys, well under PREF_ENTRIES_MAX, so membership is a single lookup.
     */
    val PREF_KEYS = setOf(
        "emoji_theme",
        "system_theme",
        "show_timestamp",
        "show_filename",
        "show_room_names",
        "show_connection",
        "display_name",
        "following_private",
        "post_color",
        "decor_header",
        "decor_body",
        "font_family",
        "decor_frame",
        "decor_ring",
        "decor_ink"
    )
    const val PREF_KEY_MAX = 64
    const val PREF_VALUE_MAX = 2048
    /**
     * Only uppercase hex after a leading '#' matches: "#1A2B3C" passes, but "#1a2b3c", "#ABC" and
     * eight-digit forms fail.
     */
    val POST_COLOR_RE = Regex("^#[0-9A-F]{6}$")

    // Limits bounding every frame's fields, maps and per-socket state.
    const val WAITING_MAX = 8
    /**
     * Each per-minute figure is paired with a larger capacity, for example 30 against 60.
     */
    const val AUTH_NONCE_IP_PER_MIN = 30
    const val AUTH_NONCE_IP_CAPACITY = 60
    const val AUTH_VERIFY_IP_PER_MIN = 20
    const val AUTH_VERIFY_IP_CAPACITY = 30
    const val AUTH_BUCKETS_MAX = 256
    const val WS_AUTH_TIMEOUT_MS = 10_000L
    /**
     * 8 * 1024 is 8192 bytes, far below the 1,048,576-byte general payload cap.
     */
    const val WS_PRE_AUTH_MAX_BYTES = 8 * 1024
    const val WS_MAX_PAYLOAD_BYTES = 1 * 1024 * 1024
    const val NONCE_MAX = 256
    /**
     * The class leaves out 0, I, O and l.
     */
    val WALLET_RE = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$") // base58, 32-44 chars

    const val PARITY_ROWS = 23
}
