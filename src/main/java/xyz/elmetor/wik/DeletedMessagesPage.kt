/*
 * Shows moderators the deleted posts of the room on screen in a dialog, opens one post and
 * restores it, all over request and reply frames. A request comes in by intent through takeIntent
 * and waits in mPending until atAuth or tryOpen finds that room on screen; ask then sends a frame
 * and records the op in mAwait. Replies reach the newest instance through the static onFrame, and
 * frame hands them on only when they answer that awaited op. Each step swaps the single dialog
 * through replace, and close clears all per-room state. A reply that throws is turned into a toast
 * and a close by failed.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.format.Formatter
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

// Lets moderators list the deleted posts of the room on screen, view one and
// restore it.
class DeletedMessagesPage(
    private val host: MainActivity,
    // Sends a frame; false when there is no authenticated socket.
    private val send: (String, JSONObject) -> Boolean,
    // The room on screen: its local id and its hub id.
    private val roomNow: () -> Pair<String, String>?,
) {

    /**
     * One entry of the deleted list; after parseList, role is always "mod" or "founder" and kind
     * is always "text" or "file".
     */
    private class Row(
        val id: String,
        val author: String,
        val deletedBy: String,
        val role: String,
        val deletedAt: Long,
        val kind: String,
    )

    private var mRoom = ""           // local id of the open room
    private var mHubRoom = ""        // hub id of the open room
    /**
     * Normalised URL of the last frame that carried one; it picks the avatar source and names the
     * host in the unreachable toast.
     */
    private var mOrigin = ""
    private var mPending = ""        // room asked for by intent, not opened yet
    private var mAwait = ""          // op of the frame expected back
    /**
     * Post id sent with the last request, or "" for a list; a show reply must carry this same id.
     */
    private var mAskedId = ""
    /**
     * The only dialog this page keeps; replace dismisses the previous one before storing the next.
     */
    private var mDialog: AlertDialog? = null

    /**
     * The newest instance becomes the target of onFrame, so frames stop reaching any earlier page.
     */
    init {
        live = WeakReference(this)
    }

    /**
     * The extra is removed so that handling the same intent again does not reopen the page; an id
     * that RoomRegistry does not know is kept as it is.
     */
    fun takeIntent(intent: Intent?) {
        val want = intent?.getStringExtra(EXTRA_OPEN)?.takeIf { it.isNotBlank() } ?: return
        intent.removeExtra(EXTRA_OPEN)
        val localId = RoomRegistry.get(host.applicationContext, want)?.id ?: want
        mPending = localId
        Log.i(TAG, "asked room=" + localId.take(8))
        tryOpen()
    }

    // Runs on every authentication; an op still awaited on the old socket
    // makes the list be asked for again.
    fun atAuth() {
        val rn = roomNow()
        // An open page whose room is no longer on screen, or whose hub id has changed, is closed
        // first; close blanks mRoom, so the relist below is then skipped.
        if (mRoom.isNotBlank() && (rn == null || rn.first != mRoom || rn.second != mHubRoom))
            close("room_changed")
        if (mRoom.isNotBlank() && mAwait.isNotBlank()) {
            Log.i(TAG, "socket renewed while " + mAwait + " was awaited -- list again")
            list()
        }
        // A pending request is kept while no room is on screen, but it is dropped once a different
        // room is shown.
        if (mPending.isNotBlank() && rn != null && rn.first != mPending) {
            Log.i(TAG, "ask for room=" + mPending.take(8)
                + " dropped: the room on screen is " + rn.first.take(8))
            mPending = ""
            return
        }
        tryOpen()
    }

    /**
     * The page opens only when the room on screen is the one asked for. mPending is cleared before
     * the hub id check, so a room without a hub id is not tried again.
     */
    private fun tryOpen() {
        val rn = roomNow() ?: return
        if (mPending.isBlank() || rn.first != mPending) return
        mPending = ""
        if (rn.second.isBlank()) {
            Log.w(TAG, "room has no hub id -- not opened")
            return
        }
        mRoom = rn.first
        mHubRoom = rn.second
        list()
    }

    /**
     * mPending and mOrigin survive a close; only the open room, the awaited op and the dialog are
     * reset.
     */
    private fun close(why: String) {
        Log.i(TAG, "closed why=" + why)
        mRoom = ""
        mHubRoom = ""
        mAwait = ""
        mAskedId = ""
        // Any exception from dismissing the old dialog is swallowed so that the state below is
        // still cleared.
        try { mDialog?.dismiss() } catch (_: Exception) {}
        mDialog = null
    }

    private fun list() = ask("DELETED_LIST", "")

    /**
     * mAwait is set before sending so that a fast reply already matches. When the send fails it is
     * cleared again, and a late reply is then dropped by accept.
     */
    private fun ask(type: String, id: String) {
        if (mRoom.isBlank()) return
        val p = JSONObject().put("room", mHubRoom)
        if (id.isNotBlank()) p.put("id", id)
        mAwait = type
        mAskedId = id
        val ok = send(type, p)
        if (!ok) {
            Log.w(TAG, type + " not sent: no authenticated socket")
            mAwait = ""
            toast(tr(R.string.common_could_not_reach_format,
                RoomRegistry.hostOf(mOrigin.takeIf { it.isNotBlank() } ?: roomOrigin())))
            return
        }
        Log.i(TAG, "sent " + type + (if (id.isNotBlank()) " id=" + id.take(8) else ""))
    }

    // Origin used before any frame has reported one: the room's primary URL.
    private fun roomOrigin(): String {
        val entry = RoomRegistry.get(host.applicationContext, mRoom)
        return entry?.let { RoomRegistry.normaliseUrl(it.primaryUrl) } ?: ""
    }

    private fun frame(type: String, p: JSONObject, url: String) {
        // Every routed frame that carries a URL updates the origin, even one that is then dropped.
        if (url.isNotBlank()) mOrigin = RoomRegistry.normaliseUrl(url)
        when (type) {
            "DELETED_LIST_OK" -> {
                if (!accept("DELETED_LIST", type)) return
                // The elvis binds tighter than !=, so a missing room field compares as "" and
                // closes the page.
                if (p.opt("room") as? String ?: "" != mHubRoom) {
                    Log.w(TAG, "list of another room dropped")
                    close("other_room")
                    return
                }
                showList(parseList(p))
            }
            "DELETED_SHOW_OK" -> {
                if (!accept("DELETED_SHOW", type)) return
                val id = p.opt("id") as? String ?: ""
                // The throw goes back to onFrame, which calls failed and closes the page.
                if (id != mAskedId) throw IllegalArgumentException("show of another post")
                showPost(id, p)
            }
            "DELETED_RESTORE_OK" -> {
                if (!accept("DELETED_RESTORE", type)) return
                Log.i(TAG, "restored id=" + ((p.opt("id") as? String) ?: "").take(8))
                toast(tr(R.string.deleted_view_restored_toast))
                // After a restore, the list is fetched again so that the restored post drops out
                // of it.
                list()
            }
            "DELETED_ERR" -> {
                refused(p.opt("op") as? String ?: "", p.opt("error") as? String ?: "")
            }
            else -> throw IllegalArgumentException(type)
        }
    }

    // Takes a reply only when it answers the op that is awaited.
    private fun accept(op: String, type: String): Boolean {
        // Clearing mAwait on acceptance makes a duplicate reply to the same op be dropped.
        if (mRoom.isBlank() || mAwait != op) {
            Log.i(TAG, type + " not awaited -- dropped")
            return false
        }
        mAwait = ""
        return true
    }

    private fun refused(op: String, error: String) {
        if (mRoom.isBlank() || op != mAwait) {
            Log.i(TAG, "refusal of " + op + " not awaited -- dropped")
            return
        }
        mAwait = ""
        Log.w(TAG, op + " refused " + error)
        // An error outside the known set throws, and onFrame turns that into failed.
        if (error !in WikConstants.DELETED_ERRORS) throw IllegalArgumentException("unknown deleted error " + error)
        toast(tr(R.string.common_not_done_format, WikErrors.text(error)))
        // After these errors on a post the list is fetched again; otherwise
        // the page is closed.
        if (op != "DELETED_LIST" && error in AGAIN_AFTER) list()
        else close("refused_" + error)
    }

    /**
     * The toast appears only while a room is open, so a bad frame after close only logs.
     */
    private fun failed(type: String, e: Exception) {
        Log.e(TAG, "frame " + type + " unreadable: " + e)
        mAwait = ""
        if (mRoom.isNotBlank())
            toast(tr(R.string.common_not_done_format, WikErrors.text("bad_shape")))
        close("bad_frame")
    }

    /**
     * A single bad item fails the whole list: a missing id, an unknown kind or an unknown role
     * throws.
     */
    private fun parseList(p: JSONObject): List<Row> {
        val items = p.opt("items") as? JSONArray ?: throw IllegalArgumentException("items")
        return (0 until items.length()).map { i ->
            val o = items.optJSONObject(i) ?: throw IllegalArgumentException("item $i")
            val id = str(o, "id")
            if (id.isBlank()) throw IllegalArgumentException("item $i id")
            Row(
                id, str(o, "author"), str(o, "deleted_by"),
                viewRole(str(o, "deleted_by_role")),
                o.optLong("deleted_at", 0L),
                kindOf(str(o, "kind")),
            )
        }
    }

    private fun kindOf(k: String): String {
        if (k != "text" && k != "file")
            throw IllegalArgumentException(k)
        return k
    }

    private fun viewRole(r: String): String {
        if (r != ROOM_ROLE_MOD && r != ROOM_ROLE_FOUNDER)
            throw IllegalArgumentException(r)
        return r
    }

    private fun showList(rows: List<Row>) {
        if (host.isFinishing || host.isDestroyed) return
        // An empty list is not shown as a dialog; the toast replaces it and the page closes.
        if (rows.isEmpty()) {
            toast(tr(R.string.deleted_view_empty_toast))
            close("empty")
            return
        }
        Log.i(TAG, "list rows=" + rows.size)
        val font = DisplayPrefs.getFontOffset(host.applicationContext)
        val pad = host.resources.getDimensionPixelSize(R.dimen.frame_pad)
        val col = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(this, pad * INSET_STEPS, pad, pad * INSET_STEPS, pad)
        }
        // Each row sends its own show request when tapped.
        rows.forEach { col.addView(rowView(it, font, pad)) }
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.deleted_view_label))
            .setView(ScrollView(host).apply { addView(col) })
            .setNegativeButton(tr(R.string.common_close_button)) { _, _ -> close("closed") }
            .setOnCancelListener { close("cancelled") }
        replace(dialog)
    }

    private fun rowView(r: Row, fo: Int, pad: Int): LinearLayout {
        val sp = SizeTokens.body(fo)
        val glyph = dp(SizeTokens.senderGlyphDp(host, sp))
        val line = WrapLayout(host).apply {
            hGapPx = pad / 2
            vGapPx = pad / 2
        }
        val template = tr(
            if (r.kind == "file") R.string.deleted_view_row_file_format
            else R.string.deleted_view_row_text_format
        )
        // %1$s is the author, %2$s the one who deleted; the rest is plain text.
        segments(template).forEach { (arg, text) ->
            when (arg) {
                0 -> if (text.isNotBlank()) line.addView(
                    plain(text.trim(), sp, R.color.c_text)
                )
                1 -> person(line, r.author, sp, glyph)
                2 -> person(line, r.deletedBy, sp, glyph)
                else -> throw IllegalArgumentException("segment $arg")
            }
        }
        val body = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadLR(this, 0, pad, 0, pad)
            // The row is at least MIN_ROW_DP tall, converted to pixels by dp.
            minimumHeight = SizeTokens.frameMinOf(this, dp(MIN_ROW_DP))
            isClickable = true
            isFocusable = true
            setBackgroundResource(rippleRes())
            addView(line)
            addView(plain(time(r.deletedAt), SizeTokens.secondary(fo), R.color.c_subtext))
            setOnClickListener { ask("DELETED_SHOW", r.id) }
        }
        return body
    }

    // Avatar followed by the bold name of an account.
    private fun person(line: WrapLayout, account: String, sp: Float, glyph: Int) {
        val name = nameOf(account)
        ImageView(host).apply {
            layoutParams = ViewGroup.MarginLayoutParams(glyph, glyph)
            contentDescription = name
            // The avatar is loaded against the current origin, so it depends on a frame having
            // already set mOrigin.
            IdentityIcon.into(host.lifecycleScope, this, mOrigin,
                IdentityIcon.valueOf(avatarOf(account), account = account), glyph)
            line.addView(this)
        }
        line.addView(plain(name, sp, R.color.c_text).apply {
            setTypeface(typeface, Typeface.BOLD)
        })
    }

    // One deleted post: its text and the name, type and size of its files;
    // nothing is downloaded.
    private fun showPost(id: String, p: JSONObject) {
        if (host.isFinishing || host.isDestroyed) return
        val font = DisplayPrefs.getFontOffset(host.applicationContext)
        val pad = host.resources.getDimensionPixelSize(R.dimen.frame_pad)
        // The role is checked before the dialog is built, so an unknown role throws into failed
        // and no dialog is shown.
        val role = viewRole(str(p, "deleted_by_role"))
        val col = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            SizeTokens.framePadVertLR(this, pad * INSET_STEPS, pad, pad * INSET_STEPS, pad)
            addView(plain(
                "${nameOf(str(p, "author"))} \u00b7 ${time(p.optLong("deleted_at", 0L))}",
                SizeTokens.secondary(font), R.color.c_subtext,
            ).also { SizeTokens.framePadLR(it, 0, 0, 0, pad) })
            val text = str(p, "text")
            if (text.isNotEmpty()) addView(plain(
                WikReview.inert(text), SizeTokens.body(font), R.color.c_text
            ))
            // A reply without a files array is rejected, while an empty array shows the post with
            // no file lines.
            val files = p.opt("files") as? JSONArray
                ?: throw IllegalArgumentException("files")
            for (i in 0 until files.length()) {
                val f = files.optJSONObject(i)
                    ?: throw IllegalArgumentException("file $i")
                // A negative size is clamped to 0 before it is formatted.
                val size = Formatter.formatShortFileSize(
                    host, f.optLong("size", 0L).coerceAtLeast(0L)
                )
                addView(plain(
                    tr(R.string.modreview_file_format,
                        WikReview.inertName(str(f, "filename")),
                        WikReview.inertName(str(f, "mime_type")), size),
                    SizeTokens.secondary(font), R.color.c_text,
                ))
            }
        }
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.deleted_view_show_title_format,
                nameOf(str(p, "deleted_by")), RoomSettingsPage.ROLE_WORD[role] ?: role))
            .setView(ScrollView(host).apply { addView(col) })
            .setPositiveButton(tr(R.string.topics_restore_label)) { _, _ -> confirmRestore(id) }
            .setNeutralButton(tr(R.string.modreview_back_button)) { _, _ -> list() }
            .setNegativeButton(tr(R.string.common_close_button)) { _, _ -> close("closed") }
            .setOnCancelListener { close("cancelled") }
        replace(dialog)
    }

    /**
     * Cancelling the confirmation goes back to the list instead of closing the page.
     */
    private fun confirmRestore(id: String) {
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.deleted_view_restore_title))
            .setPositiveButton(tr(R.string.topics_restore_label)) { _, _ -> ask("DELETED_RESTORE", id) }
            .setNegativeButton(tr(R.string.common_cancel_button)) { _, _ -> list() }
            .setOnCancelListener { list() }
        replace(dialog)
    }

    private fun replace(b: AlertDialog.Builder) {
        // The old dialog's cancel listener is cleared before it is dismissed, so it can no longer
        // call close or list on the state that the new dialog relies on.
        try { mDialog?.apply { setOnCancelListener(null); dismiss() } } catch (_: Exception) {}
        val dialog = WikReview.secureDialog(b)
        WikDialogs.dress(dialog)
        mDialog = dialog
    }

    /**
     * The name is taken from IdentityRepository, then from the short account, then "?"; the result
     * always goes through inertName.
     */
    private fun nameOf(account: String): String =
        (IdentityRepository.nameOf(account)
            ?: WikReview.shortAccount(account).ifBlank { "?" })
            .let(WikReview::inertName)

    // Avatar of the account's latest presence entry that has one, or "".
    private fun avatarOf(account: String): String {
        if (account.isBlank()) return ""
        val repo = IdentityRepository
        // The last matching entry in presence order wins.
        return repo.getPresence()
            .lastOrNull { it.account == account && it.avatar.isNotBlank() }
            ?.avatar.orEmpty()
    }

    // Server text is shown without links and without selection.
    private fun plain(s: String, sp: Float, colorRes: Int) =
        TextView(host).apply {
            text = s
            textSize = sp
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(ThemeModule.get().ink(colorRes))
            setAutoLinkMask(0)
            linksClickable = false
            setTextIsSelectable(false)
        }

    /**
     * A zero or negative time shows as "?".
     */
    private fun time(ms: Long) =
        if (ms > 0) java.text.DateFormat
            .getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
            .format(java.util.Date(ms)) else "?"

    private fun str(o: JSONObject, k: String) = o.opt(k) as? String ?: ""

    private fun toast(s: String) =
        Toast.makeText(host, s, Toast.LENGTH_SHORT).show()

    /**
     * Rounds to the nearest pixel; for example 48 dp at density 1.33 gives 63.84 + 0.5, which
     * truncates to 64.
     */
    private fun dp(v: Int) = (v * host.resources.displayMetrics.density + 0.5f).toInt()

    private fun rippleRes(): Int {
        val tv = TypedValue()
        // If the attribute does not resolve, resourceId stays 0, and setBackgroundResource(0) then
        // leaves the row with no background.
        host.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return tv.resourceId
    }

    companion object {
        const val TAG = "WikDeleted"

        const val EXTRA_OPEN = "xyz.elmetor.wik.EXTRA_DELETED_VIEW"

        private const val INSET_STEPS = 3
        private const val MIN_ROW_DP = 48
        private const val ROOM_ROLE_FOUNDER = "founder"
        private const val ROOM_ROLE_MOD = "mod"

        // Errors after which the list is fetched again.
        private val AGAIN_AFTER = setOf(
            "deleted_not_found", "deleted_expired",
            "deleted_quota", "audit_failed",
        )

        /**
         * Matches only "%1$s" and "%2$s"; any other format specifier stays in the plain text.
         */
        private val PLACEHOLDER = Regex("%([12])\\\$s")

        // Splits a row format into (kind, text) pairs: 0 = plain text,
        // 1 = the author, 2 = the one who deleted. Both placeholders must be
        // present.
        internal fun segments(format: String): List<Pair<Int, String>> {
            val out = ArrayList<Pair<Int, String>>()
            val seen = HashSet<Int>()
            // at marks the end of the last match, so the text between placeholders becomes its own
            // segment. A repeated placeholder is allowed as long as both 1 and 2 appear at least
            // once.
            var at = 0
            PLACEHOLDER.findAll(format).forEach { m ->
                out.add(0 to format.substring(at, m.range.first))
                val a = m.groupValues[1].toInt()
                out.add(a to "")
                seen.add(a)
                at = m.range.last + 1
            }
            out.add(0 to format.substring(at))
            if (seen != setOf(1, 2))
                throw IllegalArgumentException("row format needs %1\$s and %2\$s")
            return out
        }

        /**
         * Held weakly, so this static reference does not keep a page or its activity alive.
         */
        private var live: WeakReference<DeletedMessagesPage>? = null

        internal fun mayOffer(
            role: String, viewerAdmin: Boolean, kind: String,
            nearby: Boolean, dm: Boolean, flagOn: Boolean,
        ): Boolean = flagOn && !nearby && !dm && kind != "personal" && when (role) {
            ROOM_ROLE_FOUNDER, ROOM_ROLE_MOD -> true
            else -> viewerAdmin
        }

        // Adds the deleted-messages entry to a room page when it may be offered.
        internal fun drawEntry(
            host: CrossroadsActivity, content: LinearLayout,
            room: RoomEntry, d: JSONObject?, origin: String,
        ) {
            // Without room data no entry is drawn.
            d ?: return
            // A room counts as a DM when either the stored entry or the server data names a
            // dm_pair.
            val dm = room.dmPair.isNotBlank() || d.optString("dm_pair", "").isNotBlank()
            if (!mayOffer(
                d.optString("role", ""), d.optBoolean("viewer_admin", false),
                d.optString("kind", ""), room.isNearby, dm,
                WikFeatures.isOn("deleted_view", origin)))
                return
            val card = host.pageCard(
                content, tr(R.string.roomsettings_moderation_section_label))
            host.actionRow(card, tr(R.string.deleted_view_label), onClick = {
                Log.i(TAG, "gear -> room " + room.id.take(8) + " deleted view")
                host.startActivity(intentFor(host, room))
            })
        }

        /**
         * Both extras carry the local room id; the last room is saved before the intent is built,
         * and takeIntent later resolves the id through RoomRegistry.
         */
        internal fun intentFor(ctx: Context, room: RoomEntry): Intent {
            WikPrefs.setLastRoomId(ctx.applicationContext, room.id)
            return Intent(ctx, MainActivity::class.java)
                .putExtra("xyz.elmetor.wik.EXTRA_ROOM_ID", room.id)
                .putExtra(EXTRA_OPEN, room.id)
        }

        // Hands a deleted-messages frame to the live page, if there is one.
        fun onFrame(type: String, payload: JSONObject, url: String) {
            // A frame that arrives after the page is gone, or before any page exists, is only
            // logged.
            val page = live?.get() ?: run {
                Log.i(TAG, type + " with no page -- dropped")
                return
            }
            // Any exception while handling a frame, including a malformed payload or an unexpected
            // type, ends in failed, which closes the page.
            try {
                page.frame(type, payload, url)
            } catch (e: Exception) {
                page.failed(type, e)
            }
        }
    }
}
