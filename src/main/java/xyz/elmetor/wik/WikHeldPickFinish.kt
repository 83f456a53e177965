/*
 * Ends the file-pick flow on the main thread and owns src.pfd from here: every branch either hands
 * it to WikHeld.start or closes it.
 */
package xyz.elmetor.wik

import androidx.appcompat.app.AppCompatActivity

/** Main-thread hand-off after a pick opens a file: surface the reason if the file could not be read, else
 *  either stage (unmetered) or hold behind a confirm dialog (metered) with the file's real name + size.
 *  The descriptor is closed whenever the upload does not start. */
internal suspend fun finishPick(
    src: WikTransmit.Source?,
    host: AppCompatActivity,
    account: String,
    person: String,
    at: String,
) {
    // Null means runPick could not open the file, so there is no descriptor to close.
    if (src == null) {
        WikHeld.say(R.string.transmit_unreadable_label)
        return
    }
    // If the activity closed while the file was opening, the else branch below releases the
    // descriptor.
    if (!host.isFinishing && !host.isDestroyed) {
        if (!isNetworkMetered(host)) {
            WikHeld.start(host, account, person, at, src.pfd, src.name, src.size)
        } else {
            MeteredAsk.ask(
                host,
                tr(R.string.transmit_metered_send_title),
                tr(R.string.transmit_metered_msg_format, src.name, WikApps.sizeText(host, src.size)),
                tr(R.string.transmit_send_anyway_button),
            ) { go ->
                if (go && !host.isFinishing && !host.isDestroyed) {
                    WikHeld.start(host, account, person, at, src.pfd, src.name, src.size)
                } else {
                    // Declining and a closed activity both close the descriptor, so it is not left
                    // open after the dialog.
                    WikTransmit.closeQuietly(src.pfd)
                }
            }
        }
    } else {
        WikTransmit.closeQuietly(src.pfd)
    }
}
