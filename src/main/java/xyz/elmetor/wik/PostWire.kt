/*
 * Turns a server's JSON array of chat posts into WsMessage.HistoryItem values, one post at a time
 * and in array order. historyWired walks the array and calls historyItem on each object. If
 * decoding one post throws, that post is logged and skipped, so one bad entry never aborts the
 * page. historyItem picks File or Message and fills the fields through small helpers for
 * reactions, reaction faces, attachments, forwarding and spans. Decoding also feeds PeopleColors
 * and PeopleLooks (and WikHeld and BotPosts for text posts) as it goes, and the origin string
 * reaches every helper that depends on which server sent the post.
 */
package xyz.elmetor.wik

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap

/** Decodes one post off the wire into a HistoryItem. */
internal object PostWire {

    /** Decode a page of posts in order; a malformed post is logged and dropped. */
    fun historyArray(arr: JSONArray?, origin: String): List<WsMessage.HistoryItem> =
        historyWired(arr, origin).map { it.first }

    /**
     * Decode a page of posts in order, keeping each post's wire JSON. A malformed post is logged
     * and dropped together with its wire.
     */
    fun historyWired(arr: JSONArray?, origin: String): List<Pair<WsMessage.HistoryItem, String>> {
        // A null array, such as optJSONArray returns for a missing key, gives an empty page rather
        // than an error.
        if (arr == null) return emptyList()
        val out = mutableListOf<Pair<WsMessage.HistoryItem, String>>()
        for (i in 0 until arr.length()) {
            // A non-object entry, or a post missing a required field such as ts, throws inside
            // this block; runCatching turns that into a log line, so the result can be shorter
            // than arr.length().
            runCatching {
                val h = arr.getJSONObject(i)
                // The wire string is the parsed object serialised again by org.json, not the exact
                // text received.
                historyItem(h, origin) to h.toString()
            }.onFailure { Log.e("WikWS", "post $i dropped: ${arr.optJSONObject(i)?.toString()?.take(160)}", it) }
                .getOrNull()?.let { out.add(it) }
        }
        return out
    }

    /**
     * Read an optional string. optString returns text for a JSON null, not the caller's default, so gate on isNull to honour it.
     */
    fun str(h: JSONObject, k: String, fallback: String = ""): String =
        strOf(h.isNull(k), h.optString(k, fallback), fallback)

