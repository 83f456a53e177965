/*
 * Clears a CallsBotPile entry for an origin and id, then shows any returned message as a short
 * toast.
 */
package xyz.elmetor.wik

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCallsBot(app: Context, origin: String, id: String) {
    val msg = CallsBotPile.clear(app, origin, id)
    // Blank or whitespace-only messages show no toast.
    if (msg.isNotBlank())
        withContext(Dispatchers.Main) { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
}
