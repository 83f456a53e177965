/*
 * Starts recovery by posting an empty JSON object and returns the raw answer.
 */
package xyz.elmetor.wik

internal class AccountActivityRecoverBegin {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call("POST", "/auth/account/recover/begin", "{}")
}
