/*
 * Publishes a Russian post from another member into the server's room and taps that post's
 * translate action. It then accepts the model download and waits for the translation under the
 * post. The translator marks the text with its target code, so the expected line is "[en] Доброе
 * утро".
 */
package xyz.elmetor.wik

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Translating a post on the phone, with ML Kit's stand-ins (stubs/mlkit-translate, stubs/mlkit-language-id). */
@RunWith(RobolectricTestRunner::class)
class TranslateTest {
    @get:Rule val hub = HubStub()
    private val stub get() = hub.stub

    /**
     * Lists v and all its descendants, parents first.
     */
    private fun views(v: View): List<View> = listOf(v) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun aPostsTranslateActionShowsItsTranslationUnderIt() {
        val home = AppFlow.home(AppFlow.signIn(stub.url))
        val room = AppFlow.openServerRoom(home)
        val root = room.window.decorView
        synchronized(stub.lock) {
            val r = stub.defaultRoom()
            stub.publish(r, "MSG_BROADCAST", stub.newPost(r, "other", "Other", "", JSONObject(), System.currentTimeMillis()).put("text", "Доброе утро"))
        }
        AppFlow.waitFor("the post") { AppFlow.find(root, "Доброе утро") != null }
        // The phone's language (English) is the target; on this metered network the models are asked for first.
        val row = generateSequence(AppFlow.find(root, "Доброе утро")) { it.parent as? View }.first { it.parent is RecyclerView }
        // The translate action is found by its tag, and only if shown, so a hidden copy in the row
        // is skipped.
        views(row).first { it.tag == "translate" && it.isShown }.performClick()
        AppFlow.waitFor("the download question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Taps the button inside the dialog's own view tree, not the room's.
        AppFlow.tap(ShadowDialog.getLatestDialog().window!!.decorView, tr(R.string.translate_download_anyway_button))
        AppFlow.waitFor("the translation under the post") { AppFlow.find(root, "[en] Доброе утро") != null }
    }
}
