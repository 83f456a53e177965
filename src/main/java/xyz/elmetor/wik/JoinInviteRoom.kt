/*
 * Hands origin and slug to MsgLink.openRoom to show the room.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the room a joined invite leads to, unless the activity is already
 * finishing or destroyed.
 */
fun joinInviteRoom(activity: AppCompatActivity, origin: String, slug: String) {
    // This is the same guard as in joinInviteDialog; it keeps navigation off a dying activity.
    if (activity.isFinishing || activity.isDestroyed) return
    MsgLink.openRoom(activity, origin, slug)
}
