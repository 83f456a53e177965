/*
 * Stand-in for Wik's hub (kept in stubs/, not the real server): vanity collectibles. A catalogue
 * of items with rarities and of pack kinds with their odds (GET /vanity/catalogue), the supply
 * left per kind (GET /vanity/catalogue/version), an account's items, sealed packs and worn slots
 * (GET /vanity/mine), wearing a held item (POST /vanity/equip {"slot", "item"|null}) and opening
 * a held pack into items drawn by its odds (POST /vanity/open {"asset"}). Packs and items are
 * given by a test ([givePack]); the worn items ride on each post as its "sender_look". State lives
 * under WikStub.lock.
 */
package wikstub

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubVanity(private val stub: WikStub) {

    /** A catalogue item: its slot, rarity and name. */
    class Item(val slot: String, val rarity: String, val name: String)

    /** A pack kind: how many items it draws, its odds per rarity (of 10000) and its supply left. */
    class Kind(val items: Int, val odds: Map<String, Int>, var remaining: Int)

    val rarities = listOf("common", "rare", "epic")
    val catalogue = linkedMapOf(
        "ring_sky" to Item("avatar_ring", "common", "Sky ring"),
        "ink_coral" to Item("name_ink", "rare", "Coral ink"),
        "frame_gold_leaf" to Item("frame", "epic", "Gold leaf frame"),
    )
    val kinds = linkedMapOf(
        "starter" to Kind(2, mapOf("common" to 7000, "rare" to 2500, "epic" to 500), 100),
    )

    /** Account to its items, each {"asset", "item"}. */
    val items = HashMap<String, ArrayList<JSONObject>>()
    /** Account to its sealed packs, each {"asset", "kind", "season", "serial"}. */
    val packs = HashMap<String, ArrayList<JSONObject>>()
    /** Account to the item worn per slot. */
    val equip = HashMap<String, HashMap<String, String>>()
    private var serial = 0

    /** Gives [account] a sealed pack of [kind]; a test calls it. Returns the pack's asset. */
    fun givePack(account: String, kind: String): String = synchronized(stub.lock) {
        val asset = UUID.randomUUID().toString()
        packs.getOrPut(account) { ArrayList() }.add(JSONObject().put("asset", asset).put("kind", kind)
            .put("season", "s1").put("serial", ++serial))
        asset
    }

    /** The answer to [r] when it is one of these routes. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? = when {
        r.method == "GET" && u.encodedPath == "/vanity/catalogue" -> synchronized(stub.lock) { ok(catalogueJson()) }
        r.method == "GET" && u.encodedPath == "/vanity/catalogue/version" -> synchronized(stub.lock) {
            ok(JSONObject().put("version", "1").put("supply", JSONObject().apply {
                kinds.forEach { (k, v) -> put(k, JSONObject().put("remaining", v.remaining)) }
            }))
        }
        r.method == "GET" && u.encodedPath == "/vanity/mine" -> stub.withSession(r, now) { s ->
            synchronized(stub.lock) { ok(mine(s.account, now)) }
        }
        r.method == "POST" && u.encodedPath == "/vanity/equip" -> stub.withSession(r, now) { s ->
            val b = body(r)
            val slot = b.optString("slot", "")
            val item = if (b.isNull("item")) "" else b.optString("item", "")
            synchronized(stub.lock) {
                val worn = equip.getOrPut(s.account) { HashMap() }
                when {
                    item.isBlank() -> { worn.remove(slot); ok(JSONObject().put("ok", true).put("equip", JSONObject(worn as Map<*, *>))) }
                    catalogue[item]?.slot != slot -> error(400, "wrong_slot")
                    items[s.account].orEmpty().none { it.optString("item") == item } -> error(403, "not_held")
                    else -> { worn[slot] = item; ok(JSONObject().put("ok", true).put("equip", JSONObject(worn as Map<*, *>))) }
                }
            }
        }
        r.method == "POST" && u.encodedPath == "/vanity/open" -> stub.withSession(r, now) { s ->
            val asset = body(r).optString("asset", "")
            synchronized(stub.lock) {
                val pack = packs[s.account]?.firstOrNull { it.optString("asset") == asset }
                    ?: return@withSession error(404, "not_found")
                packs[s.account]!!.remove(pack)
                val kind = kinds.getValue(pack.getString("kind"))
                val drawn = JSONArray()
                repeat(kind.items) {
                    val item = draw(kind)
                    items.getOrPut(s.account) { ArrayList() }.add(JSONObject().put("asset", UUID.randomUUID().toString()).put("item", item))
                    val c = catalogue.getValue(item)
                    drawn.put(JSONObject().put("item", item).put("rarity", c.rarity).put("slot", c.slot)
                        .put("name", c.name).put("mint", "minted"))
                }
                ok(JSONObject().put("pack", asset).put("state", "done").put("kind", pack.getString("kind"))
                    .put("serial", pack.getInt("serial")).put("items", drawn))
            }
        }
        else -> null
    }

    /** [account]'s worn items as a look ({"frame", "avatar_ring", "name_ink"}). Call under the lock. */
    fun look(account: String): JSONObject = JSONObject(equip[account].orEmpty() as Map<*, *>)

    /** A rarity picked by [kind]'s odds, then one catalogue item of it. */
    private fun draw(kind: Kind): String {
        var roll = (0 until kind.odds.values.sum()).random()
        val rarity = kind.odds.entries.first { roll -= it.value; roll < 0 }.key
        return catalogue.filterValues { it.rarity == rarity }.keys.random()
    }

    private fun catalogueJson(): JSONObject = JSONObject().put("version", "1").put("season", "s1")
        .put("rarities", JSONArray(rarities))
        .put("slots", JSONArray(catalogue.values.map { it.slot }.distinct()))
        .put("wearable", JSONArray(catalogue.values.map { it.slot }.distinct()))
        .put("packs", JSONObject().apply {
            kinds.forEach { (k, v) ->
                put(k, JSONObject().put("items", v.items).put("odds", JSONObject(v.odds as Map<*, *>))
                    .put("odds_total", 10000).put("on_sale", v.remaining > 0))
            }
        })

    private fun mine(account: String, now: Long): JSONObject = JSONObject()
        .put("items", JSONArray(items[account].orEmpty().map {
            val c = catalogue.getValue(it.getString("item"))
            JSONObject(it.toString()).put("known", true).put("slot", c.slot).put("rarity", c.rarity).put("name", c.name)
        }))
        .put("packs", JSONArray(packs[account].orEmpty()))
        .put("equip", look(account))
        .put("complete", true).put("checked_at", now).put("version", "1")
}