    /**
     * A post is a file exactly when it has a "filename" key; every other post is decoded as a text
     * message.
     */
    fun historyItem(h: JSONObject, origin: String): WsMessage.HistoryItem =
        if (h.has("filename")) {
            // filename, size, url and ts are required here, while other fields fall back to empty,
            // zero, false or null; starred and cleared are true only for the number 1, so 2 reads
            // false, and edited_at of 0 or less becomes null.
            WsMessage.HistoryItem.File(
                id = str(h, "id"), filename = h.getString("filename"),
                size = h.getLong("size"), url = h.getString("url"),
                mimeType = if (h.isNull("mime_type")) null else h.optString("mime_type", "").ifEmpty { null },
                senderLabel = str(h, "sender_label"), senderUser = str(h, "sender_user"),
                walletType = str(h, "wallet_type"), senderAvatar = str(h, "sender_avatar"),
                senderAccount = PeopleColors.learnFrom(h, "sender_account", "sender_color")
                    .also { PeopleLooks.learnFrom(h, "sender_account", "sender_look", origin) },
                colorAccount = str(h, "color_account"),
                ts = h.getLong("ts"),
                caption = if (h.isNull("caption")) null
                else h.optString("caption", "").ifEmpty { null },
                starred = h.optInt("starred", 0) == 1,
                cleared = h.optInt("cleared", 0) == 1,
                folderId = str(h, "folder_id"),
                privateFolderId = str(h, "private_folder_id"),
                reactions = reactionsOf(h.optJSONObject("reactions")),
                reactionAccounts = reactionsOf(h.optJSONObject("reaction_accounts")),
                reactionFaces = reactionFacesOf(h.optJSONObject("reaction_faces"), origin),
                forwardedFrom = forwardedFromOf(h.optJSONObject("forwarded_from")),
                editedAt = if (h.isNull("edited_at")) null
                else h.optLong("edited_at", 0L).takeIf { it > 0 },
                items = fileItemsOf(h.optJSONArray("items")),
                replyToId = orNull(str(h, "reply_to_id")),
                replySnippet = orNull(str(h, "reply_snippet")),
                replySenderLabel = orNull(str(h, "reply_sender_label")),
                num = h.optLong("num", 0L),
                mentions = mentionsOf(h, origin),
            )
        } else {
            // Let WikHeld and BotPosts see the raw text post before it is decoded.
            WikHeld.learn(h, origin)
            BotPosts.learn(h, origin)
            // Only text and ts are required for a text post; the other fields follow the same
            // defaults as the File branch, without caption or items.
            WsMessage.HistoryItem.Message(
                id = str(h, "id"), text = h.getString("text"),
                senderLabel = str(h, "sender_label"),
                senderUser = str(h, "sender_user"),
                walletType = str(h, "wallet_type"),
                senderAvatar = str(h, "sender_avatar"),
                senderAccount = PeopleColors.learnFrom(h, "sender_account", "sender_color")
                    .also { PeopleLooks.learnFrom(h, "sender_account", "sender_look", origin) },
                colorAccount = str(h, "color_account"),
                ts = h.getLong("ts"),
                starred = h.optInt("starred", 0) == 1,
                cleared = h.optInt("cleared", 0) == 1,
                folderId = str(h, "folder_id"),
                privateFolderId = str(h, "private_folder_id"),
                reactions = reactionsOf(h.optJSONObject("reactions")),
                reactionAccounts = reactionsOf(h.optJSONObject("reaction_accounts")),
                reactionFaces = reactionFacesOf(h.optJSONObject("reaction_faces"), origin),
                replyToId = orNull(str(h, "reply_to_id")),
                replySnippet = orNull(str(h, "reply_snippet")),
                replySenderLabel = orNull(str(h, "reply_sender_label")),
                forwardedFrom = forwardedFromOf(h.optJSONObject("forwarded_from")),
                editedAt = if (h.isNull("edited_at")) null
                else h.optLong("edited_at", 0L).takeIf { it > 0 },
                num = h.optLong("num", 0L),
                mentions = mentionsOf(h, origin),
            )
        }

