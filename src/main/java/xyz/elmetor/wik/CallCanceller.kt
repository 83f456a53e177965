/*
 * Maps the request flag, two hardware status codes and two software flags to one verdict; the
 * first matching case wins.
 */
package xyz.elmetor.wik

/**
 * Which echo canceller a call ends up with, as one verdict string.
 */
object CallCanceller {

    const val HARDWARE = "hardware"
    const val HARDWARE_ASKED = "hardware_asked"
    const val SOFTWARE = "software"
    /**
     * Also the verdict when hardware was not requested and the software flags are not both set.
     */
    const val UNKNOWN = "unknown"

    fun of(reqHw: Boolean, hwAec: Int, src: Boolean,
           erl: Boolean, fxAec: Int): String = when {
        // The software canceller's verdict wins over every hardware state.
        src && erl -> SOFTWARE
        // Hardware asked for, available and applied.
        reqHw && hwAec == 1 && fxAec == 1 -> HARDWARE
        // Hardware asked for and available, but not seen applied.
        reqHw && hwAec == 1 -> HARDWARE_ASKED
        else -> UNKNOWN
    }
}
