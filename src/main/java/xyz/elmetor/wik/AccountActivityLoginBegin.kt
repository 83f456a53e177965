/*
 * Starts a login by posting an empty JSON object and returns the raw answer.
 */
package xyz.elmetor.wik

internal class AccountActivityLoginBegin {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call("POST", "/auth/account/login/begin", "{}")
}
