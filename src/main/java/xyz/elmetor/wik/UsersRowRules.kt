/*
 * Both checks need hideAlonePref and alone; onAir then makes airKeeps true and aloneHides false,
 * or the reverse.
 */
package xyz.elmetor.wik

object UsersRowRules {

    fun airKeeps(hideAlonePref: Boolean, alone: Boolean, onAir: Boolean): Boolean =
        hideAlonePref && alone && onAir

    fun aloneHides(hideAlonePref: Boolean, alone: Boolean, onAir: Boolean): Boolean =
        hideAlonePref && alone && !onAir
}
