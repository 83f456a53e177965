/*
 * Keeps the signed-in member's pinned rail order in private shared preferences as one JSON text
 * with a timestamp, and decides when to send it and when to take a fetched copy. load turns stored
 * keys into rail items, Model edits that State in memory, and save turns it back into keys under a
 * newer stamp. wireValue and arrived handle sync. A stored list owned by another member is never
 * sent and is replaced by any valid fetched list. An older fetched list raises a flag that
 * takePushBack reads once.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Your sidebar's pinned order, synced between your phones.
 *
 * The order is saved as a Last-Writer-Wins register: the newest change wins wholesale.
 *
 * Pinned rooms are written by their room-group key ([RailGroups.keyOf]), never by room id; groups
 * are written by their group id.
 *
 * A fetched list is adopted only if it is strictly newer than ours (or this phone's list is not the
 * signed-in member's); an older one makes this phone send its own list back. Parsing and
 * rejection: see [parseDoc].
 */
object RailPins {

  private const val TAG = "WikRooms"
  const val WIRE_KEY = "rail_pins"
  private const val PREFS = "wik_rail_pins"
  /**
   * Preference key of the stored blob, always written in wireOf form.
   */
  private const val KEY_DOC = "pins_v1"
  /**
   * Preference key of the wallet address that owns the stored blob, written in the same edit as
   * the blob.
   */
  private const val KEY_OWNER = "owner_v1"

  /**
   * Item cap for fetched blobs; parseDoc allows 512 for this phone's own file.
   */
  private const val MAX_ITEMS = 64
  /** Past this we refuse to sync and keep the list on this phone. */
  const val WIRE_MAX = 2000

  /** Item prefixes: a room, a pinned group, and a stored key no local room carries. */
  private const val ROOM_PREFIX = "r:"
  private const val GROUP_PREFIX = "g:"
  /**
   * Marks a stored key that no local room carries, so items() hides it and save writes it back
   * unchanged.
   */
  private const val vout = "@"

  fun room(id: String): String = ROOM_PREFIX + id
  fun group(id: String): String = GROUP_PREFIX + id

  /** The member's pinned order, top to bottom. */
  data class State(val order: List<String>) {
    /**
     * Held keys are left out, so only entries that resolve to a room or a group are shown.
     */
    fun items(): List<String> = order.filter { !it.startsWith(vout) }
    /**
     * Maps each item to its position; lazy, so it is built only on the first pinned check.
     */
    private val index by lazy { order.withIndex().associate { it.value to it.index } }
    fun roomPinned(roomId: String): Boolean = index.containsKey(room(roomId))
    fun groupPinned(groupId: String): Boolean = index.containsKey(group(groupId))
  }

  val EMPTY = State(emptyList())

  /**
   * t is the stamp and p the keys, top to bottom.
   */
  data class Doc(val t: Long, val p: List<String>)

  /**
   * Stands for a missing or unreadable stored list; wireValue treats stamp 0 with no keys as never
   * saved.
   */
  private val NONE = Doc(0L, emptyList())

  // --- Model: pure edits and the visible reorder ---------------------------------------------

  object Model {
    // A new pin goes to the bottom; an item already present leaves the state unchanged.
    fun pin(s: State, item: String): State =
        if (item in s.order) s else State(s.order + item)

    fun unpin(s: State, item: String) = State(s.order.filter { it != item })

    /** Apply a re-spelling of the visible layout onto s. Only applies when [shown] is a
     *  permutation of the shown items; otherwise [s] is returned unchanged. */
    fun reordered(s: State, shown: List<String>): State {
      val set = shown.toSet()
      if (shown.isEmpty() || set.size != shown.size || !s.order.containsAll(shown)) return s
      // Shown items fill the slots their set held before, and other items keep their places. For
      // example, order [a,b,c,d] with shown [c,a] gives positions [0,2] and the result [c,b,a,d].
      val positions = s.order.mapIndexedNotNull { i, item -> i.takeIf { item in set } }
      val out = s.order.toMutableList()
      positions.forEachIndexed { i, pos -> out[pos] = shown[i] }
      return State(out)
    }
  }

  // --- The blob, and pinnable locally ---------------------------------------------------------

  fun wireOf(d: Doc): String = buildString {
    // Items are written between quotes with no escaping, so this text is also the exact form
    // parseDoc requires.
    append("{\"v\":1,\"t\":")
    append(d.t)
    append(",\"p\":")
    append(d.p.joinToString(",", "[", "]") { "\"$it\"" })
    append('}')
  }

  /** True if [a] wins over [b]; the comparison itself lives in [RailGroups.newerText]. */
  fun newer(a: Doc, b: Doc): Boolean =
      RailGroups.newerText(a.t, a.p.isEmpty(), wireOf(Doc(0L, a.p)),
          b.t, b.p.isEmpty(), wireOf(Doc(0L, b.p)))

