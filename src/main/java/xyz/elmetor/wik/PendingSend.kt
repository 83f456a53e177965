/*
 * Describes one queued outgoing message, either text or a batch of files, with per-file lists and
 * optional reply context.
 */
package xyz.elmetor.wik

data class PendingSend(
    val kind: String,
    val account: String,
    val label: String,
    val text: String = "",
    val names: List<String> = emptyList(),
    val sizes: List<Long> = emptyList(),
    val mimes: List<String> = emptyList(),
    val uris: List<String> = emptyList(),
    val previews: List<String> = emptyList(),
    val room: String = "",
    val folder: String = "",
    val replyToId: String? = null,
    val replySnippet: String? = null,
    val replySenderLabel: String? = null,
    val postId: String = "",
    val floorTs: Long = 0,
) {
    /**
     * Any kind other than KIND_FILE, including unknown strings, counts as not a file.
     */
    val isFile: Boolean get() = kind == KIND_FILE

    companion object {
        const val KIND_TEXT = "text"
        const val KIND_FILE = "file"
    }
}
