/*
 * Turns a reaction response into UI effects on the WallFeed: a toast with word when there is no
 * response, a reactions-full toast when flagged, then a patch of row id built from the decoded raw
 * payload.
 */
package xyz.elmetor.wik

// Aplica en la UI la respuesta de una reacción: aviso si falló o si se llegó al
// tope de reacciones, y parche de la fila con las reacciones devueltas.
internal class ReactPatch(
    private val feed: WallFeed,
    private val got: WikApi.Reacted?,
    private val word: String?,
    private val id: String,
) {
    // Se salta si la pantalla murió.
    fun patch() {
        if (feed.host.isFinishing || feed.host.isDestroyed) return
        val x = got
        // A null response is the failure case, so only word is shown and no row is touched.
        if (x == null) { feed.toast(word.orEmpty()); return }
        if (x.full) {
            // Aviso de tope de reacciones alcanzado.
            feed.toast(trQty(R.plurals.chat_reactions_full_toast, ConfigSets.Limits.reactionsMax))
        }
        // Solo se parchea la fila si el payload crudo se puede leer.
        JsonRoomCodec.read(x.raw)?.let { v -> feed.patchRow(id) { RoomPatch.reactions(it, v) } }
    }
}
