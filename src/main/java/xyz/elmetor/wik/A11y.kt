/*
 * What screen readers are told about views the app builds in code: a spoken description made of
 * several parts, a heading mark, and the button role (or the toggle role with its on/off state)
 * for plain views that act as buttons. Everything goes through ViewCompat, so it behaves the same
 * on every API level the app runs on.
 */
package xyz.elmetor.wik

import android.view.View
import android.widget.Button
import android.widget.ToggleButton
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** Accessibility words and roles for code-built views. */
object A11y {

    /** Speaks [parts] for [v], in order, skipping blank ones: ("Theme", "locked") reads "Theme, locked". */
    fun describe(v: View, vararg parts: CharSequence?) {
        v.contentDescription = parts.filterNot { it.isNullOrBlank() }.joinToString(", ")
    }

    /** Marks [v] as a heading, so screen readers can jump between sections. */
    fun heading(v: View) {
        ViewCompat.setAccessibilityHeading(v, true)
    }

    /**
     * Announces [v] as a button. A [toggle] is announced as a toggle button whose checked state
     * is the view's activated state, read each time the node is built so it follows taps.
     */
    fun button(v: View, toggle: Boolean) {
        ViewCompat.setAccessibilityDelegate(v, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                if (toggle) {
                    info.className = ToggleButton::class.java.name
                    info.isCheckable = true
                    info.isChecked = host.isActivated
                } else {
                    info.className = Button::class.java.name
                }
            }
        })
    }
}
