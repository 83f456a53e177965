package xyz.elmetor.wik

import java.io.IOException

/**
 * Thrown when a call routed to the pay hub failed with an I/O error — distinct from
 * "the hub was reached and refused". [hub] names the hub that could not be reached.
 */
class HubUnreachable(
    val hub: String,
    cause: Throwable,
) : IOException("hub unreachable: $hub", cause)
