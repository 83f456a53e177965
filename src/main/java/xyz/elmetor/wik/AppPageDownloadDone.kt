/*
 * Finishes one download request on the app page. It shows the result word, hands a started
 * download to background watching, and then reloads the page, but does nothing once the host is
 * finishing or destroyed.
 */
package xyz.elmetor.wik

/** One download answer on the app page.  The page must still be open:
 *  a slow download can outlive it, and its label must not reach a page
 *  the user has moved on to.  A started download is watched in the
 *  background, with the install details when an install was asked for.
 *  The page then reloads. */
internal fun AppPage.downloadDone(
    word: String, id: Long, e: WikApps.Entry, install: Boolean,
) {
    if (host.isFinishing || host.isDestroyed) return
    host.toast(word)
    // A negative id starts no watching, so only the toast and the reload happen.
    if (id >= 0) {
        VideoCompress.watch(host)
        // Watched from the application context: the download may
        // outlive this screen.
        DownloadSave.watchApp(
            host.applicationContext, id, e.title,
            if (install) DownloadSave.Install(
                e.pkg, e.versionCode ?: 0L, e.size, e.sha256,
            ) else null,
        )
    }
    reload()
}
