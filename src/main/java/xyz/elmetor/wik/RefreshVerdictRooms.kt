/*
 * Calls renderRooms when the verdict signature differs from mDrawnVerdict, unless the activity is
 * ending.
 */
package xyz.elmetor.wik

/**
 * Repaint the rooms list only if the server session verdicts changed since the last draw.
 */
internal fun CrossroadsActivity.refreshVerdictRooms() {
    if (isFinishing || isDestroyed) return
    if (ServerSessionVerdict.signature() != mDrawnVerdict) renderRooms()
}
