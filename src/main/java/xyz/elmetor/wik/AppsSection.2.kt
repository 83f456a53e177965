/*
 * Builds an EditText for the apps form that caps input at max characters through a LengthFilter
 * and uses sentence-capitalised text input, then sizes and styles it.
 */
package xyz.elmetor.wik

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText

/**
 * A text field for the apps form: length-limited, single- or multi-line, sized
 * and dressed like the rest of the app.
 */
fun appsFieldOf(
    ctx: Context, hint: String, value: String, max: Int, multi: Boolean,
): EditText = EditText(ctx).apply {
    setHint(hint)
    setText(value)
    filters = arrayOf(InputFilter.LengthFilter(max))
    inputType = if (multi) {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    } else {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    // Multi-line fields take their size from WikDialogs, while single-line ones take their text
    // size from the font offset.
    if (multi) {
        WikDialogs.sizeMultiline(this)
    } else {
        isSingleLine = true
        // Text size follows the user's font offset.
        textSize = SizeTokens.main(DisplayPrefs.getFontOffset(ctx.applicationContext))
    }
    WikText.dress(this)
}
