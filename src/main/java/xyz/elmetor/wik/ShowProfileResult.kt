/*
 * Completes a profile load: an object opens the profile dialog with the optional band, otherwise
 * the error or a default failure text is toasted.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun showProfileResult(activity: CrossroadsActivity, d: Ref.ObjectRef<JSONObject?>, error: Ref.ObjectRef<String?>, origin: String, band: Int?) {
    val prof = d.element
    if (prof == null) {
        val e = error.element
        activity.toast(if(e != null) e else tr(R.string.home_profile_failed_toast))
        return
    }
    activity.showProfileDialog(origin, prof, band)
}
