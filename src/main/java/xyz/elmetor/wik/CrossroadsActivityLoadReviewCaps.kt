/*
 * Re-renders the secondary page unless the activity is finishing or destroyed.
 */
package xyz.elmetor.wik

internal fun CrossroadsActivity.loadReviewCaps() {
        if (isFinishing || isDestroyed) return
        renderSecondaryPage()
    }
