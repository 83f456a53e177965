/*
 * Stand-in for Wik's pay hub (kept in stubs/, not the real server): the v2 shop routes of the small
 * in-memory server written from the app's calls. It lists the tokens (SOL, and SKR at a fixed 1,000
 * to the SOL) and each wallet's tier rows priced in a token's base units with their unlocks and the
 * hype steps of WikStubHype, the held tier marked and the wallet's orders still to be told listed
 * as pending (/shop/api/v2/tokens, /shop/api/v2/mine); it places orders,
 * prepares them (the live price, a fresh blockhash), takes the relayed signed transaction only
 * when its Ed25519 signature by the payer over the message holds, and records it
 * (/shop/api/v2/orders, .../{id}/prepare, .../{id}/send). No chain confirms a payment here, so
 * every order is answered pending (GET .../{id}); only test code may set an order's status
 * otherwise. All state is guarded by WikStub.lock.
 */
package wikstub

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubPay(private val stub: WikStub) {

    /**
     * One order of [wallet] for [item]: its amount (re-quoted when prepared), the blockhash its
     * transaction must name, the relayed transaction and its base58 signature.
     */
    internal class Order(val id: String, val wallet: String, val item: String, val reference: String) {
        var amountBase = ""
        var blockhash = ""
        var tx = ByteArray(0)
        var signature = ""
        /** "pending": no chain confirms a payment here; only a test sets another status. */
        var status = PENDING
        /** Whether an order check answered the app an ended status. */
        var told = false
        /** The room a hype or Afterburner order is for ("" for a tier). */
        var target = ""
        /** The token it is paid in. */
        var token = SOL
    }

    /** The tier items' prices in lamports; a test may change one, as a live price moves. */
    internal val prices = linkedMapOf("tier:premium" to 100_000_000L, "tier:golden" to 250_000_000L, "tier:diamond" to 500_000_000L)

    /** Runs once an order is placed, before it is answered: a test moves a live price there. */
    internal var placed: () -> Unit = {}
    internal val orders = LinkedHashMap<String, Order>()
    /** The hub's account the payments go to, and its SKR account. */
    private val payTo = key()
    private val payAccount = key()
    /**
     * The tokens sold, by symbol: mint and decimals. SKR's 6 decimals at 1,000 to the SOL make its
     * base units equal to lamports, so every price reads the same in both.
     */
    private val sold = linkedMapOf(SOL to (WSOL to DECIMALS), SKR to (key() to 6))

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        if (s.size < 4 || s[0] != "shop" || s[1] != "api" || s[2] != "v2") return null
        val m = r.method
        val n = s.size
        val step: (String) -> MockResponse = when {
            m == "GET" && n == 4 && s[3] == "tokens" -> { _ -> tokens() }
            m == "GET" && n == 4 && s[3] == "mine" -> { w -> mine(w, u.queryParameter("token").orEmpty()) }
            m == "POST" && n == 4 && s[3] == "orders" -> { w -> place(w, body(r)) }
            m == "POST" && n == 6 && s[3] == "orders" && s[5] == "prepare" -> { w -> prepare(w, s[4], body(r)) }
            m == "POST" && n == 6 && s[3] == "orders" && s[5] == "send" -> { w -> send(w, s[4], body(r)) }
            m == "GET" && n == 5 && s[3] == "orders" -> { w -> check(w, s[4]) }
            else -> return null
        }
        return stub.withSession(r, now) { ss -> synchronized(stub.lock) { step(ss.wallet) } }
    }

    private fun tokens(): MockResponse = ok(JSONObject().put("open", true).put("default", SOL).put("tokens", JSONArray(sold.map { (symbol, t) ->
        JSONObject().put("symbol", symbol).put("key", t.first).put("native", symbol == SOL).put("decimals", t.second).put("default", symbol == SOL) })))

    /** The price in lamports of tier or hype item [item], or null when none is sold. */
    private fun priceOf(item: String): Long? = prices[item] ?: stub.hype.steps[item]?.lamports

    /** The tier [wallet] holds: that of its last paid order, else the one granted to it. */
    private fun held(wallet: String): String =
        orders.values.lastOrNull { it.wallet == wallet && it.status == PAID && it.item in prices }?.item ?: "tier:" + stub.host.tierOf(wallet)

    /** The tier rows priced in [token] with their unlocks, and the relayed orders the app was not told the end of. */
    private fun mine(wallet: String, token: String): MockResponse {
        val decimals = sold[token]?.second ?: return error(404, "token_not_found")
        val items = prices.mapTo(ArrayList()) { (key, base) ->
            val tier = key.removePrefix("tier:")
            JSONObject().put("key", key).put("title", tier.replaceFirstChar { it.titlecase() }).put("kind", "tier")
                .put("available", true).put("price", JSONObject().put("symbol", token).put("base", base.toString())
                    .put("decimals", decimals).put("source", "fixed"))
                .put("unlocks", JSONArray().put(unlock("storage", "bytes", "Storage", STORAGE.getValue(tier)))
                    .put(unlock("folder_pictures", "bool", "Folder pictures", true)))
                .also { if (key == held(wallet)) it.put("reason", "already_held") }
        }
        for (key in stub.hype.steps.keys) items += stub.hype.row(key, JSONObject().put("symbol", token)
            .put("base", priceOf(key).toString()).put("decimals", decimals).put("source", "fixed"))
        val pending = orders.values.filter { it.wallet == wallet && it.signature.isNotEmpty() && !it.told }
            .map { JSONObject().put("id", it.id) }
        return ok(JSONObject().put("items", JSONArray(items)).put("servers", JSONArray()).put("pending", JSONArray(pending)))
    }

    private fun unlock(key: String, unit: String, label: String, value: Any) =
        JSONObject().put("key", key).put("unit", unit).put("label", label).put("value", value)

    /** Places an order for a priced item in a token sold, at its mint, that [wallet] does not hold yet. */
    private fun place(wallet: String, b: JSONObject): MockResponse {
        val item = b.optString("item", "")
        val base = (if (item == WikStubHype.AFTERBURNER) stub.hype.boostOf(b) else priceOf(item)) ?: return error(404, "item_not_found")
        val token = b.optString("token", "")
        val mint = sold[token]?.first
        if (mint == null || b.optString("mint", mint) != mint) return error(400, "token_unavailable")
        if (held(wallet) == item) return error(409, "already_held")
        val o = Order(UUID.randomUUID().toString(), wallet, item, key()).also { it.amountBase = base.toString(); it.target = b.optString("target", ""); it.token = token }
        orders[o.id] = o
        placed()
        return ok(JSONObject().put("order", json(o)))
    }

    /** The order at its live price, with the blockhash its transaction must name; only its own wallet pays it. */
    private fun prepare(wallet: String, id: String, b: JSONObject): MockResponse {
        val o = orders[id]?.takeIf { it.wallet == wallet } ?: return error(404, "order_not_found")
        if (b.optString("payer", "") != wallet) return error(403, "payer_mismatch")
        if (o.status != PENDING) return error(409, "order_closed")
        o.amountBase = (if (o.item == WikStubHype.AFTERBURNER) o.amountBase.toLong() else priceOf(o.item) ?: return error(410, "item_gone")).toString()
        o.blockhash = key()
        // A token order is paid from the payer's account of that token.
        return ok(JSONObject().put("order", json(o)).put("blockhash", o.blockhash).apply { if (o.token != SOL) put("source_account", key()) })
    }

    /** Records the relayed transaction when the payer's signature over its message holds; answers that signature. */
    private fun send(wallet: String, id: String, b: JSONObject): MockResponse {
        val o = orders[id]?.takeIf { it.wallet == wallet } ?: return error(404, "order_not_found")
        if (o.blockhash.isEmpty()) return error(409, "not_prepared")
        val tx = try {
            Base64.getDecoder().decode(b.optString("tx", ""))
        } catch (e: IllegalArgumentException) {
            return error(400, "bad_tx")
        }
        val sig = signatureOf(tx, wallet, o.blockhash) ?: return error(400, "bad_signature")
        o.tx = tx
        o.signature = Base58.encode(sig)
        return ok(JSONObject().put("signature", o.signature))
    }

    /** Where the order stands; an ended status is told once, so it leaves the pending list. */
    private fun check(wallet: String, id: String): MockResponse {
        val o = orders[id]?.takeIf { it.wallet == wallet } ?: return error(404, "order_not_found")
        if (o.status != PENDING) o.told = true
        return ok(JSONObject().put("order", json(o)))
    }

    private fun json(o: Order) = JSONObject().put("id", o.id).put("item", o.item).put("token", o.token).put("mint", sold.getValue(o.token).first)
        .put("decimals", sold.getValue(o.token).second).put("amount_base", o.amountBase).put("pay_to", payTo).put("reference", o.reference)
        .put("status", o.status).apply { if (o.token != SOL) put("pay_account", payAccount) }

    /**
     * The first signature of legacy transaction [tx] when its first key, the fee payer, is
     * [wallet], it names [blockhash], and that signature is the payer's Ed25519 signature of the
     * message; else null.
     */
    private fun signatureOf(tx: ByteArray, wallet: String, blockhash: String): ByteArray? = try {
        val (slots, at) = compact(tx, 0)
        val message = tx.copyOfRange(at + slots * 64, tx.size)
        val (keys, keysAt) = compact(message, 3)
        val payer = message.copyOfRange(keysAt, keysAt + 32)
        val hash = message.copyOfRange(keysAt + keys * 32, keysAt + keys * 32 + 32)
        val sig = tx.copyOfRange(at, at + 64)
        val signer = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(payer, 0)); update(message, 0, message.size) }
        sig.takeIf { slots >= 1 && message[0] >= 1 && Base58.encode(payer) == wallet && Base58.encode(hash) == blockhash && signer.verifySignature(sig) }
    } catch (e: RuntimeException) {
        null
    }

    /** A compact-u16 at [at] of [b]: its value and where it ends. */
    private fun compact(b: ByteArray, at: Int): Pair<Int, Int> {
        var value = 0
        var i = 0
        do {
            val c = b[at + i].toInt() and 0xff
            value = value or ((c and 0x7f) shl (7 * i))
            i++
        } while (c and 0x80 != 0 && i < 3)
        return value to at + i
    }

    companion object {
        const val PENDING = "pending"
        const val PAID = "paid"
        private const val SOL = "SOL"
        private const val SKR = "SKR"
        private const val DECIMALS = 9
        /** The wrapped-SOL mint, the key the native token is listed under. */
        private const val WSOL = "So11111111111111111111111111111111111111112"
        /** Each tier's storage in bytes. */
        private val STORAGE = mapOf("premium" to (5L shl 30), "golden" to (20L shl 30), "diamond" to (100L shl 30))
        private val random = SecureRandom()

        /** A fresh 32-byte key in base58, as an account, reference or blockhash is written. */
        private fun key(): String = Base58.encode(ByteArray(32).also { random.nextBytes(it) })
    }
}
