/*
 * Caches each room's server posts as wire strings, next to the user's own unsettled sends, and
 * reconciles the two whenever the server delivers posts. open, replace and arrive match pending
 * rows against server posts through acks, and drop or fail them as they settle. Writes feed wrote,
 * which keeps a running byte estimate in approx and calls enforceCap when it passes capBytes.
 * Deletes and purges leave tombstones stamped with epoch, so a wall task bracketed by wallAsk and
 * wallDone cannot save those rows back. The companion holds the shared instance and a single
 * writer thread for background purges.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * Decisions of the room cache. Each row keeps the wire string the server
 * sent. Rows and SQLite are in [backend]; reading and writing the wire is in
 * [codec].
 *
 * Eviction keeps the total saved size under [capBytes] by removing whole
 * rooms, least recently opened first. The open room is never evicted; if it
 * alone is over the cap it stays whole, and the log says so.
 */
class RoomStore(
    private val backend: RoomBackend,
    private val codec: RoomCodec,
    var capBytes: Long = CAP_BYTES,
) {

    /** The store would not take changes; callers check before an observable effect. */
    val refused: Boolean get() = backend.refused

    /**
     * Passes straight to the codec; origin is handed on untouched.
     */
    fun decode(wire: String, origin: String): WsMessage.HistoryItem? = codec.decode(wire, origin)

    /**
     * A blank wire never reaches the codec and yields null.
     */
    fun read(wire: String): WireMap? = if (wire.isBlank()) null else codec.read(wire)

    /**
     * Pairs the decoded post with the row's own state, and yields null when the wire does not
     * decode, so callers using mapNotNull silently skip such rows.
     */
    private fun shown(row: StoredRow, origin: String): ShownPost? =
        codec.decode(row.wire, origin)?.let { ShownPost(it, row.state) }

    /** What every opening shows: server rows plus the sends still owed. */
    fun open(key: RoomKey, origin: String, now: Long, uploadAlive: Boolean): List<ShownPost> {
        // A refused store shows nothing and records no opening.
        if (refused) return emptyList()
        // Stamps the room as opened at now before reading it.
        backend.opened(key, now)
        val rows = backend.rows(key)
        // With no live upload, a send pending past the TTL is shown as failed.
        val doomed = rows.filter {
            // Example: madeAt 1_000 and now 700_000 give 699_000 > 600_000, so with no live upload
            // the row is doomed. A row exactly PENDING_TTL_MS old is not, because the test is
            // strict.
            it.state == STATE_PENDING && !uploadAlive && now - it.madeAt > PENDING_TTL_MS
        }
        if (doomed.isNotEmpty()) {
            // Doomed rows are rewritten as failed, so the change persists past this call.
            backend.put(key, doomed.map { it.copy(state = STATE_FAILED) })
        }
        // Reads the rows again only when something was rewritten, so the returned states match
        // what is saved.
        return (if (doomed.isEmpty()) rows else backend.rows(key)).mapNotNull { shown(it, origin) }
    }

    /**
     * The server's window replaces the room: every confirmed row goes, the
     * parsed posts are saved, and only the unsettled rows none of them
     * acknowledges survive.
     */
    fun replace(
        key: RoomKey,
        origin: String,
        parsed: List<Pair<WsMessage.HistoryItem, String>>,
        now: Long,
        carryFrom: RoomKey? = null,
    ): List<ShownPost> {
        // With a refused store only the server's posts are shown and no unsettled row is kept.
        if (refused) return parsed.map { (it, _) -> ShownPost(it, STATE_SERVER) }
        // The transaction yields the adopted unsettled rows, which are returned after the server
        // posts.
        val kept = backend.tx {
            // Unsettled rows saved under [carryFrom] move to this room.
            var carried = emptyList<StoredRow>()
            // Carrying from the same room is skipped, because its unsettled rows are already read
            // below.
            if (carryFrom != null && carryFrom != key) {
                carried = backend.rows(carryFrom).filter { it.state != STATE_SERVER }
                // Carried rows leave the old room here and are saved under key by the put further
                // down, inside the same transaction.
                backend.delete(carryFrom, carried.map { it.id })
            }
            // Sorting by madeAt lets the oldest unsettled row claim a matching post first.
            val kept = (backend.rows(key).filter { it.state != STATE_SERVER } + carried)
                .sortedBy { it.madeAt }
            // Each server post acknowledges at most one unsettled row; those rows drop out.
            val facts = parsed.map { PostFacts.of(it.first) }.toMutableList()
            // Example: pending rows "hi" made at 10 and at 20, and one server post "hi". The row
            // made at 10 takes the post and its fact is removed, so the row made at 20 survives as
            // unacked.
            val unacked = kept.filter { row ->
                val i = facts.indexOfFirst { acks(row, it) }
                if (i >= 0) {
                    facts.removeAt(i)
                    false
                } else {
                    true
                }
            }
            // A text send still pending past the TTL is marked failed.
            val adopted = unacked.map { req ->
                val owner = req.pend
                // Only text sends with a pend can go stale here; file sends stay pending. Unlike
                // open, whether an upload is alive is not checked.
                val stale = req.state == STATE_PENDING &&
                    owner != null && !owner.isFile && now - req.madeAt > PENDING_TTL_MS
                // Rows that are not stale are carried over unchanged.
                if (stale) req.copy(state = STATE_FAILED) else req
            }
            // Every saved row is dropped, including server rows outside the new window, before the
            // window and the adopted rows are written back.
            backend.deleteRoom(key)
            // Posts whose wire is blank are returned for display but never saved.
            backend.put(key, parsed.filter { it.second.isNotBlank() }.map { (h, w) -> rowOf(h, w) } + adopted)
            backend.opened(key, now)
            adopted
        }
        // Setting approx to -1 makes the next wrote sum the room sizes from the backend again,
        // because the rewrite can shrink or grow the total by any amount.
        approx = -1L
        // Adding zero bytes only forces that recount and the cap check.
        wrote(key, 0)
        // The result lists the server posts in parsed order, then the surviving unsettled rows in
        // madeAt order.
        return parsed.map { (h, _) -> ShownPost(h, STATE_SERVER) } +
            kept.mapNotNull { shown(it, origin) }
    }

    /**
     * A live post from the server. The oldest unsettled row it acknowledges
     * is deleted, and its id reported as removed.
     */
    fun arrive(key: RoomKey, origin: String, item: WsMessage.HistoryItem, wire: String): RoomChange {
        // A refused store still shows the post but reports nothing removed.
        if (refused) return RoomChange(listOf(ShownPost(item, STATE_SERVER)), emptyList())
        val facts = PostFacts.of(item)
        val acked = backend.tx {
            // Only the oldest unsettled row that the post acknowledges is deleted; later
            // duplicates remain.
            val ack = backend.rows(key).filter { it.state != STATE_SERVER }
                .sortedBy { it.madeAt }.firstOrNull { acks(it, facts) }
            if (ack != null) backend.delete(key, listOf(ack.id))
            // A blank wire is shown but not saved.
            if (wire.isNotBlank()) backend.put(key, listOf(rowOf(item, wire)))
            ack?.id
        }
        // Only the added wire is counted; the bytes of the deleted acknowledged row are not
        // subtracted from approx.
        wrote(key, utf8(wire))
        return RoomChange(listOf(ShownPost(item, STATE_SERVER)), listOfNotNull(acked))
    }

    /** Edits one saved post through [f] and reports what it leaves. */
    fun patch(key: RoomKey, origin: String, id: String, f: (WireMap) -> Boolean): RoomChange {
        // Nothing is written when the row is missing, its wire is unreadable, or f returns false;
        // each of these yields RoomChange.NONE.
        if (refused) return RoomChange.NONE
        val row = backend.tx {
            val row = backend.row(key, id) ?: return@tx null
            val w = codec.read(row.wire) ?: return@tx null
            if (!f(w)) return@tx null
            val after = w.wire()
            // folderId is taken from the patched wire, so a change to folder_id made in f is
            // stored alongside it.
            val next = row.copy(folderId = w.str("folder_id"), wire = after)
            backend.put(key, listOf(next))
            next
        } ?: return RoomChange.NONE
        // The patched row is shown with the state it already had.
        return RoomChange(listOfNotNull(shown(row, origin)), emptyList())
    }

    /** Newest confirmed timestamp of the room. */
    fun floorTs(key: RoomKey): Long =
        if (refused) 0L
        else backend.rows(key).filter { it.state == STATE_SERVER }.maxOfOrNull { it.ts } ?: 0L

    /** The room a post id is saved in, for this server and account. */
    fun keyOf(server: String, account: String, id: String): RoomKey? {
        // A blank account never maps to a room.
        if (refused || account.isBlank()) return null
        val room = backend.roomOf(server, account, id)
        return room?.let { RoomKey(server, account, it) }
    }

    /**
     * Removes one saved post, its wall member rows and any later wall save of it.
     */
    fun remove(key: RoomKey, id: String): RoomChange {
        // Even when refused, the id is reported as removed so the display drops it.
        if (refused) return RoomChange(emptyList(), listOf(id))
        backend.tx {
            backend.delete(key, listOf(id))
            // It also leaves the wall's member lists.
            backend.dropMembers(key.server, key.account, listOf(id))
        }
        // The tombstone is recorded after the transaction, so a wall task started earlier skips
        // this id in wallReplace.
        tomb(key.server, key.account, id, null)
        return RoomChange(emptyList(), listOf(id))
    }

    /**
     * Applies a clear_history to a room: rows that survive a clear are kept
     * and marked cleared, every other row is deleted.
     */
    fun cleared(key: RoomKey, origin: String): RoomChange {
        // A refused store reports no change.
        if (refused) return RoomChange.NONE
        val (keep, gone) = backend.tx {
            val keep = ArrayList<StoredRow>()
            val gone = ArrayList<String>()
            for (row in backend.rows(key)) {
                val w = codec.read(row.wire)
                // A row whose wire cannot be read is deleted, not kept.
                if (w != null && RoomPatch.survivesClear(w)) {
                    RoomPatch.markCleared(w)
                    keep.add(row.copy(wire = w.wire()))
                } else {
                    gone.add(row.id)
                }
            }
            // Deletes run before the rewritten rows are put back, both inside one transaction.
            backend.delete(key, gone)
            backend.put(key, keep)
            keep to gone
        }
        // Kept rows are shown with their cleared marking, and deleted ids are reported as removed.
        return RoomChange(keep.mapNotNull { shown(it, origin) }, gone)
    }

    /** Drops a room's saved posts and tombstones it against late wall saves. */
    fun purge(key: RoomKey) {
        // A refused store neither deletes nor tombstones.
        if (refused) return
        backend.tx {
            backend.deleteRoom(key)
            // The room's share of the wall's member lists goes too.
            backend.dropMembersOfRoom(key.server, key.account, key.room)
            // Its openings are gone with its posts.
            backend.forgetRoom(key)
        }
        // A room tombstone blocks every id that a running wall task files under this room.
        tomb(key.server, key.account, null, key.room)
        // Forces the next wrote to recount from the backend.
        approx = -1L
    }

    /** Erases everything saved for a server, and its tombstones. */
    fun forget(server: String) {
        // This server's tombstones are cleared even when the store is refused; running wall tasks
        // stay registered in asks.
        synchronized(tombs) { tombs.removeAll { it.server == server } }
        approx = -1L
        if (refused) return
        backend.forget(server)
    }

    /** Removes one sender's saved rows for a server and account; returns their ids. */
    fun forgetSender(server: String, account: String, sender: String): List<String> {
        // A blank sender or account removes nothing.
        if (refused || sender.isBlank() || account.isBlank()) return emptyList()
        // The deleted ids feed both the member cleanup and the tombstones.
        val vanished = backend.tx {
            backend.deleteSender(server, account, sender).also {
                // The same sweep as a delete: their member rows go as well.
                backend.dropMembers(server, account, it)
            }
        }
        // As with a delete: a running wall task must not save them back.
        for (id in vanished) tomb(server, account, id, null)
        // Forces the next wrote to recount.
        approx = -1L
        return vanished
    }

    /** A delete that no wall save started before it may undo. */
    private class Tomb(val epoch: Long, val server: String, val account: String,
                       val id: String?, val room: String?)

    /**
     * Tombstones are kept while a wall task that started before them is
     * still running; [asks] holds the epochs at which running tasks started.
     */
    private val tombs = ArrayList<Tomb>()
    /**
     * Bumped on every tomb call; a wall task remembers the value it saw at wallAsk.
     */
    private var epoch = 0L
    /**
     * One entry per running wall task. Equal epochs can repeat, and remove drops only one of them.
     */
    private val asks = ArrayList<Long>()

    /**
     * Estimated total saved bytes; -1 means unknown and triggers a recount in wrote.
     */
    @Volatile private var approx = -1L

    /**
     * Tombstones made after this call get a larger epoch than the value returned, which is what
     * tombed compares against.
     */
    fun wallAsk(): Long { synchronized(tombs) { asks.add(epoch); return epoch } }

    /**
     * Must be given the value that wallAsk returned.
     */
    fun wallDone(asked: Long) {
        synchronized(tombs) {
            asks.remove(asked)
            // Example: asks [3, 5]; the task from 3 finishes, so keep is 5, and tombs with epoch
            // at most 5 are dropped because the remaining task only honours epochs above 5.
            val keep = asks.minOrNull()
            // With no task left running, no tombstone is needed.
            if (keep == null) tombs.clear() else tombs.removeAll { it.epoch <= keep }
        }
    }

    /**
     * Count of tombstones still held for running wall tasks.
     */
    fun tombCount(): Int = synchronized(tombs) { tombs.size }

    private fun tomb(server: String, account: String, id: String?, room: String?) {
        synchronized(tombs) {
            // The epoch advances even when no tombstone is stored, so wallAsk values stay ordered
            // against later deletes.
            epoch++
            // With no wall task running there is nothing to guard against.
            if (asks.isNotEmpty()) tombs.add(Tomb(epoch, server, account, id, room))
        }
    }

    /**
     * True when a delete newer than asked covers this id, or covers the whole room the row is
     * filed under.
     */
    private fun tombed(server: String, account: String, asked: Long, id: String, room: String?) =
        synchronized(tombs) {
            tombs.any {
                // A room tombstone carries a null id and an id tombstone a null room, so each
                // matches only on its own field.
                it.epoch > asked && it.server == server && it.account == account &&
                    (it.id == id || (it.room != null && it.room == room))
            }
        }

    /** A pending send shown without saving it. */
    fun pendingShown(origin: String, id: String, p: PendingSend, now: Long): RoomChange {
        // The row is built only for display: nothing is saved, and floorTs is not applied.
        val row = StoredRow(id, p.folder, now, codec.pendingWire(id, p, now), STATE_PENDING, p, now, p.account)
        return RoomChange(listOfNotNull(shown(row, origin)), emptyList())
    }

    /** Saves a pending send, floored at the room's newest confirmed timestamp. */
    fun addPending(key: RoomKey, origin: String, id: String, send: PendingSend, now: Long): RoomChange {
        // Only a post newer than this floor can acknowledge the send.
        val keyed = send.copy(floorTs = floorTs(key))
        // The row uses the keyed send, so the saved pend carries the floor that acks checks.
        val row = StoredRow(id, keyed.folder, now, codec.pendingWire(id, keyed, now), STATE_PENDING, keyed, now, keyed.account)
        // A refused store still shows the pending send without saving it.
        if (!refused) {
            backend.put(key, listOf(row))
            wrote(key, utf8(row.wire))
        }
        return RoomChange(listOfNotNull(shown(row, origin)), emptyList())
    }

    /**
     * A confirmed upload: the server's post id goes on the pending row. If
     * the server already pushed that post, the pending row is deleted.
     */
    fun ackUpload(key: RoomKey, clientId: String, postId: String): RoomChange {
        // A blank post id or a refused store changes nothing.
        if (refused || postId.isBlank()) return RoomChange.NONE
        return backend.tx {
            val row = backend.row(key, clientId) ?: return@tx RoomChange.NONE
            // The server post is already saved under postId, so the pending row would duplicate it
            // and is dropped.
            if (backend.row(key, postId) != null) {
                backend.delete(key, listOf(clientId))
                RoomChange(emptyList(), listOf(clientId))
            } else {
                // With postId set, acks matches this row only by exact id from now on.
                backend.put(key, listOf(row.copy(pend = row.pend?.copy(postId = postId))))
                RoomChange.NONE
            }
        }
    }

    /** Makes a held send stop being waited on. */
    fun fail(key: RoomKey, origin: String, clientId: String): RoomChange {
        // Nothing happens when the store is refused or the row is gone.
        if (refused) return RoomChange.NONE
        val row = backend.row(key, clientId) ?: return RoomChange.NONE
        // Marks the row failed regardless of its current state.
        val next = row.copy(state = STATE_FAILED)
        backend.put(key, listOf(next))
        // Shows the row again so its new state reaches the display.
        return RoomChange(listOfNotNull(shown(next, origin)), emptyList())
    }

    /** The saved row of an unsettled send, if any. */
    fun pendingOf(key: RoomKey, id: String): StoredRow? =
        if (refused) null else backend.row(key, id)?.takeIf { it.state != STATE_SERVER }

    /** Evicts least-recently-opened rooms until total settled size fits the cap. */
    fun enforceCap(open: RoomKey): List<RoomKey> {
        // A refused store evicts nothing.
        if (refused) return emptyList()
        val rooms = backend.rooms()
        var total = rooms.sumOf { it.bytes }
        val freed = ArrayList<RoomKey>()
        // Example: cap 100, room A opened at 1 with 20 B, open room B with 120 B. A is evicted,
        // leaving 120; B is skipped, and the loop ends still over the cap.
        for (u in rooms.sortedBy { it.openedAt }) {
            if (total <= capBytes) break
            if (u.key == open) continue // the room on screen stays, however far over
            // Eviction deletes the posts and the opening record, so the room no longer appears in
            // backend.rooms().
            backend.deleteRoom(u.key)
            backend.forgetRoom(u.key)
            total -= u.bytes
            freed.add(u.key)
        }
        if (freed.isNotEmpty()) note("cap: evicted ${freed.size} room(s), total now $total B of $capBytes")
        if (total > capBytes)
            note("cap: only the open room is over $capBytes B ($total B) -- kept whole")
        // After this pass approx is the exact backend total less the evicted sizes.
        approx = total
        return freed
    }

    /**
     * Adds a write's bytes to the estimate and enforces the cap once the estimate passes it,
     * treating open as the room on screen.
     */
    private fun wrote(open: RoomKey, added: Long) {
        if (refused) return
        // An unknown estimate is first recomputed from the backend totals.
        var total = approx
        if (total < 0) total = backend.rooms().sumOf { it.bytes }
        total += added
        approx = total
        if (total > capBytes) enforceCap(open)
    }

    /**
     * Log failures are swallowed so a note never breaks a store call.
     */
    private fun note(msg: String) {
        try { Log.i("WikStore", msg) } catch (_: RuntimeException) {}
    }

    /**
     * The wall of a scope, in rank order: each member's meta, merged into
     * the post saved in its room when there is one.
     */
    fun wallLoad(server: String, account: String, scope: String): List<String> {
        // A refused store or a blank account gives an empty wall.
        if (refused) return emptyList()
        if (account.isBlank()) return emptyList()
        // Members are ordered by rank, which wallReplace sets to each row's position in its input.
        return backend.members(server, account, scope).sortedBy { it.rank }.map { m ->
            val wall = m.meta
            // A member without a room is looked up by its id.
            val room = m.room.ifBlank { backend.roomOf(server, account, m.id).orEmpty() }
            val kept = if (room.isBlank()) null
            else backend.row(RoomKey(server, account, room), m.id)
            // With no saved post the member's meta is returned as is.
            if (kept == null) wall else merge(kept.wire, wall)
        }
    }

    // The wall fields a member's meta carries over onto the saved post.
    private val WALL_KEYS = listOf("room", "seq", "kind", "wall_react")

    /**
     * Copies the WALL_KEYS present in meta onto the saved post.
     */
    private fun merge(postWire: String, meta: String): String {
        // An unreadable post falls back to the meta alone; an unreadable meta falls back to the
        // saved post unchanged.
        val post = codec.read(postWire) ?: return meta
        val metaMap = codec.read(meta) ?: return postWire
        for (k in WALL_KEYS) if (metaMap.has(k)) post.put(k, metaMap.get(k))
        return post.wire()
    }

    /**
     * Saves a scope's wall: the member list and, where a room is known, each post as a confirmed
     * row. The default asked of Long.MAX_VALUE means no tombstone is newer, so nothing is
     * filtered.
     */
    fun wallReplace(
        server: String,
        account: String,
        scope: String,
        rows: List<Triple<String, String, String>>, // id, room id, wire
        origin: String,
        asked: Long = Long.MAX_VALUE, // the epoch when the wall task started
    ) {
        // A refused store or a blank account saves nothing.
        if (refused || account.isBlank()) return
        // Rows deleted or purged since the task started are dropped.
        val kept = rows.filter { (id, room, _) -> !tombed(server, account, asked, id, room) }
        // Totals the bytes actually written, for the cap check.
        var written = 0L
        backend.tx {
            // Member rank is the position within the filtered list, so ranks have no gaps.
            backend.setMembers(
                server, account, scope,
                kept.mapIndexed { i, (id, room, w) -> WallMember(id, room, i, w) })
            for ((_, room, w) in kept) {
                if (room.isBlank()) continue // no room, no row: nothing to file it under
                // A wire that does not decode is still listed as a member but is not saved as a
                // row.
                val h = codec.decode(w, origin) ?: continue
                val rk = RoomKey(server, account, room)
                // An unsettled row under the same id stays.
                val row = backend.row(rk, idOf(h))
                // A pending or failed send with the same id is not overwritten.
                if (row != null && row.state != STATE_SERVER) continue
                backend.put(rk, listOf(rowOf(h, w)))
                // Only rows actually put are counted.
                written += utf8(w)
            }
        }
        // The whole count is charged through the first non-blank room, which wrote also treats as
        // the open room spared from eviction.
        kept.firstNotNullOfOrNull { (_, room, _) -> room.takeIf { it.isNotBlank() } }
            ?.let { wrote(RoomKey(server, account, it), written) }
    }

    /**
     * Shared constants, the acks rule, and the entry points that run on the writer thread.
     */
    companion object {
        /** After this long an unsettled send counts as lost rather than slow. */
        const val PENDING_TTL_MS = 600_000L

        /** Default cap on the total saved size: 32 MiB. */
        const val CAP_BYTES = 32L * 1024 * 1024

        /**
         * Values of StoredRow.state: confirmed by the server, awaiting acknowledgement, and given
         * up on.
         */
        const val STATE_SERVER = 0
        const val STATE_PENDING = 1
        const val STATE_FAILED = 2

        const val TAG = "WikStore"

        /**
         * Filled once by get.
         */
        @Volatile private var instance: RoomStore? = null

        // One writer thread for the store's background work.
        val writer: ExecutorService by lazy {
            // A single thread runs queued purge and forget tasks one at a time, in submission
            // order.
            Executors.newSingleThreadExecutor { r -> Thread(r, "WikRoomStore") }
        }

        /** Whether the unsettled row [r] is acknowledged by the server post [f]. */
        fun acks(r: StoredRow, f: PostFacts): Boolean {
            // A row with no pend is never acknowledged.
            val pend = r.pend ?: return false
            // Once the server id is known, only that id matches.
            if (pend.postId.isNotBlank()) return f.id == pend.postId
            // Accounts are compared only when both are present.
            if (pend.account.isNotBlank() && f.account.isNotBlank() && f.account != pend.account) return false
            // Example: floorTs 500 rejects a post with ts 500 and accepts one with ts 501; a floor
            // of 0 disables the check.
            if (pend.floorTs > 0L && f.ts <= pend.floorTs) return false
            if (pend.isFile) {
                // File sends match on the same names in any order and on the total of their sizes.
                return f.isFile && f.names.sorted() == pend.names.sorted() &&
                    f.sizeSum == pend.sizes.sum()
            }
            // Text sends match only text posts, ignoring surrounding whitespace.
            return !f.isFile && f.text.trim() == pend.text.trim()
        }

        /**
         * Both kinds of post keep their id in the same place, so this simply reads it.
         */
        fun idOf(item: WsMessage.HistoryItem) = when (item) {
            is WsMessage.HistoryItem.Message -> item.id
            is WsMessage.HistoryItem.File -> item.id
        }

        /**
         * Builds a confirmed-post row keyed by the post's id, folder and timestamp, keeping the
         * wire as sent.
         */
        fun rowOf(item: WsMessage.HistoryItem, wire: String) = when (item) {
            is WsMessage.HistoryItem.Message -> StoredRow(item.id, item.folderId, item.ts, wire, sender = item.senderAccount)
            is WsMessage.HistoryItem.File -> StoredRow(item.id, item.folderId, item.ts, wire, sender = item.senderAccount)
        }

        /**
         * Counts encoded bytes, not characters: "é" counts as 2.
         */
        fun utf8(s: String): Long = s.toByteArray(Charsets.UTF_8).size.toLong()

        // Logging never fails the caller.
        fun log(msg: String) { try { Log.w("WikStore", msg) } catch (_: RuntimeException) {} }

        /**
         * Like log, but at info level.
         */
        fun info(msg: String) { try { Log.i("WikStore", msg) } catch (_: RuntimeException) {} }

        /**
         * Drops every saved post of a removed room, under each server of the
         * entry that has an owner account. Runs on [writer].
         */
        fun purgeEntry(context: android.content.Context, entry: RoomEntry) {
            // The application context is kept so the queued task does not hold the caller's
            // context.
            val app = context.applicationContext
            // Both room ids are tried, blanks dropped and duplicates merged.
            val serverRoomIds = listOf(entry.serverRoomId, entry.id).filter { it.isNotBlank() }.distinct()
            val origins = entry.serverUrls
                .mapNotNull { u -> AccountScope.ownerOf(app, u)?.takeIf { it.isNotBlank() }?.let { RoomRegistry.serverKey(u) to it } }
                .distinct()
            // With no owner account there is no room key to purge, so nothing is queued.
            if (origins.isEmpty()) return // no server of the entry has an owner account
            // The purge runs later on the writer; failures are only logged.
            writer.execute {
                try {
                    val store = get(app)
                    for ((server, account) in origins)
                        for (sr in serverRoomIds)
                            store.purge(RoomKey(server, account, sr))
                } catch (e: Exception) {
                    Log.e("WikStore", "purge of a removed room failed", e)
                }
            }
        }

        /** Removes one sender's saved rows for the origin's owner account. Runs on [writer]. */
        fun forgetSenderOf(context: android.content.Context, origin: String, sender: String) {
            val app = context.applicationContext
            // Without an owner account nothing is queued.
            val account = AccountScope.ownerOf(app, origin)?.takeIf { it.isNotBlank() } ?: return
            val server = RoomRegistry.serverKey(origin)
            writer.execute {
                try {
                    // The count of removed rows is logged at warn level.
                    val gone = get(app).forgetSender(server, account, sender)
                    log("block: ${gone.size} row(s) of the blocked person removed")
                } catch (e: Exception) {
                    Log.e("WikStore", "block purge failed", e)
                }
            }
        }

        /** Lazily opens the shared store. */
        fun get(context: Context): RoomStore =
            instance ?: synchronized(this) {
                // Checked again under the lock, so concurrent first calls build only one store.
                instance ?: RoomStore(
                    SqlRoomBackend(context.applicationContext),
                    JsonRoomCodec,
                ).also { instance = it }
            }

        /** Drops everything saved for an origin's server. Runs on [writer]. */
        fun forgetOrigin(context: android.content.Context, origin: String) {
            val app = context.applicationContext
            // serverKey is called only for a non-blank origin.
            val key = if (origin.isBlank()) "" else RoomRegistry.serverKey(origin)
            writer.execute {
                try {
                    get(app).forget(key)
                } catch (e: Exception) {
                    Log.e("WikStore", "forget failed", e)
                }
            }
        }
    }
}
