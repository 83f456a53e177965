/*
 * Holds a room's server settings and derives WebSocket URLs from them. Construction throws
 * IllegalArgumentException on a blank base URL, a base URL with a trailing slash, an unknown mode
 * or an empty URL list.
 */
package xyz.elmetor.wik

data class RoomInfo(
    val serverBaseUrl: String,
    val mode: String,
    val routingTier: String,
    val serverBaseUrls: List<String> = listOf(serverBaseUrl),
    val roomId: String = "",
    val serverRoomId: String = "",
    val serverRoomSlug: String = "",
) {
    init {
        require(serverBaseUrl.isNotBlank()) { "serverBaseUrl must not be blank" }
        require(!serverBaseUrl.endsWith("/")) { "serverBaseUrl must not have trailing slash" }
        require(mode == "PERSONAL" || mode == "SHARED") { tr(R.string.roompage_mode_must_be_mode_personal_or_label) }
        require(serverBaseUrls.isNotEmpty()) { "serverBaseUrls must not be empty" }
    }

    val wsUrl: String get() = wsUrlFor(serverBaseUrl)

    fun wsUrlFor(base: String): String =
        "${base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")}/ws"
}
