/*
 * Converts room posts between JSON text and app types. read wraps a parsed JSON object as an
 * editable map. decode turns a stored post into a history item tagged with its origin. pendingWire
 * builds the JSON for a send that is not yet confirmed. Parse failures in read and decode yield
 * null instead of throwing, and decode also logs a warning.
 */
package xyz.elmetor.wik

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object JsonRoomCodec : RoomCodec {
    override fun read(wire: String): WireMap? = try {
        JsonWireMap(JSONObject(wire))
    } catch (_: Exception) {
        null
    }

    override fun decode(wire: String, origin: String): WsMessage.HistoryItem? = try {
        PostWire.historyItem(JSONObject(wire), origin)
    } catch (e: Exception) {
        Log.w("WikStore", "stored post unreadable: ${e.message}")
        null
    }

    override fun pendingWire(id: String, p: PendingSend, ts: Long): String {
        val o = JSONObject()
        o.put("id", id)
        o.put("ts", ts)
        o.put("sender_label", p.label)
        o.put("sender_account", p.account)
        o.put("folder_id", p.folder)
        p.replyToId?.let { o.put("reply_to_id", it) }
        p.replySnippet?.let { o.put("reply_snippet", it) }
        p.replySenderLabel?.let { o.put("reply_sender_label", it) }

        if (p.isFile) {
            // The URL list is padded to the number of names so that urls[i] below always exists,
            // and a missing preview becomes an empty string.
            val urls = p.names.indices.map { p.previews.getOrNull(it) ?: "" }
            o.put("filename", p.names.firstOrNull() ?: "file")
            o.put("size", p.sizes.firstOrNull() ?: 0L)
            o.put("url", urls.firstOrNull() ?: "")
            o.put("mime_type", p.mimes.firstOrNull() ?: "application/octet-stream")
            if (p.text.isNotEmpty()) o.put("caption", p.text)
            // The top-level fields always describe the first file. The items array is added only
            // for two or more files, and each file gets its own id, such as "p1/0" and "p1/1".
            if (p.names.size > 1) {
                val arr = JSONArray()
                for (i in p.names.indices) {
                    val f = JSONObject()
                    f.put("id", "$id/$i")
                    f.put("filename", p.names[i])
                    f.put("size", p.sizes.getOrNull(i) ?: 0L)
                    f.put("url", urls[i])
                    f.put("mime_type", p.mimes.getOrNull(i) ?: "application/octet-stream")
                    arr.put(f)
                }
                o.put("items", arr)
            }
        } else {
            o.put("text", p.text)
        }
        return o.toString()
    }
}
