/*
 * Stand-in for Wik's pay hub (kept in stubs/, not the real server): the Hype and Patron steps the
 * v2 shop sells for a room, and the Afterburner board. WikStubPay lists the steps among the
 * wallet's items (/shop/api/v2/mine, group "hype") and takes their orders and Afterburner ones
 * ("afterburner" with the SOL amount picked), each naming the room it is for; an order is paid
 * only when test code says so. The board ranks rooms by their paid Afterburner SOL: its quote
 * prices the lead, each place and a spot on the board (GET /shop/api/afterburner/quote?room=),
 * and a room's descriptor carries its standing (afterburnerOf). All state is guarded by
 * WikStub.lock.
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.ok

/** The hype steps the hub sells (WikStubPay prices and orders them) and the Afterburner board. */
internal class WikStubHype(private val stub: WikStub) {

    /** One step: its [mode] ("decaying" Hype or "lasting" Patron), the score it adds, its price in lamports. */
    internal class Step(val mode: String, val value: Int, val lamports: Long)

    /** The steps by item key; a test may change a price. */
    internal val steps = linkedMapOf(
        "hype:decaying:10" to Step("decaying", 10, 10_000_000L),
        "hype:decaying:50" to Step("decaying", 50, 40_000_000L),
        "hype:lasting:10" to Step("lasting", 10, 30_000_000L),
    )

    /** The shop row of step [key] priced in SOL ([price] the v2 price object). */
    fun row(key: String, price: JSONObject): JSONObject {
        val s = steps.getValue(key)
        return JSONObject().put("key", key).put("group", "hype").put("mode", s.mode).put("value", s.value)
            .put("title", if (s.mode == "lasting") "Patronage" else "Hype boost").put("available", true).put("price", price)
    }

    /** The answer to [r] when it is the Afterburner quote, under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        if (r.method != "GET" || u.encodedPath != "/shop/api/afterburner/quote") return null
        return stub.withSession(r, now) { synchronized(stub.lock) { ok(quote(u.queryParameter("room").orEmpty())) } }
    }

    /** The lamports of an Afterburner order's SOL amount [b] when it lies in the board's range; else null. */
    fun boostOf(b: JSONObject): Long? {
        val sol = b.optString("sol", "").toDoubleOrNull()?.takeIf { it in MIN..MAX } ?: return null
        return Math.round(sol * LAMPORTS)
    }

    /** Room id to its paid Afterburner SOL, highest first. Call under the lock. */
    private fun board(): List<Pair<String, Double>> = stub.pay.orders.values
        .filter { it.item == AFTERBURNER && it.status == WikStubPay.PAID }
        .groupBy { it.target }.map { (room, os) -> room to os.sumOf { it.amountBase.toLong() } / LAMPORTS }
        .sortedByDescending { it.second }

    /** The quote for [room]: each place at a step over its holder, the lead likewise, and the board's entry price. */
    private fun quote(room: String): JSONObject {
        val b = board()
        val places = JSONArray(b.mapIndexed { i, (id, sol) ->
            JSONObject().put("room", id).put("place", i + 1).put("price", sol + STEP).put("available", true) })
        return JSONObject().put("places", places).put("lead", JSONObject().put("price", (b.firstOrNull()?.second ?: 0.0) + STEP))
            .put("on_board", MIN).put("room_score", b.firstOrNull { it.first == room }?.second ?: 0.0)
            .put("min", MIN).put("max", MAX).put("duration_ms", DURATION_MS)
    }

    /** Room [id]'s standing on the board (score, rank, end), or null when it holds none. Call under the lock. */
    fun afterburnerOf(id: String): JSONObject? {
        val b = board()
        val i = b.indexOfFirst { it.first == id }.takeIf { it >= 0 } ?: return null
        val now = System.currentTimeMillis()
        return JSONObject().put("score", b[i].second).put("rank", i + 1).put("ends_at_max", now + DURATION_MS).put("now", now)
    }

    companion object {
        const val AFTERBURNER = "afterburner"
        private const val LAMPORTS = 1_000_000_000.0
        /** The board's range in SOL, the step over a place's holder, and how long a boost lasts. */
        private const val MIN = 0.02
        private const val MAX = 5.0
        private const val STEP = 0.01
        private const val DURATION_MS = 24 * 3_600_000L
    }
}
