/*
 * Reports a ringtone trim outcome on the main thread. On success it sets and previews the custom
 * ringtone and refreshes the settings screen; on failure it only shows a toast.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference

internal class CutRingtoneDeliverCoroutine(
    private val outcome: RingTrim.Outcome,
    private val ctx: Context?,
    private val page: WeakReference<CrossroadsActivity>,
) {
    fun run() {
        when (outcome) {
            is RingTrim.Outcome.Done ->
            {
                DisplayPrefs.setRingtone(ctx!!, "custom")
                Toast.makeText(ctx, tr(R.string.ringtone_saved_toast), Toast.LENGTH_SHORT).show()
                RingPlayer.preview(ctx!!, "custom")
                // The activity is held weakly, so the reload is skipped if the activity was
                // collected, is finishing or is destroyed.
                page.get()?.takeIf { !it.isFinishing && !it.isDestroyed }?.settingsReload("ringtone:custom")
            }
            is RingTrim.Outcome.Failed ->
            {
                Toast.makeText(ctx, tr(R.string.ringtone_cut_failed_toast), Toast.LENGTH_LONG).show()
            }
        }
    }
}
