/*
 * Orders registrations by ascending checkedAt.
 */
package xyz.elmetor.wik

/** Oldest check first. */
private class AutoUpdatePlanComparator : Comparator<AutoUpdateApps.Reg> {
    override fun compare(x: AutoUpdateApps.Reg, y: AutoUpdateApps.Reg) =
        x.checkedAt.compareTo(y.checkedAt)
}
