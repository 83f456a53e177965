/*
 * Completes a linked-wallets lookup: a loaded object opens the dialog, otherwise the error or a
 * generic message is toasted.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun showLinkedWalletsResult(activity: CrossroadsActivity, me: Ref.ObjectRef<JSONObject?>, error: Ref.ObjectRef<String?>, origin: String) {
    val d = me.element
    // Null means the fetch failed; error may also be null.
    if (d == null) {
        val e = error.element
        activity.toast(if(e != null) e else tr(R.string.home_could_not_load_toast))
        return
    }
    activity.showLinkedWalletsDialog(origin, d)
}
