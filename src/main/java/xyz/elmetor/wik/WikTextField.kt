/*
 * A TextInputLayout with no library box, whose edit text gets a FieldFrameDrawable painting the
 * frame, repainted after every error change.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * The app's TextInputLayout: no library box background; the edit text gets a
 * [FieldFrameDrawable] that paints the frame itself, and it is repainted when the error changes.
 */
class WikTextField(
    context: Context,
    attrs: AttributeSet?,
) : TextInputLayout(context, attrs) {

    override fun onFinishInflate() {
        // Children exist only after inflation finishes, so editText can be non-null only from here
        // on.
        super.onFinishInflate()
        // No library box; the drawable below paints the frame
        boxBackgroundMode = BOX_BACKGROUND_NONE
        editText?.let { it.background = FieldFrameDrawable(this) }
    }

    // The frame drawable reads the error state; repaint it after every change
    override fun setError(errorText: CharSequence?) {
        super.setError(errorText)
        // The frame is drawn from the error state, so it is invalidated only after super has
        // stored the new error.
        editText?.background?.invalidateSelf()
    }
}
