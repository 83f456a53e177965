/*
 * Each page() call loops: lanes whose buffer ran dry get one batched fetch of their next cursors,
 * then buffered heads are emitted newest first down to a ceiling, and the loop repeats until the
 * page is full or nothing more can be safely emitted. Lane cursors, buffers and the pages counter
 * live across calls, so leftovers carry into the next page and calls must run one after another on
 * the same instance.
 */
package xyz.elmetor.wik

// Intercala las páginas de varios orígenes del muro en una sola secuencia,
// del ts más alto al más bajo. Cada origen tiene su lane con cursor y búfer; un
// origen que falla se cierra y se anota como miss sin parar a los demás.
class WallMerge(
    origins: List<String>,
    private val pageSize: Int,
    // Tope de rondas de fetch por llamada a page().
    private val maxRounds: Int = 6,
) {
    /**
     * next is the cursor sent on the next fetch (0 for the first page), more means the origin may
     * still have pages, closed marks a failed origin, and buf holds fetched items with their wires
     * until emitted.
     */
    private class Lane(val origin: String) {
        var next = 0L
        var more = true
        var closed = false
        val buf = ArrayDeque<Pair<WikApi.WallItem, String>>()
    }
    /**
     * distinct() gives each origin exactly one lane, which matters because misses are later
     * counted against lanes.size.
     */
    private val lanes = origins.distinct().map { Lane(it) }
    /**
     * Counts finished page() calls; 0 marks the first call, the only one that records firsts or
     * can throw.
     */
    private var pages = 0

    // Resultado de una llamada a page(): ítems mezclados con sus wires, si queda
    // más, los fallos, las rondas usadas y las primeras páginas por origen.
    class Page(
        val items: List<WikApi.WallItem>,
        val wires: List<String>,
        val more: Boolean,
        val misses: List<WikApi.WallMiss>,
        val rounds: Int,
        // Página de cursor 0 de cada origen que respondió en la primera llamada.
        val firsts: Map<String, WikApi.WallPage>,
    )
    fun pagesShown(): Int = pages

    // fetch(parejas origen->cursor) → origen->WallPage o WallMiss (sin clave =
    // fallo de esa petición). Lanza el error del primer miss solo si en la primera
    // llamada fallaron todos los orígenes y no salió ningún ítem.
    fun page(fetch: (List<Pair<String, Long>>) -> Map<String, Any>): Page {
        val out = ArrayList<WikApi.WallItem>()
        val wires = ArrayList<String>()
        val miss = ArrayList<WikApi.WallMiss>()
        // Primera página cruda por origen (ver Page.firsts).
        val firsts = HashMap<String, WikApi.WallPage>()
        // Rounds are per call; once maxRounds is reached, merging goes on with what is already
        // buffered.
        var rounds = 0
        fill@ while (out.size < pageSize) {
            // Lanes activas con búfer vacío: pedir su siguiente página (con tope de rondas).
            val need = lanes.filter { !it.closed && it.more && it.buf.isEmpty() }
            if (need.isNotEmpty() && rounds < maxRounds) {
                rounds++
                val got = fetch(need.map { it.origin to it.next })
                for (l in need) {
                    when (val r = got[l.origin]) {
                        // Cada ítem se etiqueta con el origen de su lane y se
                        // empareja con su wire ("" si falta).
                        is WikApi.WallPage -> {
                            // Cursor 0 en la primera llamada: se guarda la página
                            // cruda del origen.
                            if (l.next == 0L && pages == 0) firsts[l.origin] = r
                            for ((idx, it0) in r.items.withIndex()) {
                                // Wires are matched by index, so a wires list shorter than items
                                // yields "" for the rest.
                                l.buf.addLast(it0.copy(origin = l.origin) to r.wires.getOrElse(idx) { "" })
                            }
                            // A lane stays open only if the origin said more, returned items and
                            // gave a positive cursor, so next=0 ends it even when more is true.
                            l.next = r.next; l.more = r.more && r.items.isNotEmpty() && r.next > 0
                        }
                        is WikApi.WallMiss -> { l.closed = true; l.more = false
                            miss.add(r) }
                        else -> { l.closed = true; l.more = false
                            // An origin missing from the answer map, or mapped to another type, is
                            // closed with a synthetic miss.
                            miss.add(WikApi.WallMiss(l.origin, IllegalStateException("no answer"))) }
                    }
                }
                // Restarts so fresh buffers are merged, and lanes still empty can be asked again
                // in the next round.
                continue@fill
            }
            // Si una lane activa no tiene búfer no se puede mezclar con seguridad.
            // El techo es el mayor ts del último ítem en búfer de las lanes
            // activas: solo se emiten cabezas con ts >= techo, la más reciente primero.
            val pend = lanes.filter { !it.closed && it.more }
            if (pend.any { it.buf.isEmpty() }) break@fill
            // Example: lane A's buffer ends at ts 50, lane B's at 80, so ceil is 80; heads at 90
            // and 85 go out, while A's head at 60 waits because B's next page may hold something
            // between. With no active lane, ceil is null and all buffers drain.
            val ceil = pend.maxOfOrNull { it.buf.last().first.ts }
            var took = false
            // Stops on a full page or when no head clears the ceiling; a lane drained here is
            // refetched on the next outer pass.
            while (out.size < pageSize) {
                // Closed lanes still take part, so items buffered before an origin closed are
                // emitted.
                val lane = lanes
                    .mapNotNull { l -> l.buf.firstOrNull()?.let { l to it } }
                    .filter { (_, h) -> ceil == null || h.first.ts >= ceil }
                    .maxByOrNull { it.second.first.ts }
                    ?.first ?: break
                val (it0, wire) = lane.buf.removeFirst()
                out.add(it0); wires.add(wire); took = true
            }
            if (!took) {
                // Sin nada emitido: seguir solo si alguna lane activa espera página.
                if (lanes.all { !it.more || it.closed || it.buf.isNotEmpty() }) break@fill
                continue@fill
            }
        }
        // Only the first call throws, and only when every lane missed with nothing emitted; later
        // calls report misses in Page instead.
        if (pages == 0 && out.isEmpty() && miss.size == lanes.size && miss.isNotEmpty())
            throw miss.first().error
        // Incremented even for an empty page, so firsts and the throw apply to the first call
        // only.
        pages++
        // more: alguna lane sigue abierta con más páginas o aún tiene búfer.
        return Page(out, wires, lanes.any { !(it.closed || !it.more) || it.buf.isNotEmpty() }, miss, rounds, firsts)
    }
}
