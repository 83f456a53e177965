/*
 * Runs the username lookup in the caller's context, then always switches to the main dispatcher to
 * show WhitelistNameDialog, whether the lookup succeeded or not. The plan from
 * WhitelistInput.addByName decides which origin is asked for the name. The same plan travels on to
 * the dialog, so the confirm step posts with it.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves a username to its account off the main thread, then hands the result (or the
// error text) to WhitelistNameDialog on the main thread.
class WhitelistNameLookup(
    private val origin: String,
    private val activity: CrossroadsActivity,
    private val nameAsk: WhitelistInput.Ask.Name,
    private val nullLabel: String?,
    private val room: RoomEntry,
    private val path: String,
) {
    suspend fun execute() {
        // Stays empty if the lookup throws. The dialog then uses only nullError.
        var resolvedAccountOrNull: String = ""
        var nullError: String? = null
        val addByNamePlan = WhitelistInput.addByName(origin, PayHub.origin(activity.applicationContext, origin))
        val lookupOrigin = addByNamePlan.lookupOrigin
        try {
            resolvedAccountOrNull = WikApi.usernameAccount(activity.applicationContext, lookupOrigin, nameAsk.name)
        } catch (e: ApiError) { // 404 means the username does not exist
            nullError = if (e.code == 404) tr(R.string.home_whitelist_unknown_username_label)
            else tr(R.string.home_failed_format, tr(R.string.home_whitelist_label), WikErrors.text(e.error))
        } catch (e: Exception) {
            // Failures are reported against lookupOrigin, the host actually contacted, not the
            // room's origin.
            nullError = HubOnly.unreachableText(e, lookupOrigin)
        }
        withContext(Dispatchers.Main) {
            WhitelistNameDialog(activity, nullError, resolvedAccountOrNull, lookupOrigin, origin, addByNamePlan, nameAsk, nullLabel, room, path).show()
        }
    }
}
