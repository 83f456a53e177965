/*
 * Passes a finished Result to its callback; PublishRunCoroutine runs this on Main.
 */
package xyz.elmetor.wik

import org.json.JSONObject

internal class PublishDeliverCoroutine(
    private val deliver: (Result<JSONObject>) -> Unit,
    private val result: Result<JSONObject>,
) {
    fun run() {
        deliver(result)
    }
}
