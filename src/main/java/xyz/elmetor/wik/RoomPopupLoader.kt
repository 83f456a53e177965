/*
 * Fetches the popup's data in a suspending step, then switches to the main dispatcher so caches
 * and views are touched only there. The popup's shared state arrives as Ref holders, so the final
 * refilter works on the caller's current shown rows and move mode rather than on copies. Results
 * are cached even when the popup has already closed.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.util.Log
import android.widget.EditText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the admin flag (only when [needAdmin]) and the reachable rooms for the room popup,
 * caches what arrived under [rawSession], and refilters the popup if it is still showing.
 */
internal suspend fun MainActivity.loadRoomPick(
    needAdmin: Boolean, holder: Ref.ObjectRef<AlertDialog?>,
    switchRow: SegmentRow, input: EditText, shown: Ref.ObjectRef<RoomPick.Shown>,
    moveMode: Ref.BooleanRef, fixed: List<RoomPick.Row>, away: List<RoomPick.Row>,
    adapter: RoomPickAdapter, ctx: String, postId: String, rawName: String, rawSlug: String,
    hereId: String, rawSession: String,
) {
    // Without a fresh check the cached flag is reused, so the switch row keeps its last known
    // state.
    var admin: Boolean? = if (needAdmin) null else mPickAdmin
    if (needAdmin) {
        try {
            // A reply that lands after an account switch is discarded; a blank origin is
            // checked against all accounts, otherwise against that origin's account.
            val sc = if (ctx.isBlank()) AccountScope.genAll() else AccountScope.gen(ctx)
            val call = WikApi.call(applicationContext, ctx, "GET", "/me")
            val stale = if (ctx.isBlank()) AccountScope.isStaleAll(sc, "pick admin")
            else AccountScope.isStale(ctx, sc, "pick admin")
            // The thrown error is caught just below, so a stale reply leaves admin null, like any
            // other failure.
            if (stale) throw AccountScope.staleError()
            // A reply without the field counts as not admin.
            admin = call.optBoolean("is_admin", false)
        } catch (e: Exception) {
            // a failed load leaves the flag unknown (null)
        }
    }
    // A null result skips the room cache below and is logged as -1.
    val rooms: List<RoomRegistry.ServerRoom>? = reachableRooms(ctx)
    // Apply on the main thread unless the activity is going away.
    withContext(Dispatchers.Main) {
        if (isFinishing || isDestroyed) return@withContext
        // Cache what loaded, keyed to this session.
        if (admin != null) { mPickAdminKey = rawSession; mPickAdmin = admin }
        if (rooms != null) { mPickRoomsKey = rawSession; mPickRooms = rooms }
        Log.i("WikLook", "pick popup admin=$admin rooms=${rooms?.size ?: -1}")
        // Only update the popup while it is still showing.
        if (holder.element?.isShowing != true) return@withContext
        // Only a confirmed true shows the switch; unknown (null) hides it, as false does.
        switchRow.visibility = if (admin == true) android.view.View.VISIBLE else android.view.View.GONE
        showRoomPopupRefilter(
            input, shown, moveMode, fixed, away, adapter,
            postId, rawName, rawSession, rawSlug, hereId, ctx,
        )
    }
}
