/*
 * Runs one link-preview lookup: it reads the card store, shows any usable stored card, and asks
 * the host's unfurl endpoint only when nothing usable is stored or the stored card is stale. Store
 * and network work runs on the caller's dispatcher. Every change to the shared LinkCards maps
 * (mAnswers, mQuiet, mDisabled) and every delivery happens on Dispatchers.Main. The finally block
 * always removes the key from mInFlight.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One lookup for one host+room+url: the store first, the network only if the store has nothing fresh
 * enough.
 *
 * Run from [LinkCards.ask].
 */
internal class LinkCardsAsk(private val ctx: Context,
                           private val origin: String,
                           private val url: String,
                           private val net: Boolean,
                           private val dark: Boolean,
                           private val key: String,
                           private val cards: LinkCards) {
    suspend fun run() {
        try {
            val storeKey = LinkCards.storeKeyOf(ctx, origin, url)
            // A stale stored card is kept only when dark is false. With dark true, a stale card
            // counts as nothing stored.
            val have = CardStore.read(ctx, storeKey, System.currentTimeMillis())?.takeIf { !it.stale || !dark }
            if (have != null) {
                // A stored card is shown at once; a stale one is still asked about again below.
                withContext(Dispatchers.Main) {
                    LinkCards.mAnswers[key] = have.card
                    LinkCards.cap(LinkCards.mAnswers, LinkCards.MAX_ANSWERS)
                    Log.i("WikCard", "card from the phone for ${LinkCards.safe(url)} (${if (have.stale) "stale, asking again" else "fresh"})")
                    cards.deliver(key, have.card)
                }
            }
            // Decides whether to ask the network. Nothing stored and net true: ask. Fresh card:
            // never ask. Stale card: ask only if net is true.
            if (if (have == null) net else have.stale && net) {
                Log.i("WikCard", "asking ${RoomRegistry.hostOf(origin)} about ${LinkCards.safe(url)}")
                var quiet = false
                var disable = false
                // got stays null whenever an error is caught. The flags record why: quiet for
                // refusals and failures, disable for 404.
                val got = try {
                    LinkCards.netAsk { WikApi.unfurl(ctx, origin, url) }
                } catch (e: ApiError) {
                    // A 404 turns previews off for the host; every other refusal only quiets this key.
                    if (e.code == 429 || e.error == "rate_limited") { quiet = true; Log.i("WikCard", "rate limited by ${RoomRegistry.hostOf(origin)} -- quiet for 60000 ms") } else when (e.code) {
                    404 -> { disable = true; Log.i("WikCard", "no link previews on ${RoomRegistry.hostOf(origin)}${if (e.error == "unfurl_disabled") " (turned off by its operator)" else " (it has no such route: ${e.error})"} -- not asking it again this session") }
                    401, 403 -> {
                        quiet = true
                        // storeKey's text before the first '|' is taken as the host the session
                        // belongs to.
                        val mine = storeKey.substringBefore('|')
                        // Name the asked host only when it differs from the one the session belongs to.
                        val asked = if (RoomRegistry.normaliseUrl(mine) == RoomRegistry.normaliseUrl(origin)) "" else " (asked for ${RoomRegistry.hostOf(origin)})"
                        Log.i("WikCard", "no session on ${RoomRegistry.hostOf(mine)}$asked -- it will not describe a link to us (${e.code})")
                    }
                    else -> { quiet = true; Log.w("WikCard", "unfurl refused by ${RoomRegistry.hostOf(origin)}: ${e.code} ${e.error}") }
                }; null }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { quiet = true; Log.w("WikCard", "unfurl of ${LinkCards.safe(url)} failed: $e"); null }
                // Runs before switching to Main. Any returned answer is written to the store,
                // including "none" answers that are not kept in mAnswers.
                got?.let { if (CardStore.write(ctx, storeKey, it, System.currentTimeMillis())) Log.i("WikCard", "card kept on the phone for ${LinkCards.safe(url)}") }
                withContext(Dispatchers.Main) {
                    if (disable) LinkCards.mDisabled.add(origin)
                    // A "none" answer other than "no_metadata" is not kept as an answer; the key only goes quiet.
                    when {
                        // After a 404, quiet is false, so the key is not quieted. The host is
                        // blocked through mDisabled instead.
                        got == null -> if (quiet) { LinkCards.mQuiet[key] = LinkCards.now(); LinkCards.cap(LinkCards.mQuiet, LinkCards.MAX_QUIET) }
                        got.kind == "none" && got.reason != "no_metadata" -> { LinkCards.mQuiet[key] = LinkCards.now(); LinkCards.cap(LinkCards.mQuiet, LinkCards.MAX_QUIET); Log.i("WikCard", "not yet: ${RoomRegistry.hostOf(origin)} could not answer for ${LinkCards.safe(url)} (${got.reason})") }
                        else -> {
                            LinkCards.mAnswers[key] = got
                            LinkCards.cap(LinkCards.mAnswers, LinkCards.MAX_ANSWERS)
                            if (got.kind == "none") Log.i("WikCard", "answer for ${LinkCards.safe(url)}: nothing to show (${got.reason}) -- cached, no card")
                            else Log.i("WikCard", "answer for ${LinkCards.safe(url)}: ${got.kind}${if (got.thumb.isNotBlank()) " with a picture" else " without a picture"}${if (got.embed.isNotBlank()) ", playable" else ""}")
                            cards.deliver(key, got)
                        }
                    }
                }
            }
        } finally {
            // However this ends, the key leaves mInFlight.
            withContext(NonCancellable + Dispatchers.Main) { cards.mInFlight.remove(key); cards.forget(key) }
        }
    }
}
