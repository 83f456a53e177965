/*
 * Reads room flags and photo-credit fields from server descriptors and caches lock verdicts in
 * memory. noteDescriptor and noteRefused store verdicts under keys that keysOf builds from the
 * normalised origin plus an id or slug. lockedNow reads those verdicts back. Methods touching the
 * shared map are synchronized on the object. The parsing helpers keep no state.
 */
package xyz.elmetor.wik

import android.net.Uri
import org.json.JSONObject

/** Reads the generic and locked flags and the photo credit off a room
 *  descriptor a server returned, and remembers lock verdicts per room name. */
object RoomGeneric {
    /** Lock verdicts keyed by normalised origin plus room id or slug. */
    private val verdicts = HashMap<String, Boolean>()

    /** A comma followed by nothing but whitespace up to the next comma or the
     *  end of the line — left behind by an empty slot in the credit format. */
    private val EMPTY_SLOT = Regex(",\\s*(?=,|$)")

    /** A locked answer says so either with a top-level `locked` or with a
     *  `lock` object. */
    fun isLocked(o: JSONObject?): Boolean =
        o?.opt("locked") == true || o?.optJSONObject("lock") != null

    /**
     * Blank or null ids and slugs yield no key, so the result holds zero, one or two keys.
     * Example: origin o with id and slug both "lobby" gives "o|id|lobby" and "o|slug|lobby".
     */
    private fun keysOf(origin: String, id: String?, slug: String?): List<String> {
        val o = RoomRegistry.normaliseUrl(origin)
        return listOfNotNull(id?.takeIf { it.isNotBlank() }?.let { "$o|id|$it" },
            slug?.takeIf { it.isNotBlank() }?.let { "$o|slug|$it" })
    }

    /** Records one verdict for every name a reply carried, plus the key that
     *  was asked for; returns whether any stored verdict changed. */
    @Synchronized
    fun noteDescriptor(origin: String, askedKey: String, d: JSONObject?, lockedSeen: Boolean): Boolean {
        // With no descriptor and no locked signal there is nothing to record, so no change is
        // reported.
        if (d == null && !lockedSeen) return false
        // askedKey is added as both an id key and a slug key, so a later lookup by either finds
        // this verdict.
        val keys = (if (d == null) emptyList() else keysOf(origin, d.opt("id") as? String ?: "",
            d.opt("slug") as? String ?: "")) + keysOf(origin, askedKey, askedKey)
        val locked = lockedSeen || isLocked(d)
        return put(keys, locked)
    }

    /** A refused request marks the room as locked under its id and slug. */
    @Synchronized
    fun noteRefused(origin: String, id: String, slug: String) {
        put(keysOf(origin, id, slug), true)
    }

    private fun put(keys: List<String>, locked: Boolean): Boolean {
        var changed = false
        for (key in keys) {
            // HashMap.put returns the previous value or null, so a key stored for the first time
            // always counts as a change.
            if (verdicts.put(key, locked) != locked) changed = true
        }
        return changed
    }

    /**
     * A cached verdict overrides the locked flag passed in, and the id key is checked before the
     * slug key.
     */
    @Synchronized
    fun lockedNow(origin: String, locked: Boolean, id: String, slug: String): Boolean =
        keysOf(origin, id, slug).firstNotNullOfOrNull { verdicts[it] } ?: locked

    /** True when the descriptor flags the room as generic. */
    fun isGeneric(o: JSONObject?): Boolean = o?.opt("generic") == true

    /** The text a locked room shows, taken from the server's `lock` object, or
     *  "" when the server sent none. Null for an open room. */
    fun lockText(d: JSONObject?): String? {
        if (!isLocked(d)) return null
        // A room flagged only by a top-level locked has no lock object, so it gets "" as its text.
        val lock = d?.optJSONObject("lock") ?: return ""
        return L10n.server(str(lock, "key").ifEmpty { null }, str(lock, "text"))
    }

    /** The photo credit a server published with a background image. Null
     *  unless both the licence and the artist (or the file name) are present. */
    fun creditLine(c: Any?): String? {
        val o = c as? JSONObject ?: return null
        val licence = str(o, "licence")
        val artist = str(o, "artist").ifEmpty { str(o, "commons_file") }
        if (licence.isEmpty() || artist.isEmpty()) return null
        // sourceName is "" when no https source was published. dropEmptySlots then strips any
        // comma left before that empty slot.
        val line = dropEmptySlots(R.string.roompage_photo_credit_format.tr(artist, licence,
            sourceName(o), adaptedWords(str(o, "adapted"))))
        // Share-alike is stated as its own clause after the credit.
        return if (o.opt("share_alike") == true) line + ", " + R.string.roompage_photo_credit_share_alike_label.tr() else line
    }

    private fun dropEmptySlots(line: String) = EMPTY_SLOT.replace(line, "").trimEnd()

    /** The page the photo was taken from, or null unless an https URL was
     *  published. */
    fun creditSource(c: Any?): String? {
        val o = c as? JSONObject ?: return null
        val s = str(o, "source_url")
        return s.takeIf { it.startsWith("https://", ignoreCase = true) && it.length > 8 }
    }

    /**
     * An unparsable URL or one without a host gives "" rather than null.
     */
    private fun sourceName(o: JSONObject) = creditSource(o)?.let { runCatching { Uri.parse(it).host }.getOrNull().orEmpty() }.orEmpty()

    // Known adaptation values get a translated label; anything else is shown verbatim.
    private fun adaptedWords(a: String) = when (a) {
        "resized" -> R.string.roompage_photo_adapted_resized_label.tr()
        "cropped and resized to 128 px" -> R.string.roompage_photo_adapted_cropped_resized_label.tr()
        else -> a
    }

    /**
     * Values that are not strings, numbers included, read as "" instead of being converted.
     */
    private fun str(o: JSONObject, k: String) = (o.opt(k) as? String)?.trim().orEmpty()
}
