/*
 * The outcome is read from a shared Ref cell. Whatever was written there before this runs decides
 * it, and any non-null value counts as failure.
 */
package xyz.elmetor.wik

import kotlin.jvm.internal.Ref

/**
 * Reports a member action's result: the error if there was one, else a
 * "done" toast followed by a refresh of the room's members.
 */
internal fun CrossroadsActivity.memberAction(error: Ref.ObjectRef<String?>, what: String, room: RoomEntry) {
        val err = error.element
        if (err != null) {
            toast(err)
        } else {
            toast(tr(R.string.home_done_toast_format, what))
            showMembers(room)
        }
    }
