package xyz.elmetor.wik

import java.net.URI

// Family servers: the family homes listed by the central service. This object is the
// pure half: origin validation, list parsing, merging, the display gate and the
// line-based store.
object FamilyServers {

    /**
     * SharedPreferences file name; FamilySession opens the same file for the vouch keys below.
     */
    const val PREFS = "wik_family"
    const val ROUTE = "/config/servers"
    const val K_LIST = "list"            // the stored list (see writeStore)
    const val K_DISMISSED = "dismissed"  // origins the user dismissed
    /**
     * A prefix: the canonical origin is appended to it, giving one expiry key per origin.
     */
    const val K_VOUCH_UNTIL = "vouch_until:"
    const val K_VOUCHED = "vouched"      // origins a vouch signed for; clearVouched removes their tokens
    const val K_FALLBACK = "vouch_fallback" // origins whose vouch came back NO_VOUCH

    /**
     * MAX caps how many entries parse keeps; NAME_MAX caps names both in parse and again in
     * display.
     */
    const val MAX = 20
    const val NAME_MAX = 40

    /** Card freshness window: seven days. */
    const val STALE_MS = 7L * 24 * 60 * 60 * 1000

    /** Family member rooms show inside "Your rooms" too. */
    const val ROOMS_IN_YOUR_ROOMS = true

    /** Labels that read as "this is us". A family host additionally needs a single
     * dot-free label before the family suffix, so a.b.<suffix> never lists. */
    val RESERVED = setOf("www", "api", "app", "mail", "admin")

