/*
 * Names the posters key and checks counts through Double: 3 and 3.0 pass, while 2.5, 0, NaN and
 * values above Int.MAX_VALUE fail.
 */
package xyz.elmetor.wik

import kotlin.math.floor

object ContribWord {
    const val POSTERS = "posters"

    /** True when [posters] is a whole, positive number no larger than [Int.MAX_VALUE]. */
    fun pointsNotYet(posters: Any?): Boolean {
        val n = posters as? Number ?: return false
        val d = n.toDouble()
        return d == floor(d) && d > 0 && d <= Int.MAX_VALUE
    }
}
