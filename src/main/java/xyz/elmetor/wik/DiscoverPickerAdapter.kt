/*
 * Backs a RollOutSpinner with a plain string list. The closed view goes through
 * RollOutSpinner.shownRow. Each dropdown row is dressed, given a ripple foreground and styled by
 * ChoiceList.dressRow according to the spinner's current selection.
 */
package xyz.elmetor.wik

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

// Picker adapter whose rows are dressed in the app's style; the selected row is highlighted.
class DiscoverPickerAdapter(
    private val activity: CrossroadsActivity,
    private val pickRipple: Int,
    private val spin: RollOutSpinner,
    private val pickSurface: Int,
    private val pickPlain: Int,
    values: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getView(position, convertView, parent).also { RollOutSpinner.shownRow(it) }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        WikText.dress(view)
        // Sets the ripple only when none is present, so a recycled row keeps the drawable it
        // already has instead of getting a new one on every bind.
        if (view.getForeground() == null)
            view.setForeground(ContextCompat.getDrawable(activity, pickRipple))
        ChoiceList.dressRow(
            view,
            position == spin.selectedItemPosition,
            pickSurface,
            view as? TextView,
            pickPlain,
        )
        return view
    }
}
