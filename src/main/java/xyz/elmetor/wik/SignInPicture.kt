/*
 * Teaches the local identity its picture from a hub after a sign-in verifies. afterVerify checks
 * SignInLoop.mayTeachPicture and claims a per-server slot in flights. On an IO coroutine it
 * fetches the avatar through WikApi and drops the answer if AccountScope reports the account
 * stale. It then clears any committed icon miss and hops to the main thread to recheck the rule,
 * store the picture through IdentityIcon.rememberMine and prefetch its rendering. atSignInStart
 * only clears the committed miss of the picture already remembered, and the flights slot is
 * released in every outcome, so the dedupe covers only overlapping calls.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The local user's own picture, as a hub reports it. After a sign-in
 * verifies, this fetches the account's avatar, remembers it as the local
 * face and prefetches its rendered icon.
 */
object SignInPicture {
    private const val TAG = "WikIdentity"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later sign-ins, and the
     * work runs on the IO pool.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Instances collapsed per hub, so stacked verifies ask once.
    private val flights = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /**
     * The sign-in flow is about to start. A committed miss for the
     * currently remembered picture is forgotten, so it gets another
     * chance to load.
     */
    fun atSignInStart(context: Context) {
        // When customIconId yields null there is no committed miss to forget, so nothing happens.
        IconPackManager.customIconId(IdentityIcon.valueOf("", true))
            ?.let { IconPackManager.forgetMiss(it, "sign-in") }
    }

    /** Whether the remembered face is still the default placeholder. */
    internal fun rememberedIsPlaceholder(): Boolean =
        IdentityIcon.valueOf("", true) == "1f464"

    /**
     * A sign-in on [server] just verified. Teaches that hub's picture
     * as the local face, once per hub, in the background.
     *
     * Skipped without asking when [SignInLoop.mayTeachPicture] refuses,
     * i.e. the remembered picture is the hub's.
     */
    fun afterVerify(context: Context, server: String) {
        val app = context.applicationContext
        val host = RoomRegistry.hostOf(server)
        val hubOrigin = RoomRegistry.isHubOrigin(server)
        if (!SignInLoop.mayTeachPicture(hubOrigin, rememberedIsPlaceholder())) {
            Log.i(TAG, "picture after sign-in not asked of $host: the remembered picture is the hub's")
            return
        }
        val key = RoomRegistry.serverKey(server)
        // putIfAbsent returns the earlier value while another fetch for the same server key is
        // running, so a second verify backs off; the finally block below removes the key, so a
        // later verify can ask again.
        if (flights.putIfAbsent(key, true) != null) {
            Log.i(TAG, "picture after sign-in at $host: one already asked")
            return
        }
        // Captured before the fetch so isStale can reject an answer that arrives after the
        // account's generation has moved on.
        val gen = AccountScope.gen(server)
        scope.launch {
            try {
                val raw = WikApi.myAvatar(app, server)
                if (AccountScope.isStale(server, gen, "my picture after sign-in")) return@launch
                if (raw.isBlank()) {
                    Log.i(TAG, "picture after sign-in: $host names none")
                    return@launch
                }
                // A miss committed earlier for this picture decides nothing now.
                val id = IconPackManager.customIconId(raw)
                // A null id is the non-image kind logged as cp below, which has no miss to clear.
                id?.let { IconPackManager.forgetMiss(it, "sign-in") }
                val taught = withContext(Dispatchers.Main) {
                    // The remembered picture may have changed while the fetch ran.
                    if (!SignInLoop.mayTeachPicture(hubOrigin, rememberedIsPlaceholder())) {
                        Log.i(TAG, "picture after sign-in from $host not taught: the hub's was remembered meanwhile")
                        return@withContext false
                    }
                    IdentityIcon.rememberMine(app, raw, server)
                    Log.i(TAG, "picture taught after sign-in from $host kind=${if (id != null) "img" else "cp"}")
                    true
                }
                // Only a picture that was actually stored is prefetched.
                if (!taught) return@launch
                // Prefetch the rendered icon so the first frame can paint it.
                val head = IconPackManager.renderIconFramed(app, server, raw, IconPackPrefs.getEmojiTheme(app))
                Log.i(TAG, "picture after sign-in prefetched from $host ok=${head != null}")
            } catch (e: Exception) {
                // Only the exception class is logged; the flights slot is still freed in the
                // finally block.
                Log.w(TAG, "picture after sign-in from $host failed (${e.javaClass.simpleName})")
            } finally {
                flights.remove(key)
            }
        }
    }
}
