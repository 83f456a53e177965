/*
 * Works out which view a post belongs to and filters view keys by folder. The function of applies
 * its rules in order and returns the first match. The function gated drops shared or private keys
 * whose folder is not in the given set.
 */
package xyz.elmetor.wik

/**
 * The view key of a post: general, starred, or a shared/private folder.
 */
object PostView {
    // prefix of a private folder key
    const val PRIVATE = "private:"
    // prefix of a shared folder key
    const val SHARED = "shared:"
    const val GENERAL = "general"
    const val STARRED = "starred"

    // null when the post is deleted or belongs to no view
    fun of(deleted: Boolean, folderId: String, cleared: Boolean, starred: Boolean, privateFolderId: String): String? =
        when {
            // The order decides conflicts. A shared folder wins over everything except deletion,
            // and an uncleared post stays general even when starred. A private folder counts only
            // when the post is cleared and not starred.
            deleted -> null
            folderId.isNotEmpty() -> SHARED + folderId
            !cleared -> GENERAL
            starred -> STARRED
            privateFolderId.isNotEmpty() -> PRIVATE + privateFolderId
            else -> null
        }

    /**
     * Passes [key] only when its folder is in [listed]; keys without a folder always pass, and a
     * null key stays null.
     */
    fun gated(key: String?, listed: Set<String>): String? {
        if (key == null) return null
        val folder = folderOf(key)
        return if (folder.isEmpty() || folder in listed) key else null
    }

    /**
     * A prefixed key yields the rest of the key, so shared:abc gives abc. General and starred keys
     * yield an empty folder, which gated always passes.
     */
    fun folderOf(key: String): String = when {
        key.startsWith(SHARED) -> key.removePrefix(SHARED)
        key.startsWith(PRIVATE) -> key.removePrefix(PRIVATE)
        else -> ""
    }
}
