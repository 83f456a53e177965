/*
 * Posts a prepared recovery-finish body and returns the answer without checking its status.
 */
package xyz.elmetor.wik

internal class AccountActivityRecoverFinish(private val body: String) {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call("POST", "/auth/account/recover/finish", body)
}
