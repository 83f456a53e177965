/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): one room socket at /ws of
 * the small in-memory server written from the app's calls, for running and testing the app on
 * this machine. Frames are {"type", "payload"} JSON, as ConnectionModule speaks them: AUTH with a
 * session token gets AUTH_OK carrying the room, its folders, the account's read markers, the
 * history as the account reads it, who is in the room and the feature flags ("deleted_view",
 * "hashtags", "report_review", "usernames", "calls", and automatic updates on as "auto_update" and
 * "app_auto_update"), or AUTH_FAIL; the room hears PRESENCE_UPDATE as
 * sockets come and go; CALL_* frames go to WikStubCalls.relay, TRANSMIT_* frames to
 * WikStubTransfers.relay ("transmit" on as it says). MSG_SEND
 * stores a post and sends it as MSG_BROADCAST to every socket in the room, the sender's included.
 * MSG_EDIT and MSG_DELETE (the sender's own posts; the founder may delete any) answer MSG_EDITED
 * and MSG_DELETED to the room, MSG_STAR and MSG_UNSTAR MSG_STARRED to the account's sockets,
 * MSG_REACT REACTION_UPDATE to the room, FOLDER_CREATE FOLDER_CREATED, FOLDER_UPDATE (a folder's
 * name or icon, by its owner or the room's founder) FOLDER_UPDATED, and READ_UP_TO READ_MARKER
 * to the asker; PREF_UPDATE keeps the account's prefs, given back in AUTH_OK's account_prefs and sent
 * as PREF_BROADCAST to its other sockets. The room's founder lists, views and restores the posts it
 * deleted with DELETED_LIST, DELETED_SHOW and DELETED_RESTORE, answered DELETED_LIST_OK, DELETED_SHOW_OK,
 * DELETED_RESTORE_OK or DELETED_ERR. MSG_FORWARD copies a post into another room the sender is in
 * (forwarded_from naming its source) and MSG_MOVE_TO_ROOM, for the room's founder or a server
 * admin, moves it there; they answer MSG_FORWARDED and MSG_MOVED_TO_ROOM, and a moved post leaves
 * this room as MSG_DELETED.
 */
package wikstub

import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.frame
import wikstub.WikStub.Companion.userOf

/** The server side of one socket; it holds who signed in on it and which room it is in. */
internal class WikStubSocket(private val stub: WikStub) : WebSocketListener() {

    // Set by AUTH; read and written only on this socket's reader thread.
    private var account = ""
    private var label = ""
    private var walletType = ""
    private var room: WikStub.Room? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        val type = frame.optString("type", "")
        val payload = frame.optJSONObject("payload") ?: JSONObject()
        when {
            type == "AUTH" -> auth(webSocket, payload)
            // Nothing but AUTH is read before the socket is signed in.
            room == null -> return
            type == "MSG_SEND" -> send(webSocket, payload)
            type in POST_OPS -> onPost(webSocket, type, payload)
            type in DELETED_OPS -> onDeleted(webSocket, type, payload)
            type == "MSG_FORWARD" || type == "MSG_MOVE_TO_ROOM" -> relay(webSocket, type, payload)
            type == "FOLDER_CREATE" -> createFolder(webSocket, payload)
            type == "FOLDER_UPDATE" -> updateFolder(webSocket, payload)
            type == "READ_UP_TO" -> readUpTo(webSocket, payload)
            type == "PREF_UPDATE" -> prefUpdate(webSocket, payload)
            type.startsWith("CALL_") -> stub.calls.relay(webSocket, account, type, payload)
            type.startsWith("TRANSMIT_") -> stub.transfers.relay(webSocket, account, type, payload)
            else -> webSocket.send(frame("MSG_REFUSED", JSONObject().put("op", type).put("error", "not_found")))
        }
    }

    /**
     * Checks the token and opens the room named by room_id or room_slug (the default room
     * without one). A public or personal room takes the account in; a private one only its members.
     */
    private fun auth(ws: WebSocket, p: JSONObject) {
        val now = System.currentTimeMillis()
        val s = stub.signIn.session(p.optString("token", ""), now)
        if (s == null) {
            ws.send(frame("AUTH_FAIL", JSONObject().put("reason", "invalid_token")))
            ws.close(1000, "auth_failed")
            return
        }
        val key = p.optString("room_id", "").ifBlank { p.optString("room_slug", "") }
        val ok = synchronized(stub.lock) {
            val r = if (key.isBlank()) stub.defaultRoom() else stub.roomByKey(key)
            val refusal = when {
                r == null -> "room_not_found"
                r.closed && s.account !in r.members -> "not_member"
                else -> null
            }
            if (refusal != null) {
                ws.send(frame("AUTH_FAIL", JSONObject().put("reason", refusal)))
                return@synchronized null
            }
            r!!.members.putIfAbsent(s.account, WikStub.ROLE_MEMBER)
            // A second AUTH on one socket moves it to the newly named room.
            room?.sockets?.remove(ws)
            r.sockets[ws] = s.account
            room = r
            account = s.account
            label = p.optString("device_label", "")
            walletType = p.optString("wallet_type", "")
            stub.devices[account] = label to walletType
            val rooms = JSONArray()
            stub.roomsOf(s.account).forEach { rooms.put(stub.roomJson(it, s.account)) }
            JSONObject()
                .put("device_label", label)
                .put("account", s.account)
                .put("user", userOf(s.account))
                .put("room", stub.roomJson(r, s.account))
                .put("room_mode", r.mode)
                .put("rooms", rooms)
                .put("folders", JSONArray(
                    r.folders.filter { it.optString("scope") != "private" || it.optString("owner") == account },
                ))
                .put("account_prefs", stub.accountPrefs[account] ?: JSONObject())
                .put("config_sets", JSONObject().apply { stub.sets().forEach { (k, v) -> put(k, v.first) } })
                .put("read_markers", JSONObject().apply {
                    r.readAt.forEach { (k, at) -> if (k.first == account) put(k.second, at) }
                })
                .put("history", stub.historyFor(r, s.account))
                .put("presence", devicesIn(stub, r))
                .put("features", JSONObject().put("deleted_view", true).put("hashtags", true).put("report_review", true).put("usernames", true).put("payments_v2", true).put("calls", true).put("anthem", true).put("vanity", true).put("transmit", stub.transfers.direct)
                    .put("auto_update", true).put("app_auto_update", true))
        }
        if (ok == null) ws.close(1000, "room_refused") else ws.send(frame("AUTH_OK", ok))
        room?.let { r -> synchronized(stub.lock) { presence(stub, r) } }
    }

    /** Stores a text post and broadcasts it to the room. */
    private fun send(ws: WebSocket, p: JSONObject) {
        val text = p.optString("text", "")
        if (text.isBlank()) {
            ws.send(frame("MSG_REFUSED", JSONObject().put("op", "MSG_SEND").put("error", "missing_text")))
            return
        }
        val r = room ?: return
        synchronized(stub.lock) {
            val post = stub.newPost(r, account, label, walletType, p, System.currentTimeMillis()).put("text", text)
            stub.publish(r, "MSG_BROADCAST", post)
        }
    }

    /**
     * Edits, deletes, stars, unstars or reacts to the post of this room that "id" names. Only its
     * sender edits it, and only its sender or the room's founder deletes it; anything else, or an
     * unknown post, is answered MSG_REFUSED.
     */
    private fun onPost(ws: WebSocket, type: String, p: JSONObject) {
        val r = room ?: return
        val id = p.optString("id", "")
        val now = System.currentTimeMillis()
        synchronized(stub.lock) {
            val post = r.posts.firstOrNull { it.optString("id") == id }
            val mine = post?.optString("sender_account") == account
            val refusal = when {
                post == null -> "not_found"
                type == "MSG_EDIT" && !mine -> "not_yours"
                type == "MSG_DELETE" && !mine && r.members[account] != WikStub.ROLE_FOUNDER -> "not_yours"
                type == "MSG_EDIT" && p.optString("text", "").isBlank() -> "missing_text"
                type == "MSG_REACT" && p.optString("emoji", "").isBlank() -> "missing_emoji"
                else -> null
            }
            if (refusal != null || post == null) {
                ws.send(frame("MSG_REFUSED", JSONObject().put("op", type).put("id", id).put("error", refusal)))
                return
            }
            val out = JSONObject().put("id", id)
            when (type) {
                "MSG_EDIT" -> {
                    post.put("text", p.getString("text")).put("edited_at", now)
                    out.put("text", p.getString("text")).put("edited_at", now)
                    r.sockets.keys.forEach { it.send(frame("MSG_EDITED", out)) }
                }
                "MSG_DELETE" -> stub.drop(r, post, account, now)
                "MSG_STAR", "MSG_UNSTAR" -> {
                    val starred = stub.stars.getOrPut(account) { HashSet() }
                    if (type == "MSG_STAR") starred.add(id) else starred.remove(id)
                    out.put("starred", if (type == "MSG_STAR") 1 else 0)
                    stub.socketsOf(account).forEach { it.send(frame("MSG_STARRED", out)) }
                }
                else -> {
                    stub.wall.react(post, account, label, p.getString("emoji"))
                    out.put("reactions", post.getJSONObject("reactions"))
                        .put("reaction_accounts", post.getJSONObject("reaction_accounts"))
                    r.sockets.keys.forEach { it.send(frame("REACTION_UPDATE", out)) }
                }
            }
        }
    }

    /**
     * Lists, shows or restores the posts the founder deleted in this room, for the founder only;
     * anyone else gets DELETED_ERR "deleted_forbidden", and an id not among them "deleted_not_found".
     * A restored post goes back into the history in ts order and to the room as MSG_BROADCAST, or
     * FILE_READY for a file post.
     */
    private fun onDeleted(ws: WebSocket, type: String, p: JSONObject) {
        val r = room ?: return
        val id = p.optString("id", "")
        synchronized(stub.lock) {
            val d = r.deleted.firstOrNull { it.post.optString("id") == id }
            val refusal = when {
                r.members[account] != WikStub.ROLE_FOUNDER -> "deleted_forbidden"
                type != "DELETED_LIST" && d == null -> "deleted_not_found"
                else -> null
            }
            if (refusal != null) {
                ws.send(frame("DELETED_ERR", JSONObject().put("op", type).put("id", id).put("error", refusal)))
                return
            }
            if (type == "DELETED_LIST" || d == null) {
                val items = JSONArray()
                r.deleted.asReversed().forEach { items.put(row(it)) }
                ws.send(frame("DELETED_LIST_OK", JSONObject().put("room", r.id).put("items", items)))
            } else if (type == "DELETED_SHOW") {
                val text = d.post.optString("text", "").ifEmpty { d.post.optString("caption", "") }
                val files = d.post.optJSONArray("items") ?: JSONArray()
                ws.send(frame("DELETED_SHOW_OK", row(d).put("text", text).put("files", files)))
            } else {
                r.deleted.remove(d)
                stub.files.putAll(d.files)
                val at = r.posts.indexOfFirst { it.getLong("ts") > d.post.getLong("ts") }
                r.posts.add(if (at < 0) r.posts.size else at, d.post)
                ws.send(frame("DELETED_RESTORE_OK", JSONObject().put("id", id)))
                val out = frame(if (d.post.has("items")) "FILE_READY" else "MSG_BROADCAST", d.post)
                r.sockets.keys.forEach { it.send(out) }
            }
        }
    }

    /**
     * Forwards or moves the post of this room that "id" names to the room target_room_id names (its
     * id or slug). A forward needs the sender to be a member there and stores a copy from the
     * sender, with forwarded_from and its files under new ids; a move needs this room's founder or
     * a server admin (only an admin may move into a room it is not in) and takes the post itself
     * there, with the target's next number, in its place by time. Answers MSG_FORWARDED or
     * MSG_MOVED_TO_ROOM naming the target, or with "error".
     */
    private fun relay(ws: WebSocket, type: String, p: JSONObject) {
        val r = room ?: return
        val id = p.optString("id", "")
        val forward = type == "MSG_FORWARD"
        val answer = if (forward) "MSG_FORWARDED" else "MSG_MOVED_TO_ROOM"
        synchronized(stub.lock) {
            val post = r.posts.firstOrNull { it.optString("id") == id }
            val target = stub.roomByKey(p.optString("target_room_id", ""))
            val admin = account in stub.admins
            val refusal = when {
                post == null -> "not_found"
                target == null -> "room_not_found"
                target === r -> "not_allowed"
                !forward && r.members[account] != WikStub.ROLE_FOUNDER && !admin -> "not_allowed"
                account !in target.members && (forward || !admin) -> "not_member"
                else -> null
            }
            if (refusal != null || post == null || target == null) {
                ws.send(frame(answer, JSONObject().put("id", id).put("error", refusal)))
                return
            }
            val out = JSONObject().put("id", id).put("target_room_id", target.id)
                .put("target_slug", target.slug).put("target_name", target.name)
            val kind = if (post.has("items")) "FILE_READY" else "MSG_BROADCAST"
            if (forward) {
                val copy = stub.newPost(target, account, label, walletType, JSONObject(), System.currentTimeMillis())
                    .put("forwarded_from", JSONObject().put("room_id", r.id).put("room_name", r.name)
                        .put("sender_label", post.optString("sender_label")).put("id", id))
                val items = post.optJSONArray("items")
                if (items == null) copy.put("text", post.optString("text")) else {
                    // The copy's files get ids of their own, so deleting either post keeps the other's.
                    val fresh = JSONArray()
                    for (i in 0 until items.length()) {
                        val item = JSONObject(items.getJSONObject(i).toString())
                        val fileId = UUID.randomUUID().toString()
                        stub.files[item.getString("id")]?.let { stub.files[fileId] = it }
                        fresh.put(item.put("id", fileId).put("url", "/files/download/$fileId"))
                    }
                    for (k in listOf("filename", "size", "mime_type", "caption")) copy.put(k, post.opt(k))
                    copy.put("id", fresh.getJSONObject(0).getString("id")).put("items", fresh)
                        .put("url", fresh.getJSONObject(0).getString("url"))
                }
                stub.publish(target, kind, copy)
                out.put("new_id", copy.getString("id"))
            } else {
                r.posts.remove(post)
                r.sockets.keys.forEach { it.send(frame("MSG_DELETED", JSONObject().put("id", id))) }
                post.put("num", ++target.lastNum)
                val at = target.posts.indexOfFirst { it.getLong("ts") > post.getLong("ts") }
                target.posts.add(if (at < 0) target.posts.size else at, post)
                target.sockets.keys.forEach { it.send(frame(kind, post)) }
            }
            ws.send(frame(answer, out))
        }
    }


    /** A deleted post as DeletedMessagesPage lists it. */
    private fun row(d: WikStub.Deleted): JSONObject =
        JSONObject().put("id", d.post.getString("id")).put("author", d.post.optString("sender_account"))
            .put("deleted_by", d.by).put("deleted_by_role", d.role).put("deleted_at", d.at)
            .put("kind", if (d.post.has("items")) "file" else "text")

    /** Makes a folder of this room; a private one is told only to its owner's sockets here. */
    private fun createFolder(ws: WebSocket, p: JSONObject) {
        val r = room ?: return
        val name = p.optString("name", "").trim()
        if (name.isBlank()) {
            ws.send(frame("FOLDER_CREATED", JSONObject().put("error", "missing_name")))
            return
        }
        val private = p.optString("scope", "") == "private"
        val folder = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("icon", p.optString("icon", "")).put("scope", if (private) "private" else "shared")
            .put("owner", account).put("restricted", p.optBoolean("restricted", false))
        synchronized(stub.lock) {
            r.folders.add(folder)
            val out = frame("FOLDER_CREATED", folder)
            r.sockets.forEach { (s, owner) -> if (!private || owner == account) s.send(out) }
        }
    }

    /** Renames a folder of this room or changes its icon, for its owner or the room's founder. */
    private fun updateFolder(ws: WebSocket, p: JSONObject) {
        val r = room ?: return
        synchronized(stub.lock) {
            val folder = r.folders.firstOrNull { it.optString("id") == p.optString("id") }
            val refusal = when {
                folder == null -> "folder_not_found"
                folder.optString("owner") != account && r.members[account] != WikStub.ROLE_FOUNDER -> "not_allowed"
                p.has("name") && p.optString("name").isBlank() -> "missing_name"
                else -> null
            }
            if (refusal != null) {
                ws.send(frame("MSG_REFUSED", JSONObject().put("op", "FOLDER_UPDATE").put("error", refusal)))
                return
            }
            for (k in listOf("name", "icon")) if (p.has(k)) folder!!.put(k, p.optString(k).trim())
            folderUpdated(r, folder!!)
        }
    }

    /** Keeps the time this account read a folder of this room up to and answers how many posts there are newer. */
    private fun readUpTo(ws: WebSocket, p: JSONObject) {
        val r = room ?: return
        val folder = if (p.isNull("folder_id")) "" else p.optString("folder_id", "")
        val at = p.optLong("read_at", System.currentTimeMillis())
        val out = synchronized(stub.lock) {
            r.readAt[account to folder] = at
            val unread = r.posts.count {
                it.optString("folder_id") == folder && it.getLong("ts") > at && it.optString("sender_account") != account
            }
            JSONObject().put("room_id", r.id).put("folder_id", folder).put("read_at", at).put("unread", unread)
        }
        ws.send(frame("READ_MARKER", out))
    }

    /** Keeps the account prefs sent, key by key, and tells the account's other sockets (PREF_BROADCAST). */
    private fun prefUpdate(ws: WebSocket, p: JSONObject) {
        val sent = p.optJSONObject("prefs") ?: return
        synchronized(stub.lock) {
            val kept = stub.accountPrefs.getOrPut(account) { JSONObject() }
            sent.keys().forEach { kept.put(it, sent.optString(it)) }
            val out = frame("PREF_BROADCAST", JSONObject().put("prefs", kept))
            stub.socketsOf(account).forEach { if (it !== ws) it.send(out) }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        leave(webSocket)
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

    private fun leave(ws: WebSocket) {
        synchronized(stub.lock) { room?.let { r -> if (r.sockets.remove(ws) != null) presence(stub, r) } }
    }

    companion object {
        /** One device per open socket of [r], online, with its account's avatar. Call under the lock. */
        private fun devicesIn(stub: WikStub, r: WikStub.Room): JSONArray = JSONArray(r.sockets.values.map { account ->
            val (label, walletType) = stub.devices[account] ?: (userOf(account) to "")
            JSONObject().put("label", label).put("user", userOf(account)).put("account", account).put("wallet_type", walletType)
                .put("online", true).put("avatar", stub.avatars[account].orEmpty())
        })

        /** Tells [r]'s sockets who is in it now. Call under the lock. */
        internal fun presence(stub: WikStub, r: WikStub.Room) {
            val out = frame("PRESENCE_UPDATE", JSONObject().put("devices", devicesIn(stub, r)))
            r.sockets.keys.forEach { it.send(out) }
        }

        /** Tells [r]'s sockets a folder's new name or icon; a private one only its owner's. Call under the lock. */
        internal fun folderUpdated(r: WikStub.Room, folder: JSONObject) {
            val out = frame("FOLDER_UPDATED", folder)
            val owner = folder.optString("owner").takeIf { folder.optString("scope") == "private" }
            r.sockets.forEach { (s, a) -> if (owner == null || a == owner) s.send(out) }
        }

        /** The frames [onPost] answers. */
        val POST_OPS = setOf("MSG_EDIT", "MSG_DELETE", "MSG_STAR", "MSG_UNSTAR", "MSG_REACT")

        /** The frames [onDeleted] answers. */
        val DELETED_OPS = setOf("DELETED_LIST", "DELETED_SHOW", "DELETED_RESTORE")
    }
}
