/*
 * Feeds language names into the platform spinner dropdown layout, with RollOutSpinner's shown-row
 * styling applied only to the closed spinner's view.
 */
package xyz.elmetor.wik

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Dropdown rows keep the plain platform layout, because only getView is overridden.
 */
internal class CrossroadsActivityLanguagePickerAdapter(
        activity: CrossroadsActivity,
        names: List<String>,
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names) {
        // Styles the closed spinner's shown row.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            super.getView(position, convertView, parent).also { RollOutSpinner.shownRow(it) }
    }
