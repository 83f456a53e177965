/*
 * Keeps, per server origin, the declared feature flags a server reported, and answers flag queries
 * from them. load reads the stored JSON into byOrigin. adopt, called directly or through
 * adoptCarried, builds one origin's map, swaps it into a fresh copy of the whole table and writes
 * that back through WikPrefs. The queries read byOrigin without locking, after known has checked
 * each name against WikConstants.FEATURES_ALL. Until load or adopt runs, every query answers
 * false.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet

/**
 * What the servers Wik visits say they can do.
 *
 * A capability map is kept per server origin, persisted through [WikPrefs], and
 * answered from without guessing: an absent or unknown flag is `false`.
 *
 * - A road that carries no flag Wik knows keeps the map already held; one that
 *   carries a `features` dictionary overwrites that origin's map.
 * - A name that is not declared in [WikConstants.FEATURES_ALL] is answered `false`
 *   and logged once.
 */
object WikFeatures {

    private const val TAG = "WikFeatures"

    @Volatile
    private var byOrigin: Map<String, Map<String, Boolean>> = emptyMap()

    // Names already warned about, so an unknown flag is logged once instead of on
    // every call.
    private val unknownSaid = Collections.synchronizedSet(HashSet<String>())

    /** Read what is already kept. */
    fun load(context: Context) {
        byOrigin = parse(WikPrefs.getFeatures(context))
        Log.i(TAG, "load origins=${byOrigin.size} hub ${describe(hubMap())}")
    }

    /**
     * Keep the map a server just sent for its origin. Only flags declared in
     * [WikConstants.FEATURES_ALL] are stored; a `null` [features] stores an empty map.
     */
    @Synchronized
    fun adopt(context: Context, url: String, features: JSONObject?) {
        try {
            val origin = WikPrefs.serverOrigin(url)
            // A url whose origin comes back blank is dropped without touching the stored table.
            if (origin.isBlank()) return
            val map = HashMap<String, Boolean>()
            if (features != null) {
                val names = features.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    if (name !in WikConstants.FEATURES_ALL) {
                        Log.w(TAG, "adopt origin=$origin unknown flag=$name ignored " +
                                "(not in WikConstants.FEATURES_ALL)")
                        continue
                    }
                    // optBoolean with a false fallback stores a flag sent as a number or null as
                    // false instead of failing the whole adopt; for example {"x": true, "y": 1},
                    // both declared, stores x=true and y=false.
                    map[name] = features.optBoolean(name, false)
                }
            }
            // Copying first leaves the table that readers may hold unchanged. put replaces any
            // earlier map for this origin outright, so a flag the server no longer sends becomes
            // absent rather than kept.
            val all = HashMap(byOrigin).apply { put(origin, map) }
            byOrigin = all
            WikPrefs.setFeatures(context, serialise(all))
            Log.i(
                TAG,
                "adopt origin=$origin hub=${isHub(origin)} " +
                    "carried=${features != null} ${describe(map)}"
            )
        } catch (e: Exception) {
            Log.e(TAG, "adopt failed url=$url: ${e.message}")
        }
    }

    /**
     * Adopt [features] only when it names at least one flag Wik knows; otherwise the
     * map already kept for that server stays as it is.
     */
    fun adoptCarried(context: Context, url: String, features: JSONObject?, road: String) {
        try {
            // Count the known flags; a dictionary carrying none counts as no map.
            val carried = if (features == null) 0 else run {
                var n = 0
                val names = features.keys()
                if (names != null) for (name in names.asSequence()) if (name in WikConstants.FEATURES_ALL) n++
                n
            }
            if (features != null && carried != 0) {
                Log.i(TAG, "adopt road=$road known=$carried")
                adopt(context, url, features)
            } else Log.i(
                TAG, "adopt road=$road origin=${WikPrefs.serverOrigin(url)} carried=false -- the " +
                        "map is kept (AUTH_OK adopts it)"
            )
        } catch (e: Exception) {
            Log.e(TAG, "adopt road=$road failed url=$url: ${e.message}")
        }
    }

    /** Is this flag on **the hub's** map? Unknown names are `false`, once each. */
    fun isOn(name: String): Boolean = known(name) && hubMap()[name] == true

    /** Is this flag on the map **of that server**? Unknown names are `false`, once each. */
    fun isOn(name: String, url: String): Boolean {
        if (!known(name)) return false
        // An origin with no kept map gives null here, which is not equal to true, so the answer is
        // false.
        return byOrigin[WikPrefs.serverOrigin(url)]?.get(name) == true
    }

    /** Is there a map kept for that server? */
    fun hasMap(url: String): Boolean = WikPrefs.serverOrigin(url) in byOrigin

    private fun known(name: String): Boolean {
        if (name in WikConstants.FEATURES_ALL) return true
        // add returns true only the first time a name enters the set, so this warning fires once
        // per name for the life of the process.
        if (unknownSaid.add(name)) {
            Log.w(
                TAG, "unknown flag $name asked -- answered false (declare it in " +
                        "WikConstants.kt)"
            )
        }
        return false
    }

    /** The hub's map: the one kept under the hub's origin, else the first map kept
     *  for any hub host, else an empty map. */
    private fun hubMap(): Map<String, Boolean> {
        val all = byOrigin
        // The fallback takes whichever hub entry the map's iteration yields first, so with two hub
        // origins kept the choice does not follow insertion order.
        return all[WikPrefs.serverOrigin(WikConstants.hubOrigin("https://wik.example"))]
            ?: all.entries.firstOrNull { isHub(it.key) }?.value
            ?: emptyMap()
    }

    private fun isHub(origin: String): Boolean = RoomRegistry.isHubHost(RoomRegistry.hostOf(origin))

    private fun describe(flags: Map<String, Boolean>): String {
        // Example: with FEATURES_ALL [a, b, c] and flags {a=true, b=false}, this gives on=[a]
        // off=[b, c]; an absent flag counts as off.
        val on = WikConstants.FEATURES_ALL.filter { flags[it] == true }
        val off = WikConstants.FEATURES_ALL.filter { flags[it] != true }
        return "on=$on off=$off"
    }

    /** Stored as `{origin: {flag: bool}}`. Anything unreadable gives no maps at all;
     *  flags not declared in [WikConstants.FEATURES_ALL] are dropped on read. */
    private fun parse(json: String): Map<String, Map<String, Boolean>> {
        if (json.isBlank()) return emptyMap()
        return try {
            val root = JSONObject(json)
            val out = HashMap<String, Map<String, Boolean>>()
            val origins = root.keys()
            while (origins.hasNext()) {
                val origin = origins.next()
                // A stored entry that is not a JSON object is skipped, but any exception discards
                // every origin, not just the bad one.
                val map = root.optJSONObject(origin) ?: continue
                val flags = HashMap<String, Boolean>()
                for (name in WikConstants.FEATURES_ALL) {
                    if (map.has(name)) flags[name] = map.optBoolean(name, false)
                }
                out[origin] = flags
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "load: stored flags unreadable, starting with none: ${e.message}")
            emptyMap()
        }
    }

    private fun serialise(all: Map<String, Map<String, Boolean>>): String {
        val root = JSONObject()
        for ((origin, flags) in all) {
            val inner = JSONObject()
            for ((name, on) in flags) inner.put(name, on)
            root.put(origin, inner)
        }
        return root.toString()
    }
}
