/*
 * Runs once share is already "starting": a new call generation, a replaced media or a share that
 * leaves "starting" cancels the start at each step. Failures end the share with a reason naming
 * the step. Success leaves share at "starting" until onScreenLive sees the first frame.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * One screen share: hold the projection type on the service, then start the capture and
 * publish the track. Every step checks that the call and the share have not moved on.
 */
internal suspend fun startScreen(ctx: Context, gen: Int, m: CallMedia, consent: Intent) {
    val held = CallService.holdProjection(ctx)
    // The call or the share may have moved on while the service was typed.
    if (gen != WikCall.generation || WikCall.media !== m || WikCall.share != "starting") {
        Log.i("WikCall", "share start dropped: the call or the share moved on while the service was typed")
        return
    }
    // The hold is checked only after the moved-on test, so a stale start returns quietly instead
    // of ending a newer share.
    if (!held) { WikCall.endShare("no_projection_type"); return }
    // The callback may arrive later still, so the same three checks run again inside it.
    m.screenStart(consent) { published ->
        if (gen != WikCall.generation || WikCall.media !== m || WikCall.share != "starting") {
            // Moved on: stop the capture and write no track.
            Log.i("WikCall", "share start dropped: the call or the share moved on -- no track write")
            // The capture is stopped whether or not it was published, and no track is written.
            m.screenStop()
            return@screenStart
        }
        if (!published) { WikCall.endShare("capture_failed"); return@screenStart }
        // Publishing is tried only after the capture came up.
        if (!m.screenPublish()) { WikCall.endShare("set_track_failed"); return@screenStart }
        // No state flip here: onScreenLive makes the share live at its first frame.
        Log.i("WikCall", "video source=screen on the line (starting until its first frame)")
        WikCall.changed()
    }
}
