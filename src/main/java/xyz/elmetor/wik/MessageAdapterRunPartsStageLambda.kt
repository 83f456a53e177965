/*
 * Gives MessageAdapter.runParts a stage listener as a function object; each invoke hands the
 * stored adapter, message id, part index, part list and texts to showPartStage.
 */
package xyz.elmetor.wik

// Stage callback created in MessageAdapter.runParts; forwards the captured locals to its body.
internal class MessageAdapterRunPartsStageLambda(
    private val adapter: MessageAdapter,
    private val messageId: Long,
    private val index: Int,
    private val parts: List<PartInfo>,
    private val text: String,
    private val timestamp: Long?,
    private val translation: String
) : (WikTranslate.Stage) -> Unit {
    /**
     * Every call reuses the values fixed at construction, so repeated stages all see the same part
     * index and part list.
     */
    override fun invoke(stage: WikTranslate.Stage): Unit =
        MessageAdapter.showPartStage(adapter, messageId, index, parts, text, timestamp, translation, stage)
}
