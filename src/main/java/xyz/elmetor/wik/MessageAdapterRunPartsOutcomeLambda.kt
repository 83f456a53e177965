/*
 * Wraps the outcome handler of MessageAdapter.runParts as a function object whose invoke passes
 * every captured value, followed by the outcome, to takePartOutcome.
 */
package xyz.elmetor.wik

import android.content.Context
import kotlin.jvm.internal.Ref

// Outcome callback created in MessageAdapter.runParts; forwards the captured locals to its body.
internal class MessageAdapterRunPartsOutcomeLambda(
    private val failed: Ref.BooleanRef,
    private val adapter: MessageAdapter,
    private val messageId: Long,
    private val context: Context,
    private val text: String,
    private val timestamp: Long?,
    private val translation: String,
    private val parts: List<PartInfo>,
    private val index: Int,
    private val results: ArrayList<String?>,
    private val tap: Boolean
) : (WikTranslate.Outcome) -> Unit {
    /**
     * failed and results are passed as the same shared objects on every call, so writes made through
     * them persist across outcomes and are visible to other holders of those references; tap
     * stays fixed.
     */
    override fun invoke(outcome: WikTranslate.Outcome): Unit =
        MessageAdapter.takePartOutcome(
            failed, adapter, messageId, context, text, timestamp, translation,
            parts, index, results, tap, outcome,
        )
}
