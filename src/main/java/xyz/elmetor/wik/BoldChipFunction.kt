/*
 * Adapts SettingsSwitch.plainInk into a function value taking a TextView and flag.
 */
package xyz.elmetor.wik

import android.widget.TextView

internal class BoldChipFunction(private val receiver: SettingsSwitch) : (TextView, Boolean) -> Unit {
    override fun invoke(tv: TextView, on: Boolean) = receiver.plainInk(tv, on)
}
