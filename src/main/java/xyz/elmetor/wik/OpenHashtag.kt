/*
 * A null Visit marks a failed lookup. A result that arrives after the activity is finishing is
 * dropped.
 */
package xyz.elmetor.wik

// Finish a hashtag lookup: show the failure text when nothing came back, otherwise
// enter the hashtag view.
internal fun MainActivity.openHashtag(
    prep: WikHashtags.Visit?,
    failMsg: String,
) {
    if (isFinishing || isDestroyed) return
    if (prep == null) { toast(failMsg); return }
    enterHashtagMode(prep)
}
