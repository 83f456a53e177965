/*
 * Filters spinner selection callbacks against the current value and forwards only real changes to
 * onPick, then commits the value through ChoiceList when a spec is given.
 */
package xyz.elmetor.wik

import android.view.View
import android.widget.AdapterView

// Reports a changed pick and, when a spec is given, remembers it.
class DiscoverPickerListener(
    private val shownList: List<String>,
    private val current: String,
    private val onPick: (String) -> Unit,
    private val pickSpec: ChoiceList.Spec?,
    private val activity: CrossroadsActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // An out-of-range position maps to the empty string; position 5 of a three-item list
        // yields it.
        val s = if (position >= 0 && position < shownList.size) shownList[position] else ""
        // Spinners also report the initial selection, so comparing with current keeps that from
        // counting as a pick.
        if (s != current) {
            onPick(s)
            if (pickSpec != null)
                ChoiceList.commit(activity, pickSpec, s)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
