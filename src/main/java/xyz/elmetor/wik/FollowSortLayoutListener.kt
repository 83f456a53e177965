/*
 * Because the listener unregisters itself before calling go, a layout pass that go triggers does
 * not run go again.
 */
package xyz.elmetor.wik

/** Runs [go] once, after the next global layout of [sv]. The listener is only removed while the
 *  ViewTreeObserver is still alive. */
class FollowSortLayoutListener(private val sv: android.widget.FrameLayout, private val go: Runnable)
    : android.view.ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (sv.viewTreeObserver.isAlive) sv.viewTreeObserver.removeOnGlobalLayoutListener(this)
        go.run()
    }
}
