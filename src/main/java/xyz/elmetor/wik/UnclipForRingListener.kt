/*
 * Delays unclipForRingOpen until the view is attached to a window.
 */
package xyz.elmetor.wik

import android.view.View

// unclipForRing(): un-clips only once the view is attached to a window, then stops listening.
class UnclipForRingListener : View.OnAttachStateChangeListener {
    /**
     * The listener removes itself first, so later attach cycles never run the unclip again.
     */
    override fun onViewAttachedToWindow(v: View) { v.removeOnAttachStateChangeListener(this); MainActivity.unclipForRingOpen(v) }
    override fun onViewDetachedFromWindow(v: View) {}
}
