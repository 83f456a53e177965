/*
 * The app's small dialogs and the finish every dialog gets. dress gives a shown dialog the Wik
 * dialog frame (DialogFrameDrawable) and the dialog button ink, whether it is a framework or an
 * AppCompat AlertDialog; dressSheet does the same for a bottom sheet's face. The ready-made
 * dialogs (choose, chooseMany, askText) are AppCompat AlertDialogs on ThemeOverlay.Wik.Dialog and
 * are dressed once shown. choose over a ChoiceList.Spec draws the ordered rows of ChoiceList and
 * records a pick as recent only when the caller reports it as taken. copyText puts plain text on
 * the clipboard; wrapInput and sizeMultiline shape the text fields put into dialogs.
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object WikDialogs {

    /**
     * Gives a dialog that is already shown the Wik panel as its window background and the
     * dialog ink on its buttons. Works on framework AlertDialogs (TimePickerDialog included) and
     * AppCompat ones; any other dialog gets the panel only.
     */
    fun dress(dialog: Dialog) {
        val ctx = dialog.context
        dialog.window?.setBackgroundDrawable(DialogFrameDrawable(ctx))
        val ink = ctx.getColor(R.color.dialog_button_ink)
        for (which in BUTTONS) {
            // The two AlertDialog classes share no type that has getButton.
            val b: Button? = when (dialog) {
                is android.app.AlertDialog -> dialog.getButton(which)
                is AlertDialog -> dialog.getButton(which)
                else -> null
            }
            if (b == null) continue
            b.setTextColor(ink)
            b.isAllCaps = false
        }
    }

    /**
     * Paints the face of a bottom sheet [dialog] with [fill] (the card colour by default). The
     * colour goes on as a background tint, so it also holds when the sheet behaviour sets its
     * own shaped background at first layout; a dialog without a sheet frame is left alone.
     */
    fun dressSheet(dialog: Dialog, fill: (() -> Int)? = null) {
        val face = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        val colour = fill?.invoke() ?: dialog.context.getColor(R.color.c_card)
        face.backgroundTintList = ColorStateList.valueOf(colour)
    }

    /**
     * A list of plain [items] under [title]; a tap closes the dialog and hands the row's index
     * to [onPick]. Cancel picks nothing.
     */
    fun choose(ctx: Context, title: String, items: List<String>, onPick: (Int) -> Unit) {
        val dialog = builder(ctx)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which -> onPick(which) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dress(dialog)
    }

    /**
     * The rows of [spec] in ChoiceList order (actions, pins, the rest), the current one marked,
     * each optionally led by the drawable [lead] gives for its id. A tap closes the dialog and
     * hands the row's id to [onPick]; when that returns true the pick is recorded as recent for
     * the list. The list opens scrolled to the current row.
     */
    fun choose(
        ctx: Context,
        title: String,
        spec: ChoiceList.Spec,
        lead: ((String) -> Drawable?)? = null,
        onPick: (String) -> Boolean,
    ) {
        val rows = ChoiceList.rows(ctx, spec)
        val adapter = ChoiceList.adapter(ctx, rows, DisplayPrefs.getFontOffset(ctx.applicationContext), lead)
        val dialog = builder(ctx)
            .setTitle(title)
            .setAdapter(adapter) { _, which ->
                val id = rows[which].id
                // The caller is told first; ChoiceList only records what the caller took.
                if (onPick(id)) ChoiceList.commit(ctx, spec, id)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dress(dialog)
        val at = rows.indexOfFirst { it.selected }
        if (at > 0) dialog.listView?.setSelection(at)
    }

    /**
     * Ticks over [options] (id to shown label), those in [checked] ticked at the start. The
     * confirm button, [okLabel], hands the ticked ids to [onOk] in option order, even when none
     * is ticked. With [addLabel] and [onAdd] a third button closes the dialog and hands the ids
     * ticked so far to [onAdd], so the caller can add an option and reopen.
     */
    fun chooseMany(
        ctx: Context,
        title: String,
        options: List<Pair<String, CharSequence>>,
        checked: List<String>,
        okLabel: String = ctx.getString(android.R.string.ok),
        addLabel: String? = null,
        onAdd: ((List<String>) -> Unit)? = null,
        onOk: (List<String>) -> Unit,
    ) {
        val ticks = BooleanArray(options.size) { options[it].first in checked }
        fun ticked() = options.filterIndexed { i, _ -> ticks[i] }.map { it.first }
        val b = builder(ctx)
            .setTitle(title)
            .setMultiChoiceItems(options.map { it.second }.toTypedArray(), ticks) { _, which, on ->
                ticks[which] = on
            }
            .setPositiveButton(okLabel) { _, _ -> onOk(ticked()) }
            .setNegativeButton(android.R.string.cancel, null)
        if (addLabel != null && onAdd != null) b.setNeutralButton(addLabel) { _, _ -> onAdd(ticked()) }
        dress(b.show())
    }

    /**
     * Asks for one line of text: [hint] in an empty field, [initial] otherwise, at most [maxLen]
     * characters, typed with [inputType]. The confirm button, [okLabel], hands the text as typed
     * (not trimmed) to [onTake]; Cancel, Back or a tap outside call [onCancel] instead.
     */
    fun askText(
        ctx: Context,
        title: String,
        hint: String,
        initial: String,
        maxLen: Int,
        okLabel: String = ctx.getString(android.R.string.ok),
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        onCancel: (() -> Unit)? = null,
        onTake: (String) -> Unit,
    ) {
        val input = EditText(ctx).apply {
            this.hint = hint
            this.inputType = inputType
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLen))
            setText(initial)
            // The filter has already cut an over-long initial text, so this is its real end.
            setSelection(text.length)
        }
        val dialog = builder(ctx)
            .setTitle(title)
            .setView(wrapInput(ctx, input))
            .setPositiveButton(okLabel) { _, _ -> onTake(input.text.toString()) }
            // The button dismisses, which is not a cancel, so onCancel runs once either way.
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
        // The keyboard comes up with the dialog, on the focused field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        dress(dialog)
        input.requestFocus()
    }

    /** Copies [text] to the clipboard under [label]; a non-null [onDone] is then toasted. */
    fun copyText(ctx: Context, label: String, text: String, onDone: String? = null) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        if (onDone != null) Toast.makeText(ctx, onDone, Toast.LENGTH_SHORT).show()
    }

    /**
     * Frames a dialog's text field: full width, inset from the sides like the dialog's title
     * and message, so it can go straight into setView or a dialog's column.
     */
    fun wrapInput(ctx: Context, input: EditText): View = FrameLayout(ctx).apply {
        val side = px(ctx, INPUT_SIDE_DP)
        setPadding(side, px(ctx, INPUT_TOP_DP), side, 0)
        addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Sizes a multi-line field for a dialog: a few lines tall from the start, growing up to a
     * cap and scrolling past it, text starting at the top.
     */
    fun sizeMultiline(input: EditText) {
        input.minLines = MULTILINE_MIN_LINES
        input.maxLines = MULTILINE_MAX_LINES
        input.gravity = Gravity.TOP or Gravity.START
        input.isVerticalScrollBarEnabled = true
    }

    // Every ready-made dialog here wears the Wik dialog overlay over the caller's theme.
    private fun builder(ctx: Context) = AlertDialog.Builder(ctx, R.style.ThemeOverlay_Wik_Dialog)

    // Rounds to the nearest pixel: at density 2.625, 24 dp is 63 px.
    private fun px(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private val BUTTONS = intArrayOf(
        DialogInterface.BUTTON_POSITIVE,
        DialogInterface.BUTTON_NEGATIVE,
        DialogInterface.BUTTON_NEUTRAL,
    )

    private const val INPUT_SIDE_DP = 24f
    private const val INPUT_TOP_DP = 8f
    private const val MULTILINE_MIN_LINES = 3
    private const val MULTILINE_MAX_LINES = 8
}
