/*
 * Completes a members fetch. With a list, it opens the members dialog, passing the key, role,
 * grants and power values read from the Ref holders; without one, it toasts.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref

internal suspend fun showMembersResult(activity: CrossroadsActivity, members: Ref.ObjectRef<List<CrossroadsActivity.Member>?>, error: Ref.ObjectRef<String?>, room: RoomEntry, origin: String, key: Ref.ObjectRef<String?>, role: Ref.ObjectRef<String?>, grants: Ref.ObjectRef<String?>, power: Ref.BooleanRef) {
    val ms = members.element
    // An empty list still opens the dialog, and only null counts as failure.
    if (ms == null) {
        val e = error.element
        activity.toast(if(e != null) e else tr(R.string.home_could_not_load_members_toast))
        return
    }
    activity.showMembersDialog(room, origin, key.element, role.element, grants.element, ms, power.element)
}
