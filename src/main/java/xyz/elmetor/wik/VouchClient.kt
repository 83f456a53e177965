/*
 * Signs this device into a member server using its existing hub session, through three blocking
 * JSON POSTs made via WikApi. The member's nonce goes to the hub, the hub's signed note goes back
 * to the member, and the returned token is stored with its expiry in WikPrefs. The parsing helpers
 * read response text with MiniJson and fall back to empty or default values, so a malformed answer
 * becomes REFUSED. API errors map to an Outcome through outcomeOf, and needsRenewal tells when a
 * stored expiry calls for another run.
 */
package xyz.elmetor.wik

import android.content.Context
import org.json.JSONObject

/** Vouch sign-in: a member server serves this device a token on the
 * word of a hub the device is already signed into.
 *
 * 1. member /auth/vouch/begin                      -> nonce
 * 2. hub    /auth/vouch/issue  {audience, nonce}   -> signed note
 * 3. member /auth/vouch/finish {note}              -> token + expiry
 *
 * Refusals are named from the HTTP code and the server's error code,
 * see [outcomeOf]. */
object VouchClient {

    enum class Outcome {

        /** Token stored. */
        SIGNED,

        /** 404: the hub has no vouch for this member. */
        NO_VOUCH,

        /** No stored hub session, or a 401 other than vouch_refused.
         *  Sign in to the hub first. */
        NO_HUB_SESSION,

        /** Any other refusal, including an incomplete answer. */
        REFUSED,

        /** Failed before a usable answer came. */
        UNREACHABLE,
    }

    const val ROUTE_BEGIN = "/auth/vouch/begin"

    const val ROUTE_ISSUE = "/auth/vouch/issue"

    const val ROUTE_FINISH = "/auth/vouch/finish"

    const val K_NONCE = "nonce"

    const val K_AUDIENCE = "audience"

    /** Token life when the server names none: a week. */
    const val DEFAULT_LIFE_MS = 7L * 24 * 3_600_000

    const val K_TOKEN = "token"

    const val K_EXPIRES_IN = "token_expires_in"

    const val K_NOTE = "note"

    /** A note is opaque here, but COMPLETE or none: a note missing its
     * text or sig is rejected before it is forwarded. */
    fun noteShaped(text: String): Boolean {
        // Returns false if the text is not a JSON object, lacks note, or has a note that is not an
        // object.
        val note = (MiniJson.parse(text) as? Map<*, *>)?.get(K_NOTE) as? Map<*, *> ?: return false

        // Missing or non-string text and sig values count as blank.
        return ((note["text"] as? String) ?: "").isNotBlank() && ((note["sig"] as? String) ?: "").isNotBlank()
    }

    /**
     * Returns an empty string when the text is not a JSON object, or the key is absent or not a
     * string; callers treat blank as a refusal.
     */
    fun field(text: String, key: String): String =
        (MiniJson.parse(text) as? Map<*, *>)?.get(key) as? String ?: ""

    /** Absolute expiry from the seconds the server grants, defaulting to
     *  a week. */
    fun expiryOf(text: String, now: Long): Long {
        val seconds = ((MiniJson.parse(text) as? Map<*, *>)?.get(K_EXPIRES_IN) as? Number)?.toLong() ?: 0
        // Example: 3600 seconds gives now + 3,600,000 ms; a missing, zero or negative value gives
        // now + 604,800,000 ms.
        val lifeMs = if (seconds > 0) seconds * 1000 else DEFAULT_LIFE_MS

        return now + lifeMs
    }

    /** Classify a refusal by the HTTP code and the server's error code:
     *  a 404 has no vouch, a 401 vouch_refused is a refusal, any other
     *  401 means no hub session. */
    fun outcomeOf(code: Int, error: String = ""): Outcome {
        if (code == 404) return Outcome.NO_VOUCH
        if (code == 401 && error == "vouch_refused") return Outcome.REFUSED
        // Example: 401 with vouch_refused is REFUSED, 401 with any other error is NO_HUB_SESSION,
        // and 500 is REFUSED.
        if (code == 401) return Outcome.NO_HUB_SESSION

        return Outcome.REFUSED
    }

    /** Run the handshake and store the served member token. Blocking:
     * call off the main thread. [onStored] gets the expiry once the
     * token is saved, before the function returns. */
    fun run(context: Context, member: String, hub: String, onStored: (Long) -> Unit = {}): Outcome {
        // Checked before any network call, so a device with no hub token makes no request.
        if (WikPrefs.tokenFor(context, hub).isBlank()) return Outcome.NO_HUB_SESSION

        try {
            // 1. The member hands out a nonce.
            val begin = WikApi.call(
                context,
                member,
                "POST",
                ROUTE_BEGIN,
                JSONObject()
            )
            val nonce = field(begin.toString(), K_NONCE)

            if (nonce.isBlank()) return Outcome.REFUSED

            // 2. The hub signs a note for this member.
            val issued = WikApi.call(
                context,
                hub,
                "POST",
                ROUTE_ISSUE,
                JSONObject().put(K_AUDIENCE, member).put(K_NONCE, nonce)
            )
            // Kept as a JSON object so it can be forwarded unchanged; the string-level check below
            // decides whether it is sent.
            val note = issued.optJSONObject(K_NOTE)

            // Forward only a complete note.
            if (!noteShaped(issued.toString())) return Outcome.REFUSED

            // 3. The member checks the note and serves a token.
            val served = WikApi.call(
                context,
                member,
                "POST",
                ROUTE_FINISH,
                JSONObject().put(K_NOTE, note)
            )
            val served2 = served.toString()
            val token = field(served2, K_TOKEN)

            if (token.isBlank()) return Outcome.REFUSED

            val expires = expiryOf(served2, System.currentTimeMillis())

            WikPrefs.setServerToken(context, member, token, expires, "vouch", "own:served")

            onStored(expires)

            return Outcome.SIGNED
        } catch (e: ApiError) {
            // ApiError is caught first so its HTTP and error codes pick the outcome; any other
            // exception gives UNREACHABLE.
            return outcomeOf(e.code, e.error)
        }
        catch (e: Exception) {
            return Outcome.UNREACHABLE
        }
    }

    /** Renew once the stored expiry is less than a day away. */
    const val RENEW_BEFORE_MS = 24L * 3_600_000

    /**
     * Example: an expiry 10 hours away gives true and one 30 hours away gives false; an expiry
     * already past also gives true.
     */
    fun needsRenewal(expiryMs: Long, now: Long): Boolean = expiryMs - now < RENEW_BEFORE_MS
}
