/*
 * Holds negotiation policy values that AudAcc.polMap reads, where an empty vDeg becomes -1.
 */
package xyz.elmetor.wik

/** Negotiation policy fields; -1 or empty means unset. */
class AudPol {
    var ok = -1; var aNp = -1; var aMinK = -1L; var aMaxK = -1L
    var vDeg = ""; var vMaxK = -1L
    var tcc = -1; var fec = -1; var red = -1; var rd = -1

    companion object {
        /** short word for a degradation-preference name; empty for null */
        fun degWord(name: String?) = when (name) {
            // Unknown names map to "oth", so only null yields the empty, unset value.
            null -> ""
            "BALANCED" -> "bal"; "MAINTAIN_FRAMERATE" -> "fps"
            "MAINTAIN_RESOLUTION" -> "res"; "MAINTAIN_FRAMERATE_AND_RESOLUTION" -> "both"
            "DISABLED" -> "off"; else -> "oth"
        }
    }
}
