/*
 * Extension helpers that run a background action and report its outcome, redraw the feed, or
 * switch the wall's origin; each one first returns early if the activity is finishing or
 * destroyed.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WallActivity.runAct(work: () -> Unit) {
    // An empty string marks success, so only failures reach the toast below.
    val said = try {
        work()
        ""
    } catch (e: ApiError) { tr(R.string.common_not_done_format, WikErrors.text(e.error)) }
    catch (e: Exception) { HubOnly.unreachableText(e, mOrigin) }
    // UI work moves to the main thread, because runAct suspends and its caller may be on another
    // dispatcher.
    withContext(Dispatchers.Main) {
        if (isFinishing || isDestroyed) return@withContext
        if (said.isNotBlank()) toast(said)
        showPage()
        refreshFollowing()
    }
}

// Redraw the feed only while this screen is up.
internal fun WallActivity.redrawFeedIfAlive() {
    if (isFinishing || isDestroyed) return
    mFeed.redraw()
}

// With no known carrier, keep the current origin and tell the user; otherwise
// bind the wall to the new origin and reload.
internal fun WallActivity.applyOrigin(origin: String?) {
    if (isFinishing || isDestroyed) return
    if (origin == null) {
        say(tr(R.string.wall_no_server_this_phone_knows_carries_label))
        return
    }
    mOrigin = origin
    showPage()
    refreshFollowing()
}
