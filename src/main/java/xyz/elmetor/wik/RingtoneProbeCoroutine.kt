/*
 * Calls RingTrim.probe directly on the caller's dispatcher; ctx must be non-null, and any
 * exception reaches the caller.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri

/** Reads the picked ringtone's details through [RingTrim.probe]. */
internal class RingtoneProbeCoroutine(
    private val ctx: Context?,
    private val uri: Uri,
) {
    suspend fun run(): RingTrim.Probe {
        return RingTrim.probe(ctx!!, uri)
    }
}
