/*
 * The sub-chats (folders) of one room, as its settings page lists them. The page binds it to the
 * loaded room and asks it to load; the folders only travel over the room's socket (FOLDER_* frames
 * in ConnectionModule), so load reads the ones the room screen's socket last gave
 * (MainActivity.foldersOf), keeps the shared ones and has the page redrawn when they changed; the
 * page's draw then adds them as one card.
 */
package xyz.elmetor.wik

import android.util.Log
import android.widget.LinearLayout

/** The sub-chats of the room the settings page shows; [redraw] draws the page again. */
internal class RoomSubChats(private val host: CrossroadsActivity, private val redraw: () -> Unit) {
    private var origin = ""
    private var roomId = ""

    /** The room's shared folders as last loaded. */
    private var mFolders: List<WsMessage.FolderInfo> = emptyList()

    /** Points at room [roomId] on [origin]. */
    fun bind(origin: String, roomId: String) {
        this.origin = origin
        this.roomId = roomId
    }

    /** Loads the bound room's shared folders as its socket last gave them; a change redraws the page. */
    fun load() {
        if (host.isFinishing) return
        val got = MainActivity.foldersOf(origin, roomId).filter { it.scope == "shared" }
        Log.i("WikRooms", "sub-chats of ${roomId.take(8)} on ${RoomRegistry.hostOf(origin)}: ${got.size}")
        if (got == mFolders) return
        mFolders = got
        redraw()
    }

    /** Adds the sub-chats card to [content]: one row per folder, its icon emoji and name; none without folders. */
    fun draw(content: LinearLayout) {
        if (mFolders.isEmpty()) return
        val card = host.pageCard(content, tr(R.string.roomsettings_subchats_section_label))
        for (f in mFolders) {
            val icon = f.icon.takeUnless { it.startsWith("img:") }.orEmpty()
            host.actionRow(card, listOf(icon, f.name).filter { it.isNotBlank() }.joinToString(" "), chevron = false)
        }
    }
}
