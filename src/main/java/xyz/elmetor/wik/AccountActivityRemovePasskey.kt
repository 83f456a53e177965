/*
 * Deletes one passkey by its id, sending body with the activity's bearer, and returns the answer
 * without checking it.
 */
package xyz.elmetor.wik

internal class AccountActivityRemovePasskey(
    private val passkey: WikAccountApi.Passkey,
    private val body: String,
    private val activity: AccountActivity,
) {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call(
            "DELETE",
            "/auth/account/passkeys/${passkey.id}",
            body,
            bearer = activity.bearer(),
        )
}
