/*
 * Posts a prepared login-finish body and returns the answer without checking its status.
 */
package xyz.elmetor.wik

internal class AccountActivityLoginFinish(private val body: String) {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call(
            "POST",
            "/auth/account/login/finish",
            body,
        )
}
