/*
 * Finds the TextView placed just before btnDone in the same parent by its position, not by id, and
 * appends a review sentence naming the server's host.
 */
package xyz.elmetor.wik

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// Appends the review sentence naming the server's host to the text line just above btnDone.
internal fun OnboardingActivity.applyReviewSentence(on: Boolean, url: String) {
        if (!on || isFinishing || isDestroyed) return
        val anchor = findViewById<View>(R.id.btnDone) ?: return
        val parent = anchor.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(anchor)
        // If btnDone is the first child, index - 1 is -1, getChildAt returns null, and the method
        // returns without change.
        val intro = parent.getChildAt(index - 1) as? TextView ?: return
        val line = tr(R.string.onboarding_review_sentence_format, RoomRegistry.hostOf(url))
        // Added only once, however often this runs.
        if (!intro.text.toString().contains(line)) {
            // The text is rebuilt as a plain String, so any styling spans on the intro are lost.
            intro.text = intro.text.toString() + "\n\n" + line
        }
}