    /** JSON object of reaction -> [labels] -> map; a malformed map keeps what was read before the fault. */
    fun reactionsOf(obj: JSONObject?): Map<String, List<String>> {
        // A missing reactions object gives an empty map, which callers cannot tell apart from an
        // object with no keys.
        if (obj == null) return emptyMap()
        // LinkedHashMap keeps reactions in the order obj.keys() yields them.
        val map = LinkedHashMap<String, List<String>>()
        // The try wraps the whole loop, so an exception partway returns the entries already stored
        // instead of nothing.
        return try {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A reaction whose value is not an array is left out entirely rather than stored
                // as an empty list.
                val arr = obj.optJSONArray(k) ?: continue
                val users = buildList {
                    for (i in 0 until arr.length()) {
                        // JSON null entries are skipped and other values are read as text by
                        // optString, so [1, null, "a"] gives ["1", "a"].
                        val v = if (arr.isNull(i)) null else arr.optString(i)
                        if (v != null) add(v)
                    }
                }
                map[k] = users  // empty lists are kept too
            }
            map
        } catch (e: Exception) {
            Log.w("WikWS", "reaction map dropped: ${obj.toString().take(160)}", e)
            // The partial map is returned, the same one filled before the fault.
            map
        }
    }

    /**
     * Decode up to 3 reactor {account, name, avatar} objects per reaction, tagged with the origin.
     * Null when the field is absent or malformed.
     */
    fun reactionFacesOf(obj: JSONObject?, origin: String): WsMessage.ReactionFaces? {
        // Unlike reactionsOf, a missing object gives null rather than an empty value.
        if (obj == null) return null
        return try {
            // The map lives inside the try, so any exception discards every reaction and yields
            // null, unlike the partial result of reactionsOf.
            val map = LinkedHashMap<String, List<WsMessage.ReactionFace>>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val arr = obj.optJSONArray(k) ?: continue
                val faces = buildList {
                    val n = arr.length()
                    // Keep at most three faces per reaction.
                    for (i in 0 until n) {
                        // The cap counts only faces already added, so skipped entries use no slot:
                        // [non-object, blank account, A, B, C, D] yields A, B, C.
                        if (size >= 3) break
                        val f = arr.optJSONObject(i) ?: continue
                        // str turns a missing or JSON-null account into "", which the blank check
                        // then skips.
                        val account = str(f, "account")
                        if (account.isBlank()) continue
                        // learnFrom keeps the face's colour and hands back its account.
                        add(
                            WsMessage.ReactionFace(
                                account = PeopleColors.learnFrom(f, "account", "color"),
                                name = str(f, "name"),
                                avatar = str(f, "avatar"),
                            )
                        )
                    }
                }
                // A reaction whose entries were all skipped is still stored, with an empty list.
                map[k] = faces
            }
            WsMessage.ReactionFaces(origin = origin, byEmoji = map)
        } catch (e: Exception) {
            Log.w("WikWS", "reaction faces dropped: ${obj.toString().take(160)}", e)
            null
        }
    }

    /** JSON array of per-file descriptors -> list; tolerant of a missing/odd array. */
    fun fileItemsOf(arr: JSONArray?): List<WsMessage.FileItem> {
        // A missing items array gives an empty list, as for a file post that sends a single file.
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or whose id is missing, null or empty, are
                // skipped; a missing filename falls back to "file".
                val o = arr.optJSONObject(i) ?: continue
                val id = str(o, "id").takeIf { it.isNotEmpty() } ?: continue
                add(
                    WsMessage.FileItem(
                        id = id,
                        filename = str(o, "filename", "file"),
                        size = o.optLong("size", 0L),
                        url = str(o, "url"),
                        mimeType = if (o.isNull("mime_type")) null
                        else o.optString("mime_type", "").ifEmpty { null },
                        optimised = o.optBoolean("optimised", false),
                    )
                )
            }
        }
    }

    /** forwarded_from object -> ForwardedFrom, or null when absent or without a room id. */
    fun forwardedFromOf(obj: JSONObject?): WsMessage.ForwardedFrom? {
        // A room id that is missing, null or whitespace means the post carries no forward info;
        // the other fields default to "", and id is read from "id".
        if (obj == null) return null
        val roomId = str(obj, "room_id")
        if (roomId.isBlank()) return null
        return WsMessage.ForwardedFrom(
            roomId = roomId,
            roomName = str(obj, "room_name"),
            senderLabel = str(obj, "sender_label"),
            id = str(obj, "id"),
        )
    }

    /**
     * Gather a post's `mentions`, `room_links` and `inert` arrays into one span list; null when none
     * of them is present. Room links are only read from hub posts.
     */
    fun mentionsOf(h: JSONObject, origin: String): List<WsMessage.Mention>? {
        // Each reader returns null for an absent or JSON-null field and a list, possibly empty,
        // when the field is present.
        val accounts = accountMentionsOf(h)
        // Off the hub, offHub only logs and returns null, so room links from other servers never
        // become spans even when sent.
        val rooms = if (fromHub(origin)) roomLinksOf(h) else offHub(h, origin)
        val inert = inertOf(h)
        // Only when all three fields are absent is the result null; a present but empty mentions
        // array still gives an empty SpanList.
        if (accounts == null && rooms == null && inert == null) return null
        // Spans are joined as accounts, then rooms, then inert, not sorted by start; mentionsServed
        // is true whenever the mentions field was present, even if every entry was dropped.
        return WsMessage.SpanList(
            accounts.orEmpty() + rooms.orEmpty() + inert.orEmpty(),
            mentionsServed = accounts != null,
        )
    }

    private fun fromHub(origin: String): Boolean =
        RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))

    /**
     * add returns true only the first time a host is put in, so the warning below is logged once
     * per host for the life of this object.
     */
    private val offHubSaid = Collections.synchronizedSet(HashSet<String>())

    private fun offHub(h: JSONObject, origin: String): List<WsMessage.Mention>? {
        // A missing or non-array room_links counts as 0, so nothing is logged.
        val n = h.optJSONArray("room_links")?.length() ?: 0
        if (n > 0 && offHubSaid.add(RoomRegistry.hostOf(origin))) Log.w(
            "WikWS",
            "room links from a non-hub server not drawn: ${RoomRegistry.hostOf(origin).ifBlank { "-" }} n=$n",
        )
        return null
    }

    private fun accountMentionsOf(h: JSONObject): List<WsMessage.Mention>? {
        if (!h.has("mentions") || h.isNull("mentions")) return null // absent or null
        // A mentions value that is present but not an array becomes an empty list, which still
        // marks the post as having mentions.
        return h.optJSONArray("mentions")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val m = WsMessage.Mention(
                        o.optInt("start", -1), o.optInt("end", -1),
                        str(o, "account"), str(o, "name"),
                    )
                    // A mention needs a non-blank account, start of at least 0 and end past start:
                    // start 5 with end 5 is dropped, and a missing start reads as -1 and is
                    // dropped; end is not checked against the text length.
                    if (m.account.isBlank() || m.start < 0 || m.end <= m.start) {
                        Log.w("WikWS", "mention dropped: ${o.toString().take(120)}")
                    } else add(m)
                }
            }
        } ?: emptyList()
    }

    // A blank room is kept only when the slug is "no_access".
    private fun roomLinksOf(h: JSONObject): List<WsMessage.Mention>? {
        if (!h.has("room_links") || h.isNull("room_links")) return null
        return h.optJSONArray("room_links")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Room spans carry empty account and name; room and slug read JSON null as "".
                    val m = WsMessage.Mention(
                        start = o.optInt("start", -1), end = o.optInt("end", -1),
                        account = "", name = "",
                        kind = WsMessage.SpanKind.ROOM,
                        room = if (o.isNull("room")) "" else o.optString("room", ""),
                        slug = if (o.isNull("slug")) "" else o.optString("slug", ""),
                    )
                    val unreachable = m.room.isBlank() && m.slug == "no_access"
                    // With 0..4, room "" and slug "no_access" is kept, room "" and slug "abc" is
                    // dropped, and room "r" with slug "" is dropped, since the slug must never be
                    // blank.
                    if ((m.room.isBlank() && !unreachable) || m.slug.isBlank() || m.start < 0 || m.end <= m.start) {
                        Log.w("WikWS", "room link dropped: ${o.toString().take(120)}")
                    } else add(m)
                }
            }
        } ?: emptyList()
    }

    /** Read the `inert` ranges; null when the field is absent or null. */
    private fun inertOf(h: JSONObject): List<WsMessage.Mention>? {
        if (!h.has("inert") || h.isNull("inert")) return null
        return h.optJSONArray("inert")?.let { arr ->
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Inert spans need only a valid range; account and name are left empty.
                    val m = WsMessage.Mention(
                        o.optInt("start", -1), o.optInt("end", -1), "", "",
                        kind = WsMessage.SpanKind.INERT,
                    )
                    // A range such as start 3 to end 2, or one missing start or end, is dropped
                    // with a warning.
                    if (m.start < 0 || m.end <= m.start) Log.w(
                        "WikWS",
                        "inert range dropped: ${o.toString().take(120)}",
                    ) else add(m)
                }
            }
        } ?: emptyList()
    }

    /** Map a missing/empty/JSON-null optional field back to null. */
    private fun orNull(s: String): String? = s.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * The pure optional-field rule: a JSON null reads as the default even though optString returned text for it.
     */
    fun strOf(isNull: Boolean, s: String, fallback: String = ""): String =
        if (isNull) fallback else s
}
