/*
 * Draws one scrolling list of posts gathered from one or more servers, fed by stored pages and a
 * per-page reader. showAll bumps a generation, draws stored rows off the main thread, then asks
 * the first page, and later pages are asked as the user scrolls near the end. Rows live in three
 * collections kept in step: mItems for order, mRows and mWires by post id. Every background answer
 * is checked against the generation before it touches them. Adapter taps come back through the
 * WallRows delegate and callbacks, which look a row up by id and act on its origin server;
 * reactions patch the row's wire both in memory and in RoomStore.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The following wall: posts from several rooms, possibly on several
 * servers, drawn in one list. Each row carries its origin server and
 * room, and is reacted to, replied to and deleted on that server.
 *
 * Hosts supply [Hooks] once and a per-page reader through [show] or
 * [showAll]; the stored page is drawn at once while the first page is
 * asked.
 */
internal class WallFeed(
    internal val host: AppCompatActivity,
    /** Opens a user's space when a sender is tapped. */
    private val onOpenUser: (account: String) -> Unit,
    /** Opens the room a row's header points at. */
    private val onOpenRoom: (origin: String, room: RoomRegistry.ServerRoom) -> Unit,
    /** Opens a single post; when set it takes over header and reply taps. */
    private val onOpenPost: ((origin: String, room: RoomRegistry.ServerRoom?, id: String) -> Unit)? = null,
    /** Tells the host what the wall now shows. */
    internal val onState: (state: String) -> Unit,
) {
    /**
     * Names one stored wall page in RoomStore by server, account and scope. cacheOrigin resolves
     * it to a normalised server URL, and that URL is how rows are matched to it when pages are
     * kept or patched.
     */
    class WallCache(
        val server: String,
        val account: String,
        val scope: String,
        /**
         * The server this cache belongs to. Blank means the wall's
         * own [origin].
         */
        val origin: String = "",
    )

    /**
     * Snapshot taken when a first page is asked: the store epoch from wallAsk, and
     * AccountScope.gen per cache origin. keep compares these generations at write time, and
     * wallDone is called with the epoch whether or not anything was written.
     */
    internal class Ask(val epoch: Long, val gens: Map<String, Long>)

    /**
     * What a bubble on the wall needs beyond the adapter's own
     * binders: the serving server, image loading and taps, file
     * download and save, and the optional voice, poster, video,
     * link card and file-open binders.
     */
    class Hooks(
        /** The server that is asked right now. */
        val server: () -> String,
        val loadImage: (rel: String, messageId: Long?, into: ImageView) -> Unit,
        val imageLongPress: (url: String) -> Unit,
        val imageTap: (file: MessageAdapter.ChatItem.File, index: Int) -> Unit,
        val download: (file: MessageAdapter.ChatItem.File) -> Unit,
        val saveTxt: (text: String, sender: String, ts: Long) -> Unit,
        val voice: ((serverUrl: String, messageId: String, playBtn: ImageButton, stateDot: ProgressBar, time: TextView, seekBtn: ImageButton) -> Unit)?,
        val poster: ((serverUrl: String, messageId: String, thumbW: Long, thumbH: Long, into: ImageView) -> Unit)?,
        val videoTap: ((file: MessageAdapter.ChatItem.File, serverUrl: String) -> Unit)?,
        val card: ((text: String, body: TextView, views: LinkCards.Views, look: LinkCards.Look) -> Unit)?,
        val openFile: ((file: MessageAdapter.ChatItem.File) -> Unit)? = null,
    )

    /** The server the wall's pages are asked from; rows with a blank origin belong to it. */
    var origin: String = ""

    /** The stored pages the wall reads and keeps. */
    private var mCaches: List<WallCache> = emptyList()

    /** The wire JSON of each shown row, under the post id, read by [patchRow]. */
    internal val mWires: HashMap<String, String> = HashMap()

    /**
     * Pushes the optional binders into the adapter; a null Hooks clears them all. The full notify
     * makes bubbles that are already bound pick up the new binders and the new server used by
     * unservedWhy.
     */
    var hooks: Hooks? = null
        set(value) {
            field = value
            mAdapter.setVoiceBinder(value?.voice)
            mAdapter.setPosterLoader(value?.poster)
            mAdapter.setOnVideoTap(value?.videoTap)
            mAdapter.setCardBinder(value?.card)
            mAdapter.notifyDataSetChanged()
        }

    /**
     * The adapter is told only on a real change, so assigning the same account again costs no
     * rebind.
     */
    var myAccount: String = ""
        set(value) {
            if (field != value) {
                field = value
                mAdapter.setMyAccount(value)
            }
        }

    /** Replying to a wall post; unset hides the reply action. */
    var onReplyPost: ((origin: String, room: RoomRegistry.ServerRoom, id: String, quote: String, sender: String) -> Unit)? = null
        set(value) {
            // The reply action's visibility comes from canReply, which reads this hook, so a
            // change needs every row rebound; assigning the same lambda again is skipped.
            if (field != value) {
                field = value
                mAdapter.notifyDataSetChanged()
            }
        }

    /** The shown rows, newest first. */
    internal val mItems: ArrayList<WikApi.WallItem> = ArrayList()

    /** The shown rows by post id. */
    internal val mRows: HashMap<String, WikApi.WallItem> = HashMap()

    /** Called whenever the list scrolls or is laid out again. */
    var onMoved: (() -> Unit)? = null

    /**
     * Room entries searched by bindHeader when it resolves a row's room face and name.
     */
    internal var mEntries: List<RoomEntry> = emptyList()

    /** The adapter's delegate for the wall's headers and actions. */
    private val mWallRows: MessageAdapter.WallRows

    /** Bumps on every [showAll]: answers for an older wall are dropped. */
    internal var mGeneration: Int = 0

    /**
     * True while a page is being asked; loadPage and the scroll trigger both refuse to start
     * another one meanwhile.
     */
    internal var mLoading: Boolean = false

    /**
     * The last page's "more" flag; the scroll listener asks no further page once it is false.
     */
    internal var mMore: Boolean = false

    /** The text shown when the wall is empty. */
    internal var mEmptyText: String = ""

    /** The next page's cursor. */
    internal var mNext: Long = 0

    /** The current page reader. */
    private var mReader: ((before: Long?) -> WikApi.WallPage?)? = null

    internal val mAdapter: MessageAdapter

    private val view: RecyclerView

    init {
        // Each answer is looked up in mRows by post id, so a row that has been removed or not yet
        // loaded answers false or does nothing.
        mWallRows = object : MessageAdapter.WallRows {
            override fun header(id: String, userPic: ImageView, roomPic: ImageView, roomName: TextView) {
                bindHeader(id, userPic, roomPic, roomName)
            }

            // Derived from unservedWhy, so the adapter's notion of served and the logged reasons
            // can't disagree.
            override fun serves(id: String): Boolean = unservedWhy(id) == null

            override fun unservedWhy(id: String): String? = this@WallFeed.unservedWhy(id)

            override fun canReact(id: String): Boolean {
                return mRows[id]?.canReact == true
            }

            // Both the host's reply hook and a room on the row are needed, because reply passes
            // the room to onReplyPost.
            override fun canReply(id: String): Boolean {
                return onReplyPost != null && mRows[id]?.room != null
            }

            override val opensPosts: Boolean
                get() = onOpenPost != null

            override val opensFiles: Boolean
                get() = hooks?.openFile != null

            override fun fromHub(id: String): Boolean {
                val row = mRows[id] ?: return false
                return PeopleLooks.fromHub(originOf(row))
            }

            // Deletion is offered for rows that have a room and whose origin, resolved by
            // originOf, passes PeopleLooks.fromHub.
            override fun canDelete(id: String): Boolean {
                val row = mRows[id] ?: return false
                return row.room != null && PeopleLooks.fromHub(originOf(row))
            }

            // With no onOpenPost set, a tap does nothing.
            override fun open(id: String) {
                val row = mRows[id] ?: return
                onOpenPost?.invoke(originOf(row), row.room, id)
            }
        }
        // Callbacks that forward to hooks read the property when they run, so a later hooks
        // assignment applies without rebuilding the adapter. Callbacks the wall doesn't offer are
        // given empty lambdas.
        mAdapter = MessageAdapter(
            myAccount = WikPrefs.getWalletLabel(host.applicationContext),
            scope = host.lifecycleScope,
            onCopy = { body: String ->
                WikDialogs.copyText(host, "Wik", body, onDone = null)
            },
            onDelete = { _: String -> },
            download = { file: MessageAdapter.ChatItem.File ->
                hooks?.download?.invoke(file)
            },
            dump = { _: String, _: Boolean -> },
            deleteFile = { id: String ->
                deletePost(id)
            },
            deleteGroup = { _: String, _: String -> },
            saveTxt = { text: String, sender: String, ts: Long ->
                hooks?.saveTxt?.invoke(text, sender, ts)
            },
            onReply = { _: String -> },
            linkCopy = { id: String, num: Long ->
                copyLink(id, num)
            },
            onBookmark = { id: String, on: Boolean ->
                bookmark(id, on)
            },
            onReact = { id: String ->
                pickReaction(id)
            },
            onReactEmoji = { id: String, emoji: String ->
                react(id, emoji)
            },
            onReplyAction = { id: String, q: String, sender: String ->
                reply(id, q, sender)
            },
            onQuoteTap = { id: String ->
                scrollTo(id)
            },
            loadImage = { rel: String, messageId: Long?, into: ImageView ->
                hooks?.loadImage?.invoke(rel, messageId, into)
            },
            imageLongPress = { url: String ->
                hooks?.imageLongPress?.invoke(url)
            },
            imageTap = { file: MessageAdapter.ChatItem.File, index: Int ->
                hooks?.imageTap?.invoke(file, index)
            },
            onFileOpen = { file: MessageAdapter.ChatItem.File ->
                // Read at the tap, so a bubble always meets the current hook.
                hooks?.openFile?.invoke(file)
            },
        )
        // Routes the adapter's wall headers and per-row action checks to the delegate built above.
        mAdapter.setWall(mWallRows)
        mAdapter.appendOnly = true
        // A sender's name opens that user's space.
        mAdapter.onSenderTap = { account: String ->
            if (account.isNotBlank()) {
                // Blank accounts are ignored, so a sender with no account opens nothing.
                onOpenUser(account)
            }
        }

        view = RecyclerView(host)
        view.layoutManager = LinearLayoutManager(host)
        // Row animations follow the motion setting.
        if (!Motion.allows(host, "wall_items")) {
            view.itemAnimator = null
        }
        view.adapter = mAdapter
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                onMoved?.invoke()
                VideoControls.nudge(rv, dy, false)
                // Downward scrolls are the only ones that can trigger paging, and only when no
                // page is in flight and the last page said more exist.
                if (dy <= 0 || mLoading || !mMore) {
                    return
                }
                // Ask the next page when the last rows come into view.
                val lm = rv.layoutManager as? LinearLayoutManager
                // Asks the next page once the last visible row is within six of the end; for
                // example, with 40 rows, seeing index 34 or later triggers loadPage(false).
                if (lm != null && lm.findLastVisibleItemPosition() >= mItems.size - 6) {
                    loadPage(false)
                }
            }

            override fun onScrollStateChanged(rv: RecyclerView, s: Int) {
                if (s == RecyclerView.SCROLL_STATE_DRAGGING) {
                    VideoControls.nudge(rv, 0, true)
                }
            }
        })
        // Each notification posts onMoved, so the host is told after the change has been laid out
        // rather than before.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                view.post { onMoved?.invoke() }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                view.post { onMoved?.invoke() }
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                view.post { onMoved?.invoke() }
            }
        })
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> onMoved?.invoke() }
    }

    fun getView(): RecyclerView = view

    /** Shows the wall for one reader over at most one stored cache. */
    fun show(emptyText: String, cache: WallCache? = null, reader: (before: Long?) -> WikApi.WallPage?) {
        showAll(emptyText, listOfNotNull(cache), reader)
    }

    /**
     * Shows the wall for a new reader: draws the stored pages of
     * [caches] at once, then asks the first page.
     */
    fun showAll(emptyText: String, caches: List<WallCache>, reader: (before: Long?) -> WikApi.WallPage?) {
        // Bumping the generation makes any stored read or page answer still in flight for the
        // previous wall drop itself. Clearing mLoading lets the new first page be asked even while
        // an older one is outstanding.
        mGeneration++
        mLoading = false
        mReader = reader
        mEmptyText = emptyText
        // Caches with a blank account or server are dropped before anything reads or writes them.
        mCaches = caches.filter { it.account.isNotBlank() && it.server.isNotBlank() }
        // Stored rows are read first. If the network page lands before them, drawStored sees
        // mItems non-empty and throws its rows away.
        drawStored()
        loadPage(true)
    }

    /**
     * A blank cache origin falls back to the wall's origin, and the result is normalised so it
     * compares equal to normalised row origins.
     */
    private fun cacheOrigin(c: WallCache): String = RoomRegistry.normaliseUrl(c.origin.ifBlank { origin })

    /** The cache a row belongs to, matched by its origin server. */
    internal fun cacheFor(row: WikApi.WallItem): WallCache? {
        // Returns the first cache whose origin matches the row's normalised origin, or null, in
        // which case patchRow changes memory only.
        val s = RoomRegistry.normaliseUrl(originOf(row))
        return mCaches.firstOrNull { cacheOrigin(it) == s }
    }

    private fun drawStored() {
        val caches = mCaches
        if (caches.isEmpty()) {
            return
        }
        val gen = mGeneration
        // Merging applies when there are several caches or any cache names its own server. Merged
        // rows are stamped with their cache's origin and re-sorted newest first. A single
        // blank-origin cache keeps the stored order and the rows' own origins.
        val merged = caches.size > 1 || caches.any { it.origin.isNotBlank() }
        val ctx = host.applicationContext
        val origins = caches.map { cacheOrigin(it) }
        host.lifecycleScope.launch(Dispatchers.IO) {
            val stored = ArrayList<Pair<WikApi.WallItem, String>>()
            try {
                val store = RoomStore.get(ctx)
                for ((i, cache) in caches.withIndex()) {
                    for (wire in store.wallLoad(cache.server, cache.account, cache.scope)) {
                        // Wires that WikApi.wallItemOf can't turn into a row are skipped instead
                        // of failing the whole read.
                        val item = WikApi.wallItemOf(wire, origins[i]) ?: continue
                        stored.add((if (merged) item.copy(origin = origins[i]) else item) to wire)
                    }
                }
            } catch (e: Exception) {
                // A failed read is logged, and whatever was collected before the failure is still
                // drawn.
                Log.e("WikStore", "wall store read failed", e)
            }
            // Several caches are merged into one newest-first list.
            val rows = if (merged) stored.sortedByDescending { it.first.ts } else stored
            withContext(Dispatchers.Main) {
                // Stored rows are shown only for the current wall, only while nothing from the
                // network is shown, and only if there are any.
                if (gen != mGeneration || mItems.isNotEmpty() || rows.isEmpty()) {
                    return@withContext
                }
                for ((item, wire) in rows) {
                    // When caches overlap, the first copy of an id wins.
                    if (mRows.containsKey(item.id)) {
                        continue
                    }
                    mItems.add(item)
                    mRows[item.id] = item
                    mWires[item.id] = wire
                }
                showRows()
            }
        }
    }

    fun redraw() {
        mAdapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        if (mItems.isEmpty()) {
            return
        }
        // Posting lets a pending layout finish before the jump; onMoved is posted again so it
        // fires after the scroll has been applied.
        view.post {
            view.scrollToPosition(0)
            view.post { onMoved?.invoke() }
        }
    }

    fun rebindMentionsOf(accounts: Set<String>) {
        mAdapter.rebindMentionsOf(accounts)
    }

    /**
     * A reset asks the first page with before = 0, and otherwise uses the cursor from the last
     * answer. Nothing happens without a reader, while a page is in flight, or while origin is
     * blank.
     */
    private fun loadPage(reset: Boolean) {
        val reader = mReader ?: return
        if (mLoading || origin.isBlank()) {
            return
        }
        mLoading = true
        val before = if (reset) 0L else mNext
        val gen = mGeneration
        // Captured so an answer that arrives after origin changes is dropped even within the same
        // generation.
        val from = origin
        // A first page is kept in the store; the generation of each
        // account is noted so an answer for a switched account is not kept.
        val ask = if (reset && mCaches.isNotEmpty()) {
            val epoch = RoomStore.get(host.applicationContext).wallAsk()
            Ask(epoch, mCaches.associate { cacheOrigin(it) to AccountScope.gen(cacheOrigin(it)) })
        } else {
            null
        }
        host.lifecycleScope.launch(Dispatchers.IO) {
            val page = try {
                // Any reader exception is logged and treated like a null page.
                reader(before)
            } catch (e: Exception) {
                Log.w("WikWall", "wall page failed: $e")
                null
            }
            withContext(Dispatchers.Main) {
                if (gen != mGeneration || from != origin) {
                    // A stale answer changes nothing shown, but its store epoch is still released.
                    ask?.let { done(it) }
                    return@withContext
                }
                mLoading = false
                // A failed page clears mLoading and keeps the rows already shown, stored rows
                // included.
                if (page == null) {
                    ask?.let { done(it) }
                    return@withContext
                }
                if (reset) {
                    // Rows are cleared only when the first page actually arrives, so stored rows
                    // stay visible until they are replaced.
                    mItems.clear()
                    mRows.clear()
                    mWires.clear()
                }
                for ((i, item) in page.items.withIndex()) {
                    // A post already shown is replaced in place, keeping its position; new ids are
                    // appended. Wires pair with items by index, and a missing wire leaves the old
                    // one in mWires.
                    val at = mItems.indexOfFirst { it.id == item.id }
                    if (at >= 0) {
                        mItems[at] = item
                    } else {
                        mItems.add(item)
                    }
                    mRows[item.id] = item
                    page.wires.getOrNull(i)?.let { mWires[item.id] = it }
                }
                mNext = page.next
                mMore = page.more
                showRows()
                // The host receives the empty text when no rows are left, and an empty string
                // otherwise.
                onState(if (mItems.isEmpty()) mEmptyText else "")
                keep(page, ask)
            }
        }
    }

    /** Why a row can't be acted on through the current server, or null when it can. */
    private fun unservedWhy(id: String): String? {
        // Reasons are checked in order: no hooks, an unknown id, a row without a post, then
        // origin. A row is served when its normalised origin equals the normalised hooks server.
        // For example, a row from one server while hooks point at another gives "server-mismatch",
        // and so does a blank origin.
        val hooks = hooks ?: return "no-hooks"
        val row = mRows[id] ?: return "no-row"
        if (row.post == null) {
            return "skeleton"
        }
        val from = RoomRegistry.normaliseUrl(originOf(row))
        if (from.isNotBlank() && from == RoomRegistry.normaliseUrl(hooks.server())) {
            return null
        }
        return "server-mismatch"
    }

    internal fun showRows() {
        val ctx = host.applicationContext
        // Rows without a post are still given to the adapter, built by historyOf from their own
        // fields.
        mAdapter.setHistory(mItems.map { historyOf(it) })
        val origins = mItems.map { originOf(it) }.filter { it.isNotBlank() }.distinct()
        // Bookmarks are gathered from every distinct non-blank origin into one id set.
        mAdapter.setBookmarks(origins.flatMap { BookmarkStore.idsFor(ctx, it) }.toSet())
        val size = mItems.size
        val full = mItems.count { it.post != null }
        val served = mItems.count { mWallRows.serves(it.id) }
        val reactable = mItems.count { it.canReact }
        val replies = onReplyPost != null
        val hosts = origins.joinToString(",") { RoomRegistry.hostOf(it) }
        // Counts the reasons rows aren't served, for example "skeleton:2,server-mismatch:1", or
        // "-" when every row is served.
        val why = mItems.mapNotNull { unservedWhy(it.id) }
            .groupingBy { it }
            .eachCount()
            .entries
            .joinToString(",") { "${it.key}:${it.value}" }
            .ifEmpty { "-" }
        val mismatch = mItems.filter { unservedWhy(it.id) == "server-mismatch" }
            .map { "'" + RoomRegistry.normaliseUrl(originOf(it)) + "'" }
            .distinct()
            .joinToString(",")
            .ifEmpty { "-" }
        val server = RoomRegistry.normaliseUrl(hooks?.server?.invoke() ?: "")
        Log.i(
            "WikLook",
            "wall rows=$size full=$full served=$served react=$reactable reply=$replies origins=$hosts" +
                " why=$why mismatch=$mismatch server='$server'",
        )
    }

    /** The row's post, or a stand-in built from the row's own fields. */
    private fun historyOf(w: WikApi.WallItem): WsMessage.HistoryItem {
        // A row that carries a post is shown as that post. Otherwise its fields fill a File or
        // Message item; a file gets size 0 and an empty url, and a blank mime type or caption
        // becomes null.
        w.post?.let { return it }
        if (w.isFile) {
            return WsMessage.HistoryItem.File(
                id = w.id,
                filename = w.filename,
                size = 0L,
                url = "",
                mimeType = w.mimeType.ifBlank { null },
                senderUser = w.user,
                senderLabel = w.user,
                ts = w.ts,
                caption = w.text.ifBlank { null },
                senderAvatar = w.avatar,
                senderAccount = w.account,
                colorAccount = w.colorAccount,
                num = w.num,
            )
        }
        return WsMessage.HistoryItem.Message(
            id = w.id,
            text = w.text,
            senderUser = w.user,
            senderLabel = w.user,
            ts = w.ts,
            senderAvatar = w.avatar,
            senderAccount = w.account,
            colorAccount = w.colorAccount,
            num = w.num,
        )
    }

    /** Stores an answered first page, per cache, on the store's writer. */
    internal fun keep(p: WikApi.WallPage, ask: Ask?) {
        // Writes only for a first page with caches and with exactly one wire per item; any other
        // case falls through to done so the epoch is still released.
        val caches = mCaches
        if (caches.isNotEmpty() && ask != null && p.wires.size == p.items.size) {
            val batches = caches.map { cache ->
                val o = cacheOrigin(cache)
                // A lone cache with a blank origin takes every row. Otherwise rows go to the cache
                // whose origin equals their normalised origin, as (id, room id or "", wire)
                // triples.
                val rows = p.items.indices
                    .filter { i ->
                        (caches.size == 1 && cache.origin.isBlank()) ||
                            RoomRegistry.normaliseUrl(originOf(p.items[i])) == o
                    }
                    .map { i -> Triple(p.items[i].id, p.items[i].room?.id ?: "", p.wires[i]) }
                cache to rows
            }
            val ctx = host.applicationContext
            val origins = caches.map { cacheOrigin(it) }
            RoomStore.writer.execute {
                val store = RoomStore.get(ctx)
                try {
                    for ((i, batch) in batches.withIndex()) {
                        val (cache, rows) = batch
                        val o = origins[i]
                        // If the account for an origin changed between ask and answer,
                        // AccountScope.gen differs from the snapshot and that origin's batch is
                        // skipped; the other batches are still written.
                        if (AccountScope.gen(o) != ask.gens[o]) {
                            RoomStore.log("wall answer not kept: the account changed while it was asked")
                        } else {
                            store.wallReplace(cache.server, cache.account, cache.scope, rows, o, ask.epoch)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("WikStore", "wall store write failed", e)
                } finally {
                    // Runs on success and on failure, so the epoch taken in loadPage is always
                    // released.
                    store.wallDone(ask.epoch)
                }
            }
            return
        }
        if (ask != null) {
            done(ask)
        }
    }

    /**
     * Releases an epoch without writing anything; store errors are swallowed because there is
     * nothing left to undo.
     */
    internal fun done(ask: Ask) {
        val ctx = host.applicationContext
        RoomStore.writer.execute {
            try {
                RoomStore.get(ctx).wallDone(ask.epoch)
            } catch (_: Exception) {
            }
        }
    }

    /** Changes a shown row's wire in place and writes the same change to the store. */
    internal fun patchRow(id: String, f: (WireMap) -> Unit) {
        // A row without a wire, or whose wire doesn't parse, is left untouched both in memory and
        // in the store.
        val wire = mWires[id] ?: return
        val map = JsonRoomCodec.read(wire) ?: return
        // The same f runs again on the stored record further down, so it must give the same result
        // when applied twice to equal data.
        f(map)
        val patched = map.wire()
        val row = mRows[id] ?: return
        var fresh = WikApi.wallItemOf(patched, originOf(row)) ?: return
        // Keeps an origin stamped on the row by a merged stored read, which the rebuilt wire may
        // not carry.
        if (row.origin.isNotBlank()) {
            fresh = fresh.copy(origin = row.origin)
        }
        mWires[id] = patched
        val i = mItems.indexOfFirst { it.id == id }
        if (i >= 0) {
            mItems[i] = fresh
        }
        mRows[id] = fresh
        // Only rows with a full post are pushed to the adapter as a changed row; position 0 is
        // passed as given.
        fresh.post?.let { post ->
            mAdapter.applyRows(RoomChange(listOf(ShownPost(post, 0)), emptyList()))
        }
        val cache = cacheFor(row) ?: return
        val ctx = host.applicationContext
        val o = cacheOrigin(cache)
        RoomStore.writer.execute {
            try {
                val store = RoomStore.get(ctx)
                val key = store.keyOf(cache.server, cache.account, id)
                if (key != null) {
                    // The store is patched on RoomStore's writer after memory is updated; when the
                    // key lookup returns null the patch is skipped, and failures are only logged.
                    store.patch(key, o, id) { r ->
                        f(r)
                        true
                    }
                }
            } catch (e: Exception) {
                Log.e("WikStore", "wall patch write failed", e)
            }
        }
    }

    /**
     * A blank row origin means the wall's own origin.
     */
    private fun originOf(w: WikApi.WallItem): String = w.origin.ifBlank { origin }

    private fun bindHeader(id: String, userPic: ImageView, roomPic: ImageView, roomName: TextView) {
        val row = mRows[id] ?: return
        val from = originOf(row)
        // The avatar is loaded at the width the layout gives the picture.
        val size = userPic.layoutParams.width
        IdentityIcon.bind(host.lifecycleScope, userPic, from, row.avatar, row.account, size)
        val room = row.room
        val face = room?.let {
            RoomOrder.faceOf(RoomRegistry.findServerRoomIn(mEntries, from, it.id, it.slug, it.isDefault), from, it)
        }
        // A face with a drawable resource uses theme art and tags the view with it; any other
        // face, or no room, loads an icon from the face's origin, or the row's.
        if (face != null && face.res != 0) {
            roomPic.tag = "res:${face.res}"
            roomPic.setImageDrawable(ThemeModule.get().art(face.res))
        } else {
            IdentityIcon.into(host.lifecycleScope, roomPic, face?.origin ?: from, face?.icon ?: "", size)
        }
        roomPic.contentDescription = face?.name
        val name = WallHeader.nameOf(face?.name, room?.slug)
        roomName.text = name
        roomName.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
        // When the room name is shown, the picture is hidden from accessibility so the room isn't
        // announced twice.
        roomPic.importantForAccessibility = if (name.isEmpty()) {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Rows without a room get a null listener, which makes the picture and name neither
        // clickable nor focusable. A tap opens the post when onOpenPost is set, and the room
        // otherwise.
        val listener: View.OnClickListener? = room?.let { r ->
            View.OnClickListener {
                val open = onOpenPost
                if (open != null) {
                    open(from, r, row.id)
                } else {
                    onOpenRoom(from, r)
                }
            }
        }
        for (v in listOf(roomPic, roomName)) {
            v.setOnClickListener(listener)
            v.isClickable = listener != null
        }
        roomName.isFocusable = listener != null
    }

    internal fun toast(word: String) {
        Toast.makeText(host, word, Toast.LENGTH_SHORT).show()
    }

    private fun copyLink(id: String, num: Long) {
        val row = mRows[id] ?: return
        // The link is built from the row's own origin, so it points at the server that serves the
        // post.
        WikDialogs.copyText(host, "wik_message_link", MsgLink.textFor(originOf(row), id, num), null)
        toast(tr(R.string.chat_link_copied_toast))
    }

    private fun bookmark(id: String, on: Boolean) {
        val row = mRows[id] ?: return
        val from = RoomRegistry.normaliseUrl(originOf(row))
        if (from.isBlank()) {
            toast(tr(R.string.chat_no_server_configured_toast))
            return
        }
        host.lifecycleScope.launch(Dispatchers.IO) {
            // A non-empty word from bookmarkWord is shown as a toast; an empty word redraws rows
            // so the bookmark set is read again.
            val word = WikApi.bookmarkWord(host.applicationContext, from, id, on)
            withContext(Dispatchers.Main) {
                if (word.isNotEmpty()) {
                    toast(word)
                } else {
                    showRows()
                }
            }
        }
    }

    /**
     * Deletes on the row's origin server. A 404 shows the "message gone" text, other API errors
     * their mapped text, and anything else the unreachable text. On success the row leaves all
     * three collections; stored pages are not touched here.
     */
    private fun deletePost(id: String) {
        val row = mRows[id] ?: return
        val from = RoomRegistry.normaliseUrl(originOf(row))
        if (from.isBlank()) {
            toast(tr(R.string.chat_no_server_configured_toast))
            return
        }
        host.lifecycleScope.launch(Dispatchers.IO) {
            val word = try {
                WikApi.deletePost(host.applicationContext, from, id)
                ""
            } catch (e: ApiError) {
                if (e.code == 404) {
                    tr(R.string.chat_link_message_gone_toast)
                } else {
                    tr(R.string.chat_not_done_toast_format, WikErrors.text(e.error))
                }
            } catch (e: Exception) {
                Log.w("WikWall", "delete on ${RoomRegistry.hostOf(from)} failed: $e")
                HubOnly.unreachableText(e, from)
            }
            withContext(Dispatchers.Main) {
                if (word.isNotEmpty()) {
                    toast(word)
                    return@withContext
                }
                mItems.removeAll { it.id == id }
                mRows.remove(id)
                mWires.remove(id)
                showRows()
            }
        }
    }

    private fun pickReaction(id: String) {
        // The sheet's tag includes the post id, so each post gets its own fragment tag.
        EmojiPickerBottomSheet.create(EmojiPickerBottomSheet.Mode.REACTION) { emoji: String, _: String ->
            react(id, emoji)
        }.show(host.supportFragmentManager, "wall_react_$id")
    }

    private fun react(id: String, emoji: String) {
        val row = mRows[id] ?: return
        // Rows the server marked as not reactable get a toast instead of a request.
        if (!row.canReact) {
            toast(tr(R.string.wall_cannot_react_here_toast))
            return
        }
        val from = originOf(row)
        val label = WikPrefs.getWalletLabel(host.applicationContext)
        host.lifecycleScope.launch(Dispatchers.IO) {
            // Set by the catch blocks; when it stays empty and the call returned reactions, the
            // row is patched.
            var word = ""
            val reacted = try {
                WikApi.react(host.applicationContext, from, id, emoji, label)
            } catch (e: ApiError) {
                word = if (e.code == 404) {
                    tr(R.string.chat_link_message_gone_toast)
                } else {
                    tr(R.string.chat_not_done_toast_format, WikErrors.text(e.error))
                }
                null
            } catch (e: Exception) {
                Log.w("WikLook", "wall react on ${RoomRegistry.hostOf(from)} failed: $e")
                word = HubOnly.unreachableText(e, from)
                null
            }
            withContext(Dispatchers.Main) {
                if (word.isNotEmpty()) {
                    toast(word)
                    return@withContext
                }
                if (reacted != null) {
                    // Writes the server's reactions into the row's wire, which also rebinds the
                    // bubble and updates the stored page.
                    patchRow(id) { map -> RoomPatch.reactions(map, JsonWireMap(JSONObject(reacted.raw))) }
                }
            }
        }
    }

    private fun reply(id: String, quoted: String, senderLabel: String) {
        val row = mRows[id] ?: return
        // Rows without a room can't be replied to, which matches canReply.
        val room = row.room ?: return
        onReplyPost?.invoke(originOf(row), room, id, quoted, senderLabel)
    }

    /**
     * Scrolls to a quoted post; when it isn't on this page, opens it
     * in the room of the row that quotes it.
     */
    private fun scrollTo(id: String) {
        // When the quoted post isn't shown, the first shown row whose message replies to it
        // decides the room to open. If none does, the tap does nothing.
        val position = mAdapter.findPositionById(id)
        if (position < 0) {
            val row = mItems.firstOrNull {
                (it.post as? WsMessage.HistoryItem.Message)?.replyToId == id
            } ?: return
            val room = row.room ?: return
            val from = originOf(row)
            Log.i("WikLink", "reply tap: post $id is not on this page -> its room ${room.id}")
            val open = onOpenPost
            if (open != null) {
                open(from, room, id)
                return
            }
            // Without an onOpenPost hook the post is opened in MainActivity, in the room entry
            // RoomRegistry gives for the quoting row's origin and room.
            host.startActivity(
                MainActivity.post(host, RoomRegistry.entryForServerRoom(host.applicationContext, from, room).id, id),
            )
            return
        }
        (view.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }
}
