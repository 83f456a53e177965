/*
 * The app's text button: a Material button in one of two looks. The look comes from the
 * wikButtonKind attribute (the default style, Widget.Wik.Button, is the secondary one) and can be
 * switched later through kind. Colours are taken from the current theme when the look is set,
 * with faded variants for the disabled state.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton

/**
 * A button painted as the page's main action ([Kind.PRIMARY], on the accent) or as a quieter
 * one ([Kind.SECONDARY], on the second card fill).
 */
class WikButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.wikButtonStyle,
) : MaterialButton(context, attrs, defStyleAttr) {

    /** The two looks; their order follows the values of the wikButtonKind attribute. */
    enum class Kind { PRIMARY, SECONDARY }

    /** The current look; setting it repaints the button. */
    var kind: Kind = Kind.SECONDARY
        set(value) {
            field = value
            paint()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.WikButton, defStyleAttr, R.style.Widget_Wik_Button)
        kind = Kind.values()[a.getInt(R.styleable.WikButton_wikButtonKind, Kind.SECONDARY.ordinal)]
        a.recycle()
    }

    private fun paint() {
        val t = ThemeModule.get()
        val fill = if (kind == Kind.PRIMARY) t.accent() else t.card2Fill()
        val ink = t.inkOn(fill)
        backgroundTintList = enabledOr(fill, DISABLED_FILL_ALPHA)
        setTextColor(enabledOr(ink, DISABLED_INK_ALPHA))
    }

    // The colour as is while enabled, faded to [alpha] while disabled.
    private fun enabledOr(color: Int, alpha: Int) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(ColorUtils.setAlphaComponent(color, alpha), color),
    )

    private companion object {
        // The Material fades for a disabled container (12%) and its label (38%).
        const val DISABLED_FILL_ALPHA = 31
        const val DISABLED_INK_ALPHA = 97
    }
}
