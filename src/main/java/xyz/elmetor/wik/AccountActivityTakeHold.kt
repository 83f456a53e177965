/*
 * Sends the name as the single username field of a MiniJson object and returns the answer without
 * checking it.
 */
package xyz.elmetor.wik

/**
 * Begins account creation for [name].
 */
internal class AccountActivityTakeHold(private val name: String) {
    suspend operator fun invoke(): WikAccountApi.Answer =
        WikAccountApi.call(
            "POST",
            "/auth/account/create/begin",
            MiniJson.obj("username" to name).json,
        )
}
