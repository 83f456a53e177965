/*
 * The film that plays inline in the posts list, and its bookkeeping of the web embeds beside it:
 * which rows hold an embed, which embeds a person paused, and whether an embed covers the list.
 * Only the members the embeds, the link cards, the account switch and the video controls call exist
 * so far; no film plays inline yet, so a card shows its poster and nothing acts on that bookkeeping.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import java.util.WeakHashMap

/** The inline film of the posts list. */
object InlineVideo {

    /**
     * Forgets where the inline film would resume. No resume place is kept yet (nothing sets
     * one), so there is nothing to forget until the player that keeps it exists.
     */
    fun forgetPlace() {
    }

    /**
     * The list moved ([why] says how): a playing film would check whether it is still in view. No
     * film plays inline yet, so nothing is checked.
     */
    fun nudge(why: String) {
    }

    // The rows' embed boxes: the key, vendor and start of the embed each holds.
    private class Embed(val key: String, val vendor: String, val start: () -> Unit)
    private val embeds = WeakHashMap<View, Embed>()
    // Embeds a person stopped; they are not started again for them.
    private val pausedByPerson = HashSet<String>()
    // True while a playing embed covers the list.
    private var covered = false

    /** [box] now holds the embed [key] of [vendor]; [start] plays it. */
    fun bindEmbed(key: String, vendor: String, box: View, start: () -> Unit) {
        embeds[box] = Embed(key, vendor, start)
    }

    /** [box] no longer holds an embed. */
    fun unbindEmbed(box: View) {
        embeds.remove(box)
    }

    /** A person stopped ([paused]) or started the embed [key]. */
    fun embedPausedByPerson(key: String, paused: Boolean) {
        if (paused) pausedByPerson.add(key) else pausedByPerson.remove(key)
    }

    /** An embed plays over the list. */
    fun cover() {
        covered = true
    }

    /** The embed that covered the list was let go. */
    fun uncovered() {
        covered = false
    }

    /** A tapped embed takes the screen; the inline film would stop for it ([why] is logged). */
    fun yieldForTap(why: String) {
        Log.i("WikFilm", "yield: $why (embeds=${embeds.size} covered=$covered)")
    }

    /**
     * Binds the card media in [frame] to the film [url] under [key] (null: the card plays no film
     * and lets the player go). No film plays inline yet: the card keeps its [poster], and the
     * player's own surface and buttons stay hidden; [full] stays, as it opens the film elsewhere.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bindCard(
        key: String?, url: String, frame: View, poster: ImageView, texture: TextureView,
        play: ImageButton, progress: ProgressBar, volume: ImageButton, full: ImageButton,
    ) {
        texture.visibility = View.GONE
        play.visibility = View.GONE
        progress.visibility = View.GONE
        volume.visibility = View.GONE
    }

    /** The media [frame] of a card changed size; a film playing in it would be fitted again. */
    @Suppress("UNUSED_PARAMETER")
    fun refit(frame: View) {
    }
}
