package xyz.elmetor.wik

/**
 * Nested data types that describe wall entries, failed wall fetches and wall pages.
 */
object WikApi {

    // One wall entry. [room] is the room the entry comes from, if known.
    data class WallItem(
        val id: String,
        val seq: Long,
        val isFile: Boolean,
        val text: String,
        val filename: String,
        val fileCount: Int,
        val ts: Long,
        val account: String,
        val user: String,    // display name
        val avatar: String,
        val room: RoomRegistry.ServerRoom?,
        val num: Long = 0,
        // Origin label of this entry, or "".
        val origin: String = "",
        // MIME type of the entry's file, or "".
        val mimeType: String = "",
        // The history item this entry was built from, or null.
        val post: WsMessage.HistoryItem? = null,
        val canReact: Boolean = false,
        val colorAccount: String = ""
    )

    // A wall origin that could not be loaded, with the error it failed with.
    class WallMiss(val origin: String, val error: Throwable)

    // A page of wall entries, the cursor for the next page and whether older pages exist.
    data class WallPage(
        val items: List<WallItem>, val next: Long, val more: Boolean,
        val scope: String = "", // scope this page belongs to
        val rooms: String = "",
        val mineKnown: Boolean = false,
        val wires: List<String> = emptyList(),
    )
}
