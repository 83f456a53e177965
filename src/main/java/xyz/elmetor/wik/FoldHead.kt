/*
 * Heads that fold a section open and shut. A head is a row whose last child is a chevron (the
 * right-pointing glyph, turned down while open); the whole row is the control, so screen readers
 * hear one button that expands or collapses. Lists build their own head rows from chevron,
 * chevronParams and asButton and paint them per bind; other screens turn an existing title into
 * a head with wrapLabel, attach the fold to it and later unwrap it again.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import java.util.WeakHashMap

/** Fold heads: the chevron, the head's button semantics and the open/shut state. */
object FoldHead {

    /** The chevron's margin from what stands before it, in dp. */
    private const val CHEVRON_GAP_DP = 8f

    /** The open state last painted on each head, read when screen readers ask for the head. */
    private val openOf = WeakHashMap<View, Boolean>()

    /** A wrapped title's own params, given back by unwrap; the head wears a copy that HitBox may change. */
    private val titleParams = WeakHashMap<View, LinearLayout.LayoutParams>()

    /** Which box takes the taps of an attached head. */
    enum class Box {
        /** The head's own bounds. */
        OWN,

        /** The head's bounds grown to a full touch target ([HitBox]). */
        HIT_BOX,
    }

    /**
     * One attached fold. [isOpen] follows the taps; [refresh] repaints the chevron and the spoken
     * label after the head's words changed.
     */
    class Fold internal constructor(
        private val head: View,
        private val chevron: View,
        open: Boolean,
        private val label: () -> String,
        private val onToggle: (Boolean) -> Unit,
        private val show: (Boolean) -> Unit,
    ) {
        /** Whether the section is open. */
        var isOpen: Boolean = open
            private set

        /** Paints the head again for the current state and label. */
        fun refresh() = paint(head, chevron, isOpen, label())

        internal fun toggle() {
            isOpen = !isOpen
            show(isOpen)
            onToggle(isOpen)
            refresh()
        }
    }

    /** A fresh chevron glyph in the dim ink; it is silent, as the head speaks for it. */
    fun chevron(ctx: Context): ImageView = ImageView(ctx).apply {
        setImageDrawable(ThemeModule.get().art(R.drawable.ic_chevron_right))
        imageTintList = ColorStateList.valueOf(ThemeModule.get().ink(R.color.c_dim))
        scaleType = ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** A square of the inline icon size, set off from what stands before it. */
    fun chevronParams(ctx: Context): LinearLayout.LayoutParams {
        val d = ctx.resources.displayMetrics.density
        val side = (SizeTokens.iconInlineDp() * d + 0.5f).toInt()
        return LinearLayout.LayoutParams(side, side).apply { marginStart = (CHEVRON_GAP_DP * d + 0.5f).toInt() }
    }

    /**
     * Makes [head] read as one button that expands or collapses. Its taps stay where they are: a
     * row inside a list is clicked through the list, so the row is not made clickable here, and a
     * screen reader's click on such a row is handed to the list.
     */
    fun asButton(head: View) {
        ViewCompat.setAccessibilityDelegate(head, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
                info.isClickable = true
                val open = openOf[host] ?: return
                info.addAction(if (open) AccessibilityActionCompat.ACTION_COLLAPSE else AccessibilityActionCompat.ACTION_EXPAND)
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                val folds = action == AccessibilityNodeInfoCompat.ACTION_EXPAND ||
                    action == AccessibilityNodeInfoCompat.ACTION_COLLAPSE
                if (!folds && (action != AccessibilityNodeInfoCompat.ACTION_CLICK || host.isClickable))
                    return super.performAccessibilityAction(host, action, args)
                if (host.isClickable) return host.performClick()
                val list = host.parent as? AdapterView<*> ?: return false
                val p = list.getPositionForView(host)
                return p != AdapterView.INVALID_POSITION && list.performItemClick(host, p, list.getItemIdAtPosition(p))
            }
        })
    }

    /**
     * Shows [head] as [open] or shut: the [chevron] points down while open and toward the end
     * while shut, and the head speaks [label].
     */
    fun paint(head: View, chevron: View, open: Boolean, label: CharSequence) {
        val rtl = head.layoutDirection == View.LAYOUT_DIRECTION_RTL
        chevron.rotation = if (open) 90f else if (rtl) 180f else 0f
        head.contentDescription = label
        openOf[head] = open
    }

    /**
     * Puts [title] into a new horizontal head row that takes its place (and a copy of its layout
     * params) in [box], the title filling the row's free width. Null when [title] is not a child
     * of [box].
     */
    fun wrapLabel(box: LinearLayout, title: TextView): LinearLayout? {
        val at = box.indexOfChild(title)
        if (at < 0) return null
        val head = LinearLayout(box.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val own = title.layoutParams as LinearLayout.LayoutParams
        titleParams[head] = own
        box.removeViewAt(at)
        box.addView(head, at, LinearLayout.LayoutParams(own))
        head.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The head speaks for the title.
        title.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return head
    }

    /** Undoes [wrapLabel]: the title goes back into the head's place, and the head is dropped. */
    fun unwrap(head: LinearLayout) {
        val box = head.parent as? LinearLayout ?: return
        val title = head.getChildAt(0) ?: return
        val at = box.indexOfChild(head)
        head.removeView(title)
        box.removeViewAt(at)
        title.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        box.addView(title, at, titleParams.remove(head) ?: head.layoutParams)
        openOf.remove(head)
    }

    /**
     * Makes [head] fold a section: a chevron joins its end, and each tap flips the state, hands it
     * to [show] and [onToggle] and repaints. [show] gets the starting state [open] at once. [box]
     * says which box takes the taps; the head speaks [label], read at every paint.
     */
    fun attach(
        head: LinearLayout,
        open: Boolean,
        box: Box,
        label: () -> String,
        onToggle: (Boolean) -> Unit,
        show: (Boolean) -> Unit,
    ): Fold {
        val ctx = head.context
        val chevron = chevron(ctx)
        head.addView(chevron, chevronParams(ctx))
        asButton(head)
        val fold = Fold(head, chevron, open, label, onToggle, show)
        head.setOnClickListener { fold.toggle() }
        show(open)
        fold.refresh()
        if (box == Box.HIT_BOX) {
            HitBox.expand(head)
            HitBox.tuck(head)
        }
        return fold
    }
}
