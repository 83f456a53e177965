/*
 * Orders registrations by ascending checkedAt, earliest-checked ones first.
 */
package xyz.elmetor.wik

private class AutoUpdateAppsWithRowComparator : Comparator<AutoUpdateApps.Reg> {
    override fun compare(x: AutoUpdateApps.Reg, y: AutoUpdateApps.Reg) = x.checkedAt.compareTo(y.checkedAt)
}
