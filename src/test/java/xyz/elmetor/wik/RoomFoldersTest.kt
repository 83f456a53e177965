package xyz.elmetor.wik

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A room's chat folders: made from the room screen's chips, and given an emoji by a long press on one. */
@RunWith(RobolectricTestRunner::class)
class RoomFoldersTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    private fun lists(v: View): List<RecyclerView> = listOfNotNull(v as? RecyclerView) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()

    @Test
    fun aFolderChipsLongPressGivesTheFolderAnEmoji() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val room = AppFlow.openServerRoom(home)
        val root = room.window.decorView
        AppFlow.tap(root, tr(R.string.chat_new_folder_label))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        AppFlow.edits(ask.window!!.decorView).first().setText("Docs")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the folder's chip") { AppFlow.find(root, "Docs") != null }
        // A free plan's caps allow no picture, so the long press goes straight to the emoji picker.
        AppFlow.press(root, "Docs")
        fun emojis() = room.supportFragmentManager.findFragmentByTag("folder_icon")?.view?.let(::lists)?.firstOrNull { it.childCount > 0 }
        AppFlow.waitFor("the emoji picker") { emojis() != null }
        emojis()!!.getChildAt(0).performClick()
        fun icon() = synchronized(stub.lock) { stub.defaultRoom().folders.single().optString("icon") }
        AppFlow.waitFor("the emoji on the server and on the chip") { icon().isNotBlank() && AppFlow.find(root, "${icon()} Docs") != null }
    }
}
