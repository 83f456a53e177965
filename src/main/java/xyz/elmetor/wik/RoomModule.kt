/*
 * Keeps the UI's view of one chat room in step with a RoomStore: inbound WsMessage frames and
 * local actions become store writes, and the results return to the Callback. Every write goes
 * through commit(), which stamps it with mGen and with genOf(mOrigin), runs it via exec and posts
 * its result back via post. On main, a result is dropped if unregister() was called or mGen moved;
 * open(), clearState() and an AUTH_OK that changes the key all bump mGen. A failed write either
 * delivers a fallback built from the frame or asks onResyncWanted(), at most once per
 * RESYNC_MIN_MS.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * A room as the UI sees it.
 *
 * exec() orders the store writes, post() lands their results on the main
 * thread. A result is delivered only while the room that launched the write
 * is still the open one.
 */
class RoomModule(
    private val appCtx: Context?,
    private val cb: Callback,
    private val storeOf: (Boolean) -> RoomStore = defaultStores(appCtx),
    private val exec: (Runnable) -> Unit = { RoomStore.writer.execute(it) },
    private val post: (Runnable) -> Unit = { mainHandler.post(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val genOf: (String) -> Long = AccountScope::gen,
) {

    /** Receives the room's changes; store results arrive on the main thread via post(). */
    interface Callback {
        /**
         * Gets the rows the store holds after AUTH_OK replaced the history, or, if that write
         * failed, the frame's items each wrapped as ShownPost(item, 0); onPresenceUpdated always
         * follows with the presence from the same AUTH_OK.
         */
        fun onHistoryLoaded(items: List<ShownPost>)
        /** Rows read from the store on open() and refresh(). */
        fun onStoredHistory(items: List<ShownPost>) {}
        /** A delta: rows changed in the store and ids removed from it. */
        fun onRows(change: RoomChange) {}
        /** A store write without a fallback failed; the history should be asked again. */
        fun onResyncWanted() {}
        /**
         * Called right after onRows for the same arrival, also when the row came from the fallback
         * rather than the store.
         */
        fun onMessageAdded(message: WsMessage.MsgBroadcast)
        /**
         * Follows onRows exactly as onMessageAdded does, for a File item.
         */
        fun onFileReady(file: WsMessage.FileReady)
        /**
         * Called before onRows carries the removal, whether the store delete succeeded or failed.
         */
        fun onMessageDeleted(id: String)
        /**
         * Called after onRows of the clearing; a failed clear delivers neither and asks for a
         * resync instead.
         */
        fun onHistoryCleared()
        /**
         * Called after the patch, even when the wire could not be read and no row changed.
         */
        fun onFileReplaced(file: WsMessage.FileReplaced)
        fun onFileItems(msg: WsMessage.FileItems)
        /**
         * Called straight from handleInbound for presence frames, after every AUTH_OK history and
         * again by refresh() with the held list.
         */
        fun onPresenceUpdated(devices: List<WsMessage.PresenceDevice>)
        /**
         * The overloads chain downward by default, and handleReactionUpdate always calls the
         * four-argument one, so overriding any single form is enough to receive updates.
         */
        fun onReactionsUpdated(id: String, reactions: Map<String, List<String>>) {}
        /** With the accounts per emoji. */
        fun onReactionsUpdated(
            id: String, reactions: Map<String, List<String>>,
            accounts: Map<String, List<String>>,
        ) = onReactionsUpdated(id, reactions)
        /** With the reacting faces as well. */
        fun onReactionsUpdated(
            id: String, reactions: Map<String, List<String>>,
            accounts: Map<String, List<String>>,
            faces: WsMessage.ReactionFaces?,
        ) = onReactionsUpdated(id, reactions, accounts)
        /**
         * Gets the frame's own text and mentions, whether or not the stored row changed.
         */
        fun onMessageEdited(id: String, text: String, editedAt: Long, mentions: List<WsMessage.Mention>)
        /**
         * Called for inbound star frames only; star() patches the store without it.
         */
        fun onMessageStarChanged(id: String, starred: Boolean)
        /**
         * Gets the prefs directly, with no store write and no room check.
         */
        fun onAccountPrefsReceived(prefs: Map<String, String>)
    }

    // Null means no room; AUTH_OK may replace it with the key built from what the server reports.
    private var mKey: RoomKey? = null
    // The key open() was last called with; kept apart from mKey so that repeating open() with the
    // same arguments after AUTH_OK changed mKey is still a no-op.
    private var mOpenedAs: RoomKey? = null
    private var mPresence: List<WsMessage.PresenceDevice> = emptyList()
    // Bumped on every room change; commit(), afterWrites() and pendingOf() capture it and drop
    // their result on main if it differs.
    private var mGen = 0
    // Passed to store writes and to genOf() in commit().
    private var mOrigin = ""
    /** Server of the current connection; AUTH_OK falls back to it for the key. */
    private var mServer = ""
    /**
     * Resyncs are asked at most once per RESYNC_MIN_MS. Starts at half of
     * Long.MIN_VALUE so the difference to now() cannot overflow.
     */
    private var mLastResync = Long.MIN_VALUE / 2
    /** Trace lines are thinned to one per (op, key, folder, dropped) every TRACE_SAME_MS. */
    private val mTraced = HashMap<String, Long>()

    /** The open room's identity. */
    fun currentKey(): RoomKey? = mKey

    /** With no room open a frame goes under PLACEHOLDER; after clearState() it is dropped. */
    private fun keyFor(op: String): RoomKey? = mKey ?: when {
        // open() and AUTH_OK both set mKey when they reset mClosed, so PLACEHOLDER is only used
        // before any room has been opened.
        mClosed -> { RoomStore.info("frame=$op dropped: the room was closed (key cleared)"); null }
        else -> PLACEHOLDER
    }

    // Runs on main from commit()'s posted block, once per delivered or dropped result.
    private fun trace(op: String, r: Any?, dropped: Boolean = false) {
        val k = mKey ?: PLACEHOLDER
        // n counts changed rows plus removed ids for a RoomChange, or the size of a list such as a
        // history; folder comes from the first changed row.
        val (n, folder) = when (r) {
            is RoomChange -> (r.changed.size + r.removed.size) to
                (r.changed.firstOrNull()?.item?.let(::folderOf) ?: "-")
            is List<*> -> r.size to "-"
            else -> 0 to "-"
        }
        val line =
            "frame=$op key=${short(k.server)}|${short(k.account)}|${short(k.room)} " +
            "persists=${if (k.persists) "y" else "n"} keyNull=${if (k != PLACEHOLDER) "n" else "y"} " +
            "delivered=${if (dropped) "dropped" else n} folder=$folder"
        val t = now()
        val seen = "$op|$k|$folder|$dropped"
        // Example with TRACE_SAME_MS 2000: a line printed at t=1000 is skipped at t=2500 since
        // 1000 > 500, and printed again at t=3500. An unseen entry defaults to Long.MIN_VALUE / 2,
        // which never passes the test.
        if ((mTraced[seen] ?: (Long.MIN_VALUE / 2)) > t - TRACE_SAME_MS) return
        // Once more than 64 entries are held the map is emptied, which lets those lines print
        // again at once.
        if (mTraced.size > 64) mTraced.clear()
        mTraced[seen] = t
        RoomStore.info(line)
    }

    // Blank parts print as "-", others are cut to their first 8 characters.
    private fun short(s: String) = if (s.isBlank()) "-" else s.take(8)

    // An empty folderId prints as two quote marks so it differs from the "-" used when there is no
    // row.
    private fun folderOf(it: WsMessage.HistoryItem) =
        when (it) { is WsMessage.HistoryItem.Message -> it.folderId; is WsMessage.HistoryItem.File -> it.folderId }
            .ifEmpty { "\"\"" }

    /** Set by clearState(): frames without a key are dropped until a room opens again. */
    private var mClosed = false

    // Written by register()/unregister() and read inside posted blocks and resync(); @Volatile
    // makes each write visible to other threads.
    @Volatile
    private var mDead = false

    /** Deliveries resume. */
    fun register() {
        mDead = false
    }
    /** Pending deliveries are dropped from now on. */
    fun unregister() {
        mDead = true
    }

    /**
     * Opens a room before its handshake; a null account counts as "".
     * Stored history is delivered when the key persists.
     */
    fun open(origin: String, server: String, account: String?, room: String) {
        // Origin and server are taken even when the call turns out to be a repeat and returns
        // below.
        mOrigin = origin
        mServer = server
        val key = RoomKey(server, account ?: "", room)
        // A repeat gets no generation bump and no new store read.
        if (key == mKey || key == mOpenedAs) return
        mOpenedAs = key
        mClosed = false
        mKey = key
        // late deliveries for the previous room are dropped
        mGen++
        if (!key.persists) return
        val now = now()
        // Time and origin are fixed on main before the write runs; the store is also told whether
        // any upload counted in uploadsAlive is in flight. A failed read delivers an empty list
        // rather than asking for a resync.
        commit("open",
            write = { store(key).open(key, origin, now, uploadsAlive.get() > 0) },
            fallback = { emptyList<ShownPost>() },
            deliver = { cb.onStoredHistory(it) })
    }

    /** Records the origin and server now serving the room. */
    fun serving(origin: String, server: String) {
        // Key and generation stay as they are; only later writes and AUTH_OK's server fallback see
        // the new values.
        mOrigin = origin
        mServer = server
    }

    /** Re-reads the open room from the store and repeats the last presence. */
    fun refresh() {
        val key = mKey ?: return
        // The origin is fixed on main, as in open(); now() is read on the writer when the write runs.
        val origin = mOrigin
        commit("refresh",
            write = { store(key).open(key, origin, now(), uploadsAlive.get() > 0) },
            fallback = { emptyList<ShownPost>() },
            deliver = { cb.onStoredHistory(it) })
        // Runs at once, so onPresenceUpdated reaches the UI before the posted onStoredHistory.
        if (mPresence.isNotEmpty()) cb.onPresenceUpdated(mPresence)
    }

    /** Routes one inbound frame. */
    fun handleInbound(message: WsMessage) {
        // Presence and pref frames go straight to the callback; all others become store writes via
        // arrive(), patchFrame(), patchLocal() or commit().
        when (message) {
            is WsMessage.AuthOk -> handleAuthOk(message)
            is WsMessage.MsgBroadcast -> handleMsgBroadcast(message)
            is WsMessage.MsgDeleted -> handleMsgDeleted(message)
            is WsMessage.MsgEdited -> handleMsgEdited(message)
            is WsMessage.FileReplaced -> {
                val id = message.id; val frame = message.wire
                // RoomPatch.fileReplaced patches the stored row from the frame read off the wire;
                // onFileReplaced runs afterwards.
                patchFrame(id, frame, RoomPatch::fileReplaced) { cb.onFileReplaced(message) }
            }
            is WsMessage.FileItems -> {
                val id = message.id; val frame = message.wire
                patchFrame(id, frame, RoomPatch::fileItems) { cb.onFileItems(message) }
            }
            is WsMessage.HistoryCleared -> handleHistoryCleared()
            is WsMessage.MsgStarred -> handleMsgStarred(message)
            is WsMessage.MsgMoved -> handleMsgMoved(message)
            is WsMessage.FileReady -> handleFileReady(message)
            is WsMessage.PresenceUpdate -> handlePresenceUpdate(message)
            is WsMessage.ReactionUpdate -> handleReactionUpdate(message)
            is WsMessage.PrefBroadcast -> cb.onAccountPrefsReceived(message.prefs)
            else -> {} // frames of the connection, not of the open room
        }
    }

    /** Forgets the open room; deliveries already queued for it are dropped. */
    fun clearState() {
        mPresence = emptyList()
        // With mKey null and mClosed set, writes that default to mKey return early and keyFor()
        // callers stop.
        mKey = null
        // a frame already on its way may still arrive, and keyFor() must not
        // bring the room back for it
        mClosed = true
        // Lets open() with the room just closed run fully instead of being taken for a repeat.
        mOpenedAs = null
        // Writes already queued still reach the store, but their results are dropped on main.
        mGen++
    }

    /**
     * Deletes the open room's rows from its store, on the writer. Best effort:
     * a failure is only logged.
     */
    fun purgeRoom() {
        val key = mKey ?: return
        // Goes straight to exec rather than commit(): no generation or account check, no delivery
        // and no resync on failure.
        exec {
            try { store(key).purge(key) }
            catch (e: Exception) { Log.e("WikStore", "purge failed", e) }
        }
    }

    /** Stars or unstars a message in the store. */
    fun star(id: String, on: Boolean) = patchLocal(id) { RoomPatch.starred(it, on); true }

    /**
     * Run a closure after every write issued so far, back on the main
     * thread; it is dropped if the room changed meanwhile.
     */
    fun afterWrites(r: () -> Unit) {
        val gen = mGen
        // Two hops: exec queues r behind earlier writes, then post moves it to main, where mDead
        // and the captured mGen are checked.
        exec { post { if (!mDead && gen == mGen) r() } }
    }

    /**
     * Admits a pending send to the store.
     *
     * @param sendKey the room the send belongs to; defaults to the open one.
     * @return the key the row went to, or null when nothing was written
     *   (the room was closed).
     */
    fun addPending(id: String, p: PendingSend, sendKey: RoomKey? = mKey): RoomKey? {
        // An explicit sendKey wins even for another room; with neither, keyFor() gives PLACEHOLDER
        // before any room was opened and null after clearState().
        val key = sendKey ?: keyFor("addPending") ?: return null
        // Time and origin are fixed at the call, so the stored row and a fallback row agree.
        val ts = now()
        val origin = mOrigin
        // On a failed write, pendingShown builds the rows from the same arguments, so the send
        // still shows though it is not kept.
        commit("addPending",
            write = { store(key).addPending(key, origin, id, p, ts) },
            fallback = { store(key).pendingShown(origin, id, p, ts) },
            deliver = { if (key == mKey) cb.onRows(it) })
        // Returned before the writer runs, so a failed write does not make it null; rows for a
        // room no longer open are written but not delivered.
        return key
    }

    // Tells the store that the upload clientId now has the server's postId; a failed write asks
    // for a resync, as there is no fallback, and empty changes or changes for another room are not
    // delivered.
    fun ackUpload(clientId: String, postId: String, key: RoomKey? = mKey) {
        if (key == null) return
        commit("ackUpload",
            write = { store(key).ackUpload(key, clientId, postId) },
            fallback = null,
            deliver = { if (!it.empty && key == mKey) cb.onRows(it) })
    }

    /** Marks a pending send as failed in the store. */
    fun failSend(clientId: String, key: RoomKey? = mKey) {
        // The key is taken at the call, so a failure reported after a room switch still marks the
        // row in the room that sent it.
        if (key == null) return
        val origin = mOrigin
        commit("failSend",
            write = { store(key).fail(key, origin, clientId) },
            fallback = null,
            deliver = { if (!it.empty && key == mKey) cb.onRows(it) })
    }

    /** Removes a row from the store and the screen. */
    fun removeLocal(id: String, key: RoomKey? = mKey) {
        if (key == null) return
        // If the store write fails the removal is still delivered, so the row leaves the screen
        // even though the store may still hold it.
        commit("removeLocal",
            write = { store(key).remove(key, id) },
            fallback = { RoomChange(emptyList(), listOf(id)) },
            deliver = { if (key == mKey) cb.onRows(it) })
    }

    /**
     * Reads the pending row behind an id; the answer is dropped if the room
     * changed meanwhile. A failed read answers null.
     */
    fun pendingOf(id: String, answer: (StoredRow?) -> Unit) {
        // With no room open the answer comes at once on the calling thread, not through post.
        val key = mKey ?: return answer(null)
        val gen = mGen
        exec {
            // Any exception becomes null, so the caller cannot tell a failed read from a missing
            // row.
            val row = try { store(key).pendingOf(key, id) } catch (e: Exception) { null }
            post { if (!mDead && gen == mGen) answer(row) }
        }
    }

    // ── the key IS what AUTH_OK says ─────────────────────────────────────
    private fun handleAuthOk(msg: WsMessage.AuthOk) {
        // Room id: the frame's non-blank id, else the open room's, else "". Example: a blank
        // room.id with room r1 open keeps r1.
        val id = msg.room?.id?.ifBlank { null } ?: mKey?.room ?: ""
        // Server: mServer from open() or serving(), else the open key's server.
        val server = mServer.ifBlank { mKey?.server ?: "" }
        val key = RoomKey(server, msg.account, id)
        // the previous key is handed to the store only when it is another
        // room of the same server and account
        val previous = mKey?.takeIf {
            // Example: moving from room A to B on the same server and account passes A; another
            // account, or the same key again, passes null.
            it != key && it.server == key.server && it.account == key.account
        }
        // A repeated AUTH_OK for the same key keeps the generation, so writes already queued still
        // deliver.
        if (key != mKey) {
            mKey = key
            mGen++  // deliveries stamped before now are dropped
        }
        // An AUTH_OK after clearState() lets keyless frames be handled again.
        mClosed = false
        mPresence = msg.presence
        val origin = mOrigin
        // Example: 3 history items with 2 wire strings pair every item with "" instead of
        // misaligning them.
        val frames = if (msg.historyWire.size == msg.history.size)
            msg.history.zip(msg.historyWire) else msg.history.map { it to "" }
        // Presence and time are captured now, so a later PresenceUpdate does not change what is
        // delivered with this history.
        val presence = mPresence
        val now = now()
        commit("replace",
            write = { store(key).replace(key, origin, frames, now, previous) },
            fallback = { frames.map { (item, _) -> ShownPost(item, 0) } },
            deliver = { cb.onHistoryLoaded(it); cb.onPresenceUpdated(presence) })
    }

    /**
     * One live frame into the store, then the screen. A non-blank wire is
     * decoded by the store; otherwise the fallback builds the item from the frame.
     */
    private fun arrive(id: String, wire: String, fallback: () -> WsMessage.HistoryItem, then: () -> Unit) {
        // Decoding runs inside the writer task, off main.
        val key = keyFor("arrive") ?: return
        val origin = mOrigin
        // Set inside the write so that a failure after decoding reuses the decoded item in the
        // fallback; if decoding itself threw, fallback() builds it again.
        var rec: WsMessage.HistoryItem? = null
        commit("arrive",
            write = { val store = store(key); val item = wire.takeIf(String::isNotBlank)?.let { store.decode(it, origin) } ?: fallback(); rec = item; store.arrive(key, origin, item, wire) },
            fallback = { RoomChange(listOf(ShownPost(rec ?: fallback(), 0)), emptyList()) },
            deliver = { cb.onRows(it); then() })
    }

    private fun handleMsgBroadcast(msg: WsMessage.MsgBroadcast) {
        // The item is built from the frame's own fields only when the wire is blank or decodes to
        // null.
        arrive(msg.id, msg.wire, {
            WsMessage.HistoryItem.Message(
                id = msg.id, text = msg.text, senderLabel = msg.senderLabel, senderUser = msg.senderUser,
                walletType = msg.walletType, ts = msg.ts, replyToId = msg.replyToId,
                replySnippet = msg.replySnippet, replySenderLabel = msg.replySenderLabel,
                forwardedFrom = msg.forwardedFrom, editedAt = msg.editedAt,
                senderAvatar = msg.senderAvatar, senderAccount = msg.senderAccount,
                colorAccount = msg.colorAccount, num = msg.num, mentions = msg.mentions,
                folderId = msg.folderId)
        }) { cb.onMessageAdded(msg) }
    }

    private fun handleFileReady(msg: WsMessage.FileReady) {
        // Same path as a broadcast, with a File item carrying the frame's items and caption.
        arrive(msg.id, msg.wire, {
            WsMessage.HistoryItem.File(
                id = msg.id, filename = msg.filename, size = msg.size, url = msg.url,
                mimeType = msg.mimeType, senderLabel = msg.senderLabel, senderUser = msg.senderUser,
                walletType = msg.walletType, ts = msg.ts, caption = msg.caption,
                replyToId = msg.replyToId, replySnippet = msg.replySnippet,
                replySenderLabel = msg.replySenderLabel, forwardedFrom = msg.forwardedFrom,
                items = msg.items, senderAvatar = msg.senderAvatar,
                senderAccount = msg.senderAccount, colorAccount = msg.colorAccount,
                num = msg.num, mentions = msg.mentions, folderId = msg.folderId)
        }) { cb.onFileReady(msg) }
    }

    private fun handleMsgDeleted(msg: WsMessage.MsgDeleted) {
        val key = keyFor("delete") ?: return
        // A failed delete still delivers the removal of msg.id.
        commit("delete", { store(key).remove(key, msg.id) },
            { RoomChange(emptyList(), listOf(msg.id)) },
            { cb.onMessageDeleted(msg.id); cb.onRows(it) })
    }

    private fun handleMsgEdited(msg: WsMessage.MsgEdited) =
        patchFrame(msg.id, msg.wire, { r, f -> RoomPatch.edit(r, f); true }) {
            cb.onMessageEdited(msg.id, msg.text, msg.editedAt, msg.mentions.orEmpty())
        }

    /** The room's history was cleared; the store clears with it. */
    private fun handleHistoryCleared() {
        val key = keyFor("cleared") ?: return
        val origin = mOrigin
        // No fallback: a failed clear delivers nothing and asks for a resync.
        commit("cleared", { store(key).cleared(key, origin) }, null,
            { cb.onRows(it); cb.onHistoryCleared() })
    }

    // Unlike star(), this passes a then, so the UI hears of the change even when no stored row
    // matched.
    private fun handleMsgStarred(msg: WsMessage.MsgStarred) =
        patchLocal(msg.id, { cb.onMessageStarChanged(msg.id, msg.starred) }) {
            RoomPatch.starred(it, msg.starred); true
        }

    /** A message moved to another folder. */
    private fun handleMsgMoved(msg: WsMessage.MsgMoved) =
        patchLocal(msg.id) { RoomPatch.moved(it, msg.folderId, msg.scope); true }

    /** Presence is held here so refresh() can repeat it. */
    private fun handlePresenceUpdate(msg: WsMessage.PresenceUpdate) {
        mPresence = msg.devices
        cb.onPresenceUpdated(msg.devices)
    }

    private fun handleReactionUpdate(msg: WsMessage.ReactionUpdate) =
        patchFrame(msg.id, msg.wire, { r, f -> RoomPatch.reactions(r, f); true }) {
            // The store is patched from the wire, while the callback gets the frame's maps and
            // faces directly.
            cb.onReactionsUpdated(msg.id, msg.reactions, msg.accounts, msg.faces)
        }

    /**
     * Patches the stored row by id with the frame read from the wire; a frame
     * that cannot be read changes nothing.
     */
    private fun patchFrame(
        id: String,
        wire: String,
        f: (WireMap, WireMap) -> Boolean,
        then: () -> Unit,
    ) {
        val key = keyFor("patch") ?: return
        val origin = mOrigin
        commit("patch", {
            val store = store(key); val frame = store.read(wire)
            // then() runs for every result that reaches main, including RoomChange.NONE; onRows
            // only for a non-empty change.
            if (frame == null) RoomChange.NONE else store.patch(key, origin, id) { f(it, frame) }
        }, null, { if (!it.empty) cb.onRows(it); then() })
    }

    // Like patchFrame(), but f patches the row from local data, with no wire to read.
    private fun patchLocal(id: String, then: () -> Unit = {}, f: (WireMap) -> Boolean) {
        val key = keyFor("patchLocal") ?: return
        val origin = mOrigin
        commit("patchLocal",
            { store(key).patch(key, origin, id, f) }, null,
            { if (!it.empty) cb.onRows(it); then() })
    }

    // Which store a key uses rests on key.persists alone.
    private fun store(key: RoomKey): RoomStore = storeOf(key.persists)

    /**
     * Write and deliver to the room that launched the write — a slow write
     * landing on main after a switch must not paint its delta into the room
     * that is open now. A failed write falls back, or asks for a resync when
     * there is no fallback.
     */
    private fun <T : Any> commit(
        op: String,
        write: () -> T?,
        /** What to deliver when the write fails; null asks for a resync instead. */
        fallback: (() -> T?)?,
        deliver: (T) -> Unit,
    ) {
        // Captured on main at the call and compared again on main when the result lands.
        val gen = mGen
        val account = mOrigin
        // genOf() is asked for mOrigin now and again on the writer; if the two answers differ the
        // write is skipped, with no fallback and no resync.
        val generation = genOf(account)
        exec {
            // the account must not have changed since the frame
            if (genOf(account) != generation) {
                RoomStore.log("$op not written: the account changed since the frame")
                return@exec
            }
            val r = try { write() } catch (e: Exception) {
                val how = if (fallback != null) "drawn from the frame, not kept" else "history asked again"
                RoomStore.log("store write failed ($op): $e -- $how")
                // Example: a failing removeLocal delivers RoomChange(emptyList(), listOf(id)); a
                // failing ackUpload posts resync("ackUpload") and delivers nothing.
                if (fallback != null) fallback() else { post { resync(op) }; null }
            }
            // A null result, from write or fallback, posts nothing.
            if (r != null) post {
                // Dropped results are still traced, marked as dropped.
                if (mDead || gen != mGen) trace(op, r, dropped = true)
                else { trace(op, r); deliver(r) }
            }
        }
    }

    private fun resync(op: String) {
        // After unregister() no resync is asked and mLastResync stays unchanged.
        if (mDead) return
        val t = now()
        // Example: a resync at t=100000 sets mLastResync; one at t=120000, 20000 ms later, is
        // skipped; one at t=130000 goes through.
        if (t - mLastResync < RESYNC_MIN_MS) {
            RoomStore.log("resync after $op skipped: one asked ${t - mLastResync} ms ago")
            return
        }
        mLastResync = t
        cb.onResyncWanted()
    }

    fun loadPrefs() {}

    fun savePrefs() {}

    companion object {
        /** Minimum interval between two resync requests. */
        const val RESYNC_MIN_MS = 30_000L
        /** Window in which a repeated trace line is not printed again. */
        const val TRACE_SAME_MS = 2_000L

        /**
         * Created on first use and shared by every RoomModule that uses the default post.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Persistent keys use the app's store; the rest, and a module without
         * a context, share one in-memory store.
         */
        private fun defaultStores(ctx: Context?): (Boolean) -> RoomStore {
            // Made on the first non-persisting use and held by the returned function, so each
            // module built with the default factory gets its own in-memory store.
            val memory = lazy { RoomStore(backend = MemoryRoomBackend(), codec = JsonRoomCodec) }
            return { persists -> if (persists && ctx != null) RoomStore.get(ctx) else memory.value }
        }

        // uploads in flight, process-wide; the store's open() is told whether any are
        val uploadsAlive = AtomicInteger()

        /** Key used for frames that arrive before any room is open. */
        val PLACEHOLDER = RoomKey("", "", "")
    }
}