  /**
   * Parse a List object, or null:
   *  - v: exactly the number 1;
   *  - t: an integer number, sane by freshness ([RailGroups.stampOk]);
   *  - p: array, at most [MAX_ITEMS] items (512 for this phone's own file), every element a JSON
   *    string holding either a room key or a group key ([RailGroups.KEY_RE] / [RailGroups.GROUP_RE]),
   *    unique by exact text.
   * Then the byte-for-byte canonical check: the blob must be [wireOf] of what it decodes to.
   * @param local true only on this phone's own disk; it raises the size and item caps.
   */
  fun parseDoc(raw: String?, now: Long = System.currentTimeMillis(), local: Boolean = false): Doc? {
    // The same caps also apply to the preferences copy, so a stored blob larger than 64K
    // characters reads as missing.
    val maxChars = if (local) 64 * 1024 else 2048
    val itemCap = if (local) 512 else MAX_ITEMS
    if (raw.isNullOrBlank() || raw.length > maxChars) return null
    return try {
      val o = JSONObject(raw)
      // A JSON 1 parses to an Int, so any other value or type is refused.
      if (o.opt("v") != 1) return null
      val num = o.opt("t")
      // A fractional or string t is refused; only an Int or Long is taken.
      val t = when (num) {
        is Int -> num.toLong()
        is Long -> num
        else -> return null
      }
      if (!RailGroups.stampOk(t, now, local)) return null
      val arr = o.optJSONArray("p") ?: return null
      if (arr.length() > itemCap) return null
      val seen = HashSet<String>()
      val p = ArrayList<String>(arr.length())
      for (i in 0 until arr.length()) {
        // A non-string element, such as a number or a null, refuses the whole blob.
        val key = arr.opt(i) as? String ?: return null
        if (!RailGroups.KEY_RE.matches(key) && !RailGroups.GROUP_RE.matches(key)) return null
        // A duplicate key refuses the whole blob instead of being dropped.
        if (!seen.add(key)) return null
        p.add(key)
      }
      // Canonical or nothing: the bytes must be exactly what a writer here would write.
      val doc = Doc(t, p)
      // A blob with extra fields, another field order, or a space after a colon is refused even
      // when every value is valid.
      if (raw != wireOf(doc)) return null
      doc
    } catch (e: Exception) {
      null
    }
  }

  // --- Storage --------------------------------------------------------------------------------

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** The stored list, or an empty one when it is missing or unreadable. */
  private fun readDoc(ctx: Context): Doc = try {
    // A missing preference arrives as an empty string, which parseDoc treats as blank and turns
    // into NONE.
    parseDoc(prefs(ctx).getString(KEY_DOC, ""), local = true) ?: NONE
  } catch (e: Exception) {
    NONE
  }

  /**
   * Whether the stored list belongs to the signed-in member. A stored list with no owner is
   * claimed by the first member signed in.
   */
  private fun mine(ctx: Context): Boolean {
    val id = WikPrefs.getWalletAddress(ctx)
    // With nobody signed in, no stored list counts as mine, so nothing is sent and any valid
    // fetched list is adopted.
    if (id.isBlank()) return false
    val p = prefs(ctx)
    var owner = p.getString(KEY_OWNER, null)
    // A list is claimed only if one is stored; with none stored, the owner stays unset and the
    // check fails.
    if (owner.isNullOrBlank() && p.contains(KEY_DOC)) {
      p.edit().putString(KEY_OWNER, id).apply()
      owner = id
    }
    return owner == id
  }

  /** Adds the owner (or its removal, when nobody is signed in) to the same edit as the doc. */
  private fun ownerEdit(ctx: Context, e: SharedPreferences.Editor): SharedPreferences.Editor {
    val id = WikPrefs.getWalletAddress(ctx)
    return if (id.isBlank()) e.remove(KEY_OWNER) else e.putString(KEY_OWNER, id)
  }

  // --- Local actions, resolved against the device's room list --------------------------------

  /** A room can be pinned iff RoomOrder lets it be grouped AND it carries a key. */
  fun pinnable(stored: List<RoomEntry>, e: RoomEntry): Boolean =
      RoomOrder.groupable(stored, e) && RailGroups.keyOf(e) != null

