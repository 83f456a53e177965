/*
 * Fetches the account's passkey list with a GET carrying the activity's current bearer.
 */
package xyz.elmetor.wik

internal class AccountActivityLoadPasskeysAnswer(
    private val activity: AccountActivity,
) {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call(
            "GET",
            "/auth/account/passkeys",
            null,
            bearer = activity.bearer(),
        )
}
