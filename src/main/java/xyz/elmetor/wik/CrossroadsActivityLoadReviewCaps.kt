/*
 * Re-renders the secondary page unless the activity is finishing or destroyed.
 */
package xyz.elmetor.wik

private fun CrossroadsActivity.loadReviewCaps() {
        if (isFinishing || isDestroyed) return
        renderSecondaryPage()
    }