  /**
   * Resolve the stored order to the rail's entries, top to bottom. A key no local room carries is
   * held with a marker ([vout]) that [save] writes back untouched.
   */
  fun load(context: Context, stored: List<RoomEntry>): State {
    val doc = readDoc(context)
    val byKey = HashMap<String, String>()  // room key → a current room id
    for (e in stored) {
      if (!pinnable(stored, e)) continue
      val k = RailGroups.keyOf(e) ?: continue
      // When several rooms share a key, the first pinnable one in stored order is the one the key
      // resolves to.
      byKey.putIfAbsent(k, e.id)
    }
    return State(doc.p.map { k ->
      when {
        // Group keys are checked first, so a key that matches GROUP_RE is never looked up as a
        // room.
        RailGroups.GROUP_RE.matches(k) -> group(k)
        else -> byKey[k]?.let { room(it) } ?: (vout + k)
      }
    })
  }

  /**
   * Re-spell the persistent order from the live layout: rooms resolve to their keys (a room with no
   * key is dropped), groups are kept only if live, held keys are written back untouched.
   * Returns true if the stored list changed.
   */
  fun save(context: Context, s: State, liveGroups: Set<String>): Boolean {
    val stored = RoomRegistry.load(context)
    if (stored.isEmpty()) return false  // no rooms to resolve against yet
    val roomToKey = HashMap<String, String>()
    // Every stored room with a key is mapped, not only pinnable ones.
    for (e in stored) RailGroups.keyOf(e)?.let { roomToKey[e.id] = it }
    val out = ArrayList<String>(s.order.size)
    val seen = HashSet<String>()
    // The seen set keeps one entry when two rooms resolve to the same key.
    fun add(item: String?) { if (item != null && seen.add(item)) out.add(item) }
    for (item in s.order) when {
      item.startsWith(ROOM_PREFIX) -> add(roomToKey[item.substring(ROOM_PREFIX.length)])
      item.startsWith(GROUP_PREFIX) -> add(item.substring(GROUP_PREFIX.length).takeIf { it in liveGroups })
      // Items with any other prefix are dropped.
      item.startsWith(vout) -> add(item.substring(vout.length))
    }
    val doc = readDoc(context)
    // An unchanged list is not rewritten, so its stamp does not move and no new version is
    // created.
    if (out == doc.p) return false
    // Always strictly newer than what is stored.
    val t = maxOf(System.currentTimeMillis(), doc.t + 1)
    // If the clock reads 900 while the stored stamp is 1000, the new stamp is 1001.
    val e = prefs(context).edit().putString(KEY_DOC, wireOf(Doc(t, out)))
    ownerEdit(context, e).apply()
    Log.i(TAG, "rail pins saved n=${out.size} t=$t")
    return true
  }

  /** The wire value to send now (null = skip the field). */
  fun wireValue(context: Context): String? {
    if (!mine(context)) return null
    val doc = readDoc(context)
    // A list emptied by save still has a stamp, so it is sent, which lets the emptying reach other
    // phones.
    if (doc.t == 0L && doc.p.isEmpty()) return null  // never saved
    val w = wireOf(doc)
    // This cap is below parseDoc's 2048-character fetched limit, so a list that is sent can also
    // be parsed on arrival.
    if (w.length > WIRE_MAX) {
      Log.w(TAG, "rail pins too big to sync chars=${w.length} (kept on this phone)")
      return null
    }
    return w
  }

  /** Adopt a fetched list. Returns true if the fetched DOC won locally. */
  fun arrived(context: Context, value: String?): Boolean {
    if (value.isNullOrEmpty()) return false
    // Parsed with the fetched caps, not the local ones.
    val fetched = parseDoc(value)  // account blob ⇒ the narrow cap
    if (fetched == null) {
      Log.w(TAG, "rail pins arrival refused: not a valid list (chars=${value.length})")
      return false
    }
    val cur = readDoc(context)
    val ours = mine(context)
    // a list of ours that can no longer be sent is kept rather than overwritten
    val tooBig = ours && wireOf(cur).length > WIRE_MAX
    if (tooBig) {
      Log.w(TAG, "rail pins arrival refused: this phone's list is too big to sync, kept")
      return false
    }
    // When neither list is newer, nothing is adopted and nothing is pushed back.
    if (ours && !newer(fetched, cur)) {
      // Older ⇒ this phone's list is pushed back.
      if (newer(cur, fetched)) {
        pushBack = true
        Log.i(TAG, "rail pins arrival older (t=${fetched.t} < ${cur.t}) -- this phone's list is sent back")
      }
      return false
    }
    // The stored text equals the fetched value, because parseDoc accepts only the wireOf form; the
    // owner is set to whoever is signed in.
    val e = prefs(context).edit().putString(KEY_DOC, wireOf(fetched))
    ownerEdit(context, e).apply()
    Log.i(TAG, "rail pins adopted n=${fetched.p.size} t=${fetched.t}")
    return true
  }

  /**
   * Set by arrived when this phone's list wins, cleared by takePushBack.
   */
  @Volatile private var pushBack = false
  /** Read-and-clear: true exactly once per request. */
  fun takePushBack(): Boolean = pushBack.also { pushBack = false }
}
