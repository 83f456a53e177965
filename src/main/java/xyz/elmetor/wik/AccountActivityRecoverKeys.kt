/*
 * Derives AccountKeys from the typed words, checked against the activity's word list.
 */
package xyz.elmetor.wik

/**
 * Keys from the typed words, or null when they fail to parse. The typed words
 * are wiped on the way out either way.
 */
internal class AccountActivityRecoverKeys(
    private val typed: List<CharArray>,
    private val activity: AccountActivity,
) {
    suspend operator fun invoke(): AccountKeys? =
        try {
            AccountKeys.fromWords(typed, activity.wordList())
        } catch (e: Exception) {
            // A failure from wordList() also ends here as null.
            null
        } finally {
            // Zeroes the caller's own arrays, so they are unusable afterwards.
            typed.forEach { it.fill('\u0000') }
        }
}
