/*
 * Drives ImportFlow with callbacks for login begin and finish, key signing and a passkey prompt on
 * the activity. It then stores the flow's pending state back in AccountActivity.Held and maps the
 * Stop value to an error, a passkey error or completion. Busy is cleared on every exit.
 */
package xyz.elmetor.wik

import android.util.Log

/**
 * Runs the import flow for [name] with [keys], keeps the pending import in
 * [AccountActivity.Held] for the next run, and reports where the flow stopped.
 */
internal class AccountActivityImportNow(
    private val rpId: String,
    private val keys: AccountKeys,
    private val name: String,
    private val activity: AccountActivity,
)
{
    suspend operator fun invoke() {
        try {
            // Single-slot holder that lets the prompt lambda record the latest passkey outcome for
            // the PASSKEY_FAILED branch after the flow returns.
            val outcome = arrayOfNulls<PasskeyClient.Outcome>(1)
            // begin and finish hand back the home's Answer; ImportFlow reads only an Ok. The
            // pending import from Held goes in, and run.pending replaces it below.
            val run = ImportFlow(
                rpId = rpId,
                wallet = keys.address,
                begin = {
                    WikAccountApi.call(
                        "POST",
                        WikAccountApi.P_IMPORT_BEGIN,
                        "{}",
                    )
                },
                finish = { body ->
                    WikAccountApi.call(
                        "POST",
                        WikAccountApi.P_IMPORT_FINISH,
                        body,
                    )
                },
                sign = { keys.sign(it) },
                passkey = { hold, nm ->
                    val result = activity.prompt(activity.registration(rpId, hold.challenge, hold.userHandle, nm, hold.ttlMs))
                    outcome[0] = result.outcome
                    (result.outcome as? PasskeyClient.Outcome.Ok)?.let { ImportFlow.Reg(it.credentialId, it.credential) }
                },
            ).run(name, AccountActivity.Held.pendingImport)
            AccountActivity.Held.pendingImport = run.pending
            Log.i(
                "WikAccount",
                "import: ${run.stop} step=${run.step} begins=${run.begins} sheets=${run.sheets}",
            )
            when (run.stop) {
                ImportFlow.Stop.BAD_NAME -> {
                    activity.showError(WikAccountApi.keyOf("bad_username"))
                }
                ImportFlow.Stop.NO_IMPORT -> {
                    activity.showError(WikAccountApi.keyOf("not_a_wik_wallet"))
                }
                ImportFlow.Stop.PASSKEY_FAILED -> {
                    // This stays null when no prompt ran or set it, so a generic registration
                    // error is shown instead.
                    val failed = outcome[0]
                    if (failed != null) {
                        activity.showPasskeyError(failed)
                    } else {
                        activity.showError(WikAccountApi.keyOf("bad_registration"))
                    }
                }
                ImportFlow.Stop.DONE -> activity.importDone(run.answer!!)
            }
        } finally {
            // Runs after exceptions from the flow or the calls as well.
            activity.busy(on = false)
        }
    }
}