    /**
     * One host label of 1 to 30 characters from lowercase letters, digits and hyphens, with no
     * leading or trailing hyphen and no dot, so "a.b" as a label fails.
     */
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,28}[a-z0-9])?$")
    /**
     * Lowercase hex only, which is why parse lowercases server_id before matching.
     */
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** One multiline pref under K_LIST: "origin\tserver_id\tverified_at\tmismatch\tname" per line. */

    data class Entry(
        val origin: String,
        val name: String,
        val id: String,
        val verifiedAt: Long = 0,
        val mismatch: Boolean = false,
    )

    /**
     * A canonical family origin ("https://<label>.rooms-hub.example"), or null. Plain https on
     * the default port, no userinfo, path, query or fragment, printable ASCII only; the result
     * is rebuilt from the lowercased host. Reserved and punycode labels are refused.
     */
    fun originOf(raw: String): String? {
        return try {
            // Malformed syntax makes URI throw, and the catch below turns that into null.
            val u = URI(raw.trim())
            val host = u.host?.lowercase()
            // A port of -1 means none was given. The printable-ASCII check runs on the raw text,
            // so spaces or non-ASCII characters fail even when URI would parse them.
            val igo = u.scheme.equals("https", ignoreCase = true) &&
                u.rawUserInfo == null &&
                (u.port == -1 || u.port == 443) &&
                (u.rawPath.isNullOrEmpty() || u.rawPath == "/") &&
                u.rawQuery == null && u.rawFragment == null &&
                host != null && host.endsWith(".rooms-hub.example") &&
                raw.trim().all { it.code in 0x21..0x7E }
            val label = host?.removeSuffix(".rooms-hub.example").orEmpty()
            if (igo && LABEL.matches(label) && label !in RESERVED && !label.startsWith("xn--")) {
                "https://$host"
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The published server list, validated. Anything but v == 1, or a missing servers
     * list, gives an empty list. Non-family items and items with a bad origin or
     * server_id are skipped; at most MAX entries are kept.
     */
    fun parse(doc: Any?): List<Entry> {
        val m = doc as? Map<*, *> ?: return emptyList()
        // Any Number is accepted, so a JSON 1 or 1.0 both pass.
        val v = (m["v"] as? Number)?.toInt()
        if (v != 1) return emptyList()
        val servers = m["servers"] as? List<*> ?: return emptyList()
        val out = LinkedHashMap<String, Entry>()
        for (item in servers) {
            // The check runs before each item, so once MAX distinct origins are kept, later items
            // are never read.
            if (out.size >= MAX) break // duplicates/overlong lists can't grow the entry area
            val s = item as? Map<*, *> ?: continue
            val kind = s["kind"] as? String
            if (kind != "family") continue
            // Canonicalising before the map lookup means spelling variants of one origin collapse
            // into a single key.
            val origin = originOf(s["origin"] as? String ?: continue) ?: continue
            // Uppercase hex is accepted here and stored lowercase.
            val id = (s["server_id"] as? String)?.lowercase() ?: continue
            if (!UUID.matches(id)) continue
            // Names are displayed, never authoritative → lenient: a bad one blanks,
            // it does not reject the entry.
            val name = ((s["name"] as? String) ?: "").take(NAME_MAX)
            // First occurrence of an origin wins; a later duplicate cannot repoint
            // the pin.
            out.putIfAbsent(origin, Entry(origin, name, id))
        }
        // LinkedHashMap keeps first-seen order, so the result follows the published order.
        return out.values.toList()
    }

    /**
     * True only when the document's room is marked as the default and its id, lowercased,
     * equals the non-blank pinned id.
     */
    fun pinOk(doc: Any?, pinned: String): Boolean {
        val room = (doc as? Map<*, *>)?.get("room") as? Map<*, *> ?: return false
        // Only a Boolean true counts; a string "true" or a number does not.
        return room["is_default"] == true &&
            (room["id"] as? String)?.lowercase() == pinned &&
            pinned.isNotBlank()
    }

    /**
     * The listed entries, in list order. A listed entry whose origin and id match a stored
     * one keeps the stored state and takes the listed name; stored entries that are no
     * longer listed drop.
     */
    fun merge(stored: List<Entry>, listed: List<Entry>, now: Long): List<Entry> {
        // If stored holds one origin twice, associateBy keeps the last occurrence.
        val byOrigin = stored.associateBy { it.origin }
        return listed.map { entry ->
            byOrigin[entry.origin]?.takeIf { it.id == entry.id }?.copy(name = entry.name) ?: entry
        }
    }

    /**
     * The entries to offer: verified within STALE_MS, not mismatched, not dismissed, and
     * with no server token yet.
     */
    fun shown(
        stored: List<Entry>,
        now: Long,
        dismissed: Set<String>,
        hasToken: (String) -> Boolean,
    ): List<Entry> =
        stored.filter {
            // A verifiedAt of 0 means never verified. An entry verified eight days ago exceeds
            // STALE_MS (604,800,000 ms) and is hidden. hasToken is evaluated last, so it is called
            // only for entries that pass the other tests.
            it.verifiedAt > 0 && now - it.verifiedAt <= STALE_MS && !it.mismatch &&
                it.origin !in dismissed && !hasToken(it.origin)
        }

    /**
     * One name, rendered: control characters and bidi embedding/override/isolate marks
     * stripped, trimmed and capped at NAME_MAX, then bidi-isolated (FSI … PDI) so the name
     * can't reorder the text around it. Empty when nothing is left.
     */
    fun display(name: String): String {
        // isISOControl also drops newlines and tabs. The cap is applied before the isolate marks
        // are added, so the result is at most NAME_MAX + 2 characters.
        val stripped = buildString {
            name.forEach { c ->
                if (!c.isISOControl() &&
                    c !in "\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069\u200e\u200f"
                ) append(c)
            }
        }.trim().take(NAME_MAX)
        return if (stripped.isEmpty()) "" else "\u2068$stripped\u2069"
    }

    /** One line per entry; newlines in a name become spaces so a line stays one entry. */
    fun writeStore(list: List<Entry>): String = list.joinToString("\n") {
        "${it.origin}\t${it.id}\t${it.verifiedAt}\t${if (it.mismatch) 1 else 0}" +
            "\t${it.name.replace("\n", " ")}"
    }

    /**
     * With limit 5, tabs inside a name stay in the name field. An empty text splits into one empty
     * line, which has too few fields, so an empty store reads as an empty list.
     */
    fun readStore(text: String): List<Entry> = text.split("\n").mapNotNull { line ->
        val f = line.split("\t", limit = 5)
        // A row with too few fields or a bad origin is dropped.
        if (f.size < 5) null
        else originOf(f[0])?.let {
            // The field order differs from the constructor: name is f[4] and id is f[1]. A
            // non-numeric verified time reads as 0, meaning unverified.
            Entry(it, f[4], f[1], f[2].toLongOrNull() ?: 0, f[3] == "1")
        }
    }
}
