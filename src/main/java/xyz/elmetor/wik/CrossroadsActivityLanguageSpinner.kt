/*
 * Turns a spinner tap into a multi-choice language dialog that preselects the chosen languages and
 * hands the picked set to onPick.
 */
package xyz.elmetor.wik

import android.util.Log

internal class CrossroadsActivityLanguageSpinner(
        private val host: CrossroadsActivity,
        private val languages: List<String>,
        private val chosen: Set<String>,
        private val onPick: (Set<String>) -> Unit,
    ) : RollOutSpinner(host, 0) {
        override fun performClick(): Boolean {
            // Open a multi-choice dialog of the languages instead of the dropdown.
            val options = languages.map { it to (ShownNames.language(it) as CharSequence) }
            WikDialogs.chooseMany(
                host,
                tr(R.string.common_language_label),
                options,
                languages.filter { it in chosen },
            ) { picked ->
                Log.i("WikRooms", "language filter n=${picked.size} of ${languages.size}")
                onPick(picked.toSet())
            }
            // super is never called, so the dropdown never opens and the tap counts as handled.
            return true
        }
    }
