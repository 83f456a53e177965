/*
 * Ends the download flow on the main thread using the result of runDownload's off-main checks. The
 * same token is passed unchanged to WikHeld.fetch.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AppCompatActivity

/** Main-thread hand-off after the worker check: surface the reason if one is present, else either fire
 *  (unmetered) or hold behind a confirm dialog (metered) with a readable name + size. */
internal suspend fun finishDownload(
    pre: Int?,
    host: AppCompatActivity,
    n: WikHeld.Notice,
    token: String,
) {
    if (pre != null) {
        WikHeld.say(pre)
        return
    }
    // If the activity closed during the off-main check, nothing happens: no fetch, no dialog and
    // no message.
    if (!host.isFinishing && !host.isDestroyed) {
        if (!isNetworkMetered(host)) {
            WikHeld.fetch(host, n, token)
        } else {
            // The callback runs when the user answers, so the activity is checked again before
            // fetching; declining does nothing.
            MeteredAsk.ask(
                host,
                tr(R.string.transmit_metered_receive_title),
                tr(R.string.transmit_metered_msg_format, n.name, WikApps.sizeText(host, n.size)),
                tr(R.string.transmit_receive_anyway_button),
            ) { go -> if (go && !host.isFinishing && !host.isDestroyed) WikHeld.fetch(host, n, token) }
        }
    }
}
