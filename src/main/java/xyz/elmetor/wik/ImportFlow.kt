/*
 * Runs one account import: it checks the name, takes a hold from begin, posts a signed finish
 * body, and only on the probe error takes a second hold and runs a passkey sheet. The sheets and
 * begins counters are instance state that run never resets, so reusing one ImportFlow across runs
 * reports running totals. A pending body skips the name check, begin and passkey entirely and is
 * only posted again.
 */
package xyz.elmetor.wik

import xyz.elmetor.wik.WikAccountApi.Answer
import xyz.elmetor.wik.WikAccountApi.ImportStep

/**
 * Imports an account in two steps. The first finish is sent without a passkey registration.
 * Only when the home answers [PROBE_GO_ON] does the flow take a fresh hold, run one passkey
 * sheet and send a second finish that carries the registration.
 */
class ImportFlow(
    /** The rp id the import text is built for. */
    private val rpId: String,
    private val wallet: String,
    /** Asks the home for a new import hold. */
    private val begin: suspend () -> Answer,
    /** Posts a finish body, or a pending body again. */
    private val finish: suspend (String) -> Answer,
    /** Signs the import text for the wallet. */
    private val sign: (ByteArray) -> ByteArray,
    /** Runs one passkey sheet against a hold for the given name; null when it yields no registration. */
    private val passkey: suspend (Hold, String) -> Reg?,
) {
    /** A hold handed out by begin. */
    class Hold(
        val holdId: String,
        val challenge: String,
        val userHandle: String,
        val ttlMs: Long,
    )

    /** The registration one passkey sheet produced. */
    class Reg(val credentialId: String, val credential: String)

    /**
     * How it can end.
     *  - [DONE]: the finish answered; pending holds the body to send again when the step says to resend later
     *  - [BAD_NAME]: the name does not match the name pattern
     *  - [NO_IMPORT]: begin gave no usable hold
     *  - [PASSKEY_FAILED]: the passkey sheet gave no registration
     */
    enum class Stop { DONE, BAD_NAME, NO_IMPORT, PASSKEY_FAILED }

    /**
     * The outcome of one run: step and answer are set only for DONE, and sheets and begins are the
     * counter values when run returned.
     */
    class Result(
        val stop: Stop,
        val step: ImportStep?,
        val answer: Answer?,
        val pending: String?,
        val sheets: Int,
        val begins: Int,
    )

    companion object {
        /** The error code after which the flow goes on to the passkey step. */
        const val PROBE_GO_ON = "bad_registration"
    }

    /**
     * Incremented before passkey is awaited, so a sheet that yields no registration still counts.
     */
    private var sheets = 0

    /**
     * Counts every begin call, including ones that failed or returned an unusable hold.
     */
    private var begins = 0

    /** A hold from begin, or null when begin failed or left the id or challenge empty. */
    private suspend fun hold(): Hold? {
        // Counted before the call, so a failing begin still shows in begins.
        begins += 1
        val answer = begin()
        if (answer !is Answer.Ok) return null
        val hold =
            Hold(
                WikAccountApi.str(answer.body, "hold_id"),
                WikAccountApi.str(answer.body, "challenge"),
                WikAccountApi.str(answer.body, "user_handle"),
                WikAccountApi.long_(answer.body, "expires_in_ms"),
            )
        // Only the id and challenge are required; userHandle and ttlMs pass through unchecked.
        if (hold.holdId.isEmpty() || hold.challenge.isEmpty()) return null
        return hold
    }

    private fun body(
        h: Hold,
        name: String,
        reg: Reg?,
    ): String {
        // The signed text ties the rp id, name, credential id and this hold's challenge together,
        // so a body built for one hold cannot be reused with another; without a registration the
        // credential id is empty.
        val text = WikAccountApi.importText(rpId, name, reg?.credentialId.orEmpty(), h.challenge)
        return WikAccountApi.importFinishBody(
            h.holdId,
            wallet,
            sign(text.toByteArray(Charsets.UTF_8)),
            reg?.credential,
            name,
        )
    }

    private fun done(
        a: Answer,
        pending: String?,
    ) = Result(Stop.DONE, WikAccountApi.importStep(a), a, pending, sheets, begins)

    /**
     * Example: with no pending body and a valid name, begin gives a hold and the nameless finish
     * returns Err bad_registration; a second begin and one sheet follow, so the Result has begins
     * 2 and sheets 1.
     */
    suspend fun run(
        name: String,
        pending: String?,
    ): Result {
        // A pending body is posted again on its own.
        if (pending != null) {
            val a = finish(pending)
            // The pending body is handed back only while the step says to resend later; any other
            // step returns null so the caller drops it.
            return done(a, pending.takeIf { WikAccountApi.importStep(a) == ImportStep.RESEND_LATER })
        }
        // A bad name returns before begin is called, so begins is unchanged.
        if (!WikAccountApi.NAME_RE.matches(name)) return Result(Stop.BAD_NAME, null, null, null, sheets, begins)
        val hold = hold() ?: return Result(Stop.NO_IMPORT, null, null, null, sheets, begins)
        // The probe finish is signed against the first hold but carries no credential.
        val nameless = finish(body(hold, name, null))
        // Only the probe's error code goes on to the passkey step.
        if (!(nameless is Answer.Err && nameless.code == PROBE_GO_ON)) return done(nameless, null)
        // The registration and its signature are built on this fresh hold's challenge, not the
        // first one.
        val second = hold() ?: return Result(Stop.NO_IMPORT, null, null, null, sheets, begins)
        sheets += 1
        val reg = passkey(second, name) ?: return Result(Stop.PASSKEY_FAILED, null, null, null, sheets, begins)
        val b = body(second, name, reg)
        val a = finish(b)
        // If this answer says to resend later, b comes back as pending, and the next run posts it
        // again without a new hold or sheet.
        return done(a, b.takeIf { WikAccountApi.importStep(a) == ImportStep.RESEND_LATER })
    }
}
