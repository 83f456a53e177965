/*
 * The film that plays inline in the posts list. Only the members the web embeds, the link cards,
 * the account switch and the video controls call exist so far; no film plays inline yet, so a card
 * shows its poster and what the embeds report is not kept.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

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

    // The embeds tell the film what they do, so that it can make way for them; no film plays
    // inline yet, so there is nothing to make way and these keep nothing.

    /** [box] now holds the embed [key] of [vendor]; [start] plays it. */
    @Suppress("UNUSED_PARAMETER")
    fun bindEmbed(key: String, vendor: String, box: View, start: () -> Unit) {
    }

    /** [box] no longer holds an embed. */
    @Suppress("UNUSED_PARAMETER")
    fun unbindEmbed(box: View) {
    }

    /** A person stopped ([paused]) or started the embed [key]. */
    @Suppress("UNUSED_PARAMETER")
    fun embedPausedByPerson(key: String, paused: Boolean) {
    }

    /** An embed plays over the list. */
    fun cover() {
    }

    /** The embed that covered the list was let go. */
    fun uncovered() {
    }

    /** A tapped embed takes the screen; the inline film would stop for it ([why] is logged). */
    fun yieldForTap(why: String) {
        Log.i("WikFilm", "yield: $why (no inline film to stop)")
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
