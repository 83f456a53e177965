package xyz.elmetor.wik

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shared "confirm it is really you" gate a recovery request hides behind. Sessions whose
 * `via` is not empty need no step-up; otherwise the hub issues a challenge, the user answers
 * it with a passkey, and the hub returns a step-up grant.
 */
object AccountStepUp {

    /** What running the gate came to. */
    sealed class Result {
        /** Granted — the hub's step-up grant. */
        class Granted(val grant: String) : Result()
        /** Not needed for this session. */
        object NotNeeded : Result()
        /** Failed — a message key for the caller to surface. */
        class Failed(val key: String) : Result()
    }

    val STEPUP_CODES = setOf("stepup_required", "stepup_invalid")

    /** Runs the gate for [action]/[target]. */
    suspend fun run(
        activity: Activity,
        bearer: String,
        action: String,
        target: String,
    ): Result {
        if (WikAccountApi.viaOf(bearer) != "") return Result.NotNeeded
        WikAccountApi.load(activity.applicationContext)
        val rpId = WikAccountApi.rpId()
            ?: return Result.Failed(WikAccountApi.keyOf("not_found"))

        // Ask the hub for a challenge bound to this action and target.
        val begin = withContext(Dispatchers.IO) {
            WikAccountApi.call(
                "POST",
                "/auth/account/stepup/begin",
                MiniJson.obj("action" to action, "target" to target).json,
                bearer,
            )
        }
        if (begin !is WikAccountApi.Answer.Ok) return Result.Failed(keyOfAnswer(begin))
        val options = PasskeyJson.getOptions(
            rpId = rpId,
            challenge = WikAccountApi.str(begin.body, "challenge"),
            credentialIds = WikAccountApi.creds(begin.body, "allow"),
            timeoutMs = WikAccountApi.long_(begin.body, "expires_in_ms")
                .coerceIn(60_000L, 300_000L),
        )
        val asserted = PasskeyClient.get(activity, options, needUserHandle = false)
        if (asserted !is PasskeyClient.Outcome.Ok) {
            // A cancelled prompt gets its own key; anything else is a bad registration.
            return Result.Failed(
                WikAccountApi.keyOf(
                    if (asserted is PasskeyClient.Outcome.Cancelled) "passkey_cancelled"
                    else "bad_registration"
                )
            )
        }
        val finish = withContext(Dispatchers.IO) {
            WikAccountApi.call(
                "POST",
                "/auth/account/stepup/finish",
                MiniJson.obj(
                    "challenge_id" to WikAccountApi.str(begin.body, "challenge_id"),
                    "credential" to MiniJson.Raw(asserted.credential),
                ).json,
                bearer,
            )
        }
        if (finish !is WikAccountApi.Answer.Ok) return Result.Failed(keyOfAnswer(finish))
        val grant = WikAccountApi.str(finish.body, "stepup")
        if (grant.isEmpty()) return Result.Failed(WikAccountApi.keyOf("bad_registration"))
        return Result.Granted(grant)
    }

    /**
     * Runs the gate for the deletion request aimed at [hub]. A session with a non-empty `via`
     * is answered before any network; otherwise [hub] must be the hub the account API is
     * loaded for.
     */
    suspend fun forDeleteRequest(activity: Activity, hub: String): Result {
        val bearer = WikPrefs.tokenFor(activity.applicationContext, hub)
        if (WikAccountApi.viaOf(bearer) != "") return Result.NotNeeded
        WikAccountApi.load(activity.applicationContext)
        if (RoomRegistry.normaliseUrl(hub) !=
            RoomRegistry.normaliseUrl(WikAccountApi.hubOrigin())
        ) return Result.Failed(WikAccountApi.keyOf("not_found"))
        return run(activity, bearer, "delete_request", "")
    }

    /** Maps a failed or unreachable answer onto the catalogue's stable keys. */
    fun keyOfAnswer(answer: WikAccountApi.Answer): String = when (answer) {
        is WikAccountApi.Answer.Err -> WikAccountApi.keyOf(answer.code)
        WikAccountApi.Answer.Unreachable -> WikAccountApi.keyOf("network_failure")
        is WikAccountApi.Answer.Ok -> WikAccountApi.keyOf("bad_registration")
    }
}
