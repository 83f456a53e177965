/*
 * Flattens a history item into one record: a message keeps its text and gets no names and a zero
 * size, while a file post gives its caption (empty when null), its item filenames and the sum of
 * their sizes.
 */
package xyz.elmetor.wik

/**
 * The flattened facts of one history item, so messages and files can be handled alike: a file
 * post without items counts as a single item built from its own fields.
 */
data class PostFacts(
    val id: String,
    val account: String,
    val isFile: Boolean,
    val text: String,
    val names: List<String>,
    val sizeSum: Long,
    val ts: Long
) {
    companion object {
        fun of(item: WsMessage.HistoryItem): PostFacts = when (item) {
            is WsMessage.HistoryItem.Message ->
                PostFacts(item.id, item.senderAccount, false, item.text, emptyList(), 0L, item.ts)
            is WsMessage.HistoryItem.File -> {
                // An empty item list is replaced by one item built from the post's own fields, so
                // the post still reports one name; two items of 100 and 250 bytes give sizeSum
                // 350.
                val set = item.items.ifEmpty { listOf(WsMessage.FileItem(item.id, item.filename, item.size, item.url, item.mimeType)) }
                PostFacts(
                    item.id, item.senderAccount, true, item.caption.orEmpty(),
                    set.map { it.filename }, set.sumOf { it.size }, item.ts
                )
            }
        }
    }
}
