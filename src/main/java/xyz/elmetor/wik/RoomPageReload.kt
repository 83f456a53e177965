/*
 * Copies a reload's results into the page's fields, keeping the old value wherever a result came
 * back null, then redraws. Results for a stale target are dropped, and a reload requested during
 * this one is replayed.
 */
package xyz.elmetor.wik

import org.json.JSONObject
import xyz.elmetor.wik.RoomPage.Target

// Applies the results of a reload on the main thread, once the page's data has been read.

internal fun RoomPage.applyReload(t: Target, gotPage: JSONObject?, gotHype: JSONObject?, gotApps: WikApps.RoomApps?, gotLink: RoomRegistry.ServerRoom?, gotDesc: JSONObject?, gotWebsite: String?, gotAdmin: Boolean?, gotDish: Boolean, gotTreasury: Boolean?, gotAbQuote: AfterburnerRow.AbQuote?, gotAbSeq: Int, visit: Int, gotError: String?, gotLock: String?, gotCreditRead: Boolean, gotCredit: Any?, gotFlame: Triple<String, Int, Long>?, gotLifted: Boolean) {
    mLoading = false
    // The flag is read and cleared before the early returns. A queued reload still runs after a
    // target change, but is dropped once the host is finishing.
    val again = mReloadAgain
    mReloadAgain = false
    if (host.isFinishing || host.isDestroyed) return
    // Identity comparison, so a different Target instance counts as stale even if it is equal.
    if (target !== t) { if (again) reload(); return }
    if (gotPage != null) mPage = gotPage
    if (gotHype != null) mHype = gotHype
    if (gotApps != null) mApps = gotApps
    if (gotLink != null) mLinkRoom = gotLink
    if (gotDesc != null) mDesc = gotDesc
    if (gotWebsite != null) mWebsite = gotWebsite
    // Held needs both flags: admin true with dish false leaves mDishHeld false.
    if (gotAdmin != null) { mDishAdmin = gotAdmin; mDishHeld = gotAdmin && gotDish }
    if (gotTreasury != null) mViewerTreasury = gotTreasury
    mAb.adopt(gotAbQuote, gotAbSeq, visit)
    mError = gotError
    // A lock clears everything the page held in one pass.
    mLock = gotLock
    mAwaitDesc = false
    // This runs after the copies above, so a lock overrides anything just adopted.
    if (gotLock != null) { mPage = null; mHype = null; mApps = null; mLinkRoom = null; mDesc = null; mWebsite = ""; mDishAdmin = false; mDishHeld = false; mAb.drop(); mViewerTreasury = false }
    if (gotCreditRead) mCredit = gotCredit
    // Hand the header's flame to the shared emitter.
    if (gotFlame != null) FlameHeader.note(gotFlame.first, gotFlame.second, gotFlame.third)
    draw()
    if (gotLifted) host.renderRooms()
    if (again) reload()
}
