/*
 * Builds small diagnostic reports about call attempts, strips IP literals from their text, keeps
 * them in an app-private queue and uploads them in bounded batches to the server each report
 * names. note() builds and validates a report on the caller's thread, then hands it to a single
 * worker thread, which loads the persisted queue once, appends, trims and saves. flush() and
 * dropFor() run on that same worker, so edits to the in-memory queue never interleave. Trace
 * gathers one call's transitions, candidate counts and timings into the detail map a note carries.
 * scrub, candidateType, serverKind and network reduce raw text and device state to coarse labels.
 */
package xyz.elmetor.wik

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** A call's own diary -- kept on this device and posted, when signed in, to
 *  the server the reports name.
 *
 *  What it IS: a small structured diary for ONE call attempt -- which protocol
 *  steps happened at which tick, which candidate types were seen and paired,
 *  and how long each phase took. Candidate data is reduced to candidate TYPES
 *  and server SHAPES only, never addresses or credentials. IP literals are
 *  stripped even from free-text error strings before they are logged or stored.
 *
 *  What it is NOT: call-control state. Nothing here affects the call. Disk and
 *  network work runs on one worker thread, and failures there are swallowed
 *  with one log line.
 *
 *  Storage: reports are QUEUED locally (small, bounded, app-private) and sent to
 *  the server they name on flush. Copies that cannot be sent now stay on the
 *  device for a later flush. */
object CallLog {

  /** Grep handle for every line this file writes. */
  const val TAG = "WikCallLog"

  /**
   * Preferences file and keys: K_QUEUE holds the whole queue as one JSON array string, and
   * K_ORIGIN is the per-report field that routes a report to its server and that wire() strips
   * before upload.
   */
  private const val PREFS = "wik_calllog"
  private const val K_QUEUE = "queue"
  private const val K_ORIGIN = "origin"

  // Bounds on every dimension: queue length, text lengths, detail size, batch size.
  private const val MAX_QUEUE = 20
  /**
   * Per-call cap used by Trace.candidateError: only the first MAX_INT candidate errors of a call
   * return true.
   */
  private const val MAX_INT = 5
  private const val MAX_WHY = 200
  private const val MAX_FIELD_CHARS = 300
  private const val MAX_DETAIL_CHARS = 4000
  private const val MAX_BATCH = 20
  /**
   * Byte budget for one request: send() counts 16 bytes for the envelope plus each report's UTF-8
   * length plus one for its separator.
   */
  private const val MAX_BATCH_BYTES = 14000

  /** The kinds a note may carry. A note with any other kind is a caller bug. */
  private val KINDS = setOf("call_summary", "ice_failed", "ice_timeout_hangup",
    "media_error", "media_failed", "permission_refused", "service_gone",
    "turn_fetch_failed", "exception", "candidate_error", "transmit_summary")

  /** Candidate TYPES the report may name. Anything else becomes "other" --
   *  addresses never reach this file, let alone the wire. */
  private val CANDIDATE_TYPES = setOf("host", "srflx", "prflx", "relay")

  /**
   * Captures the lowercase word after " typ " on a candidate line, so "... typ srflx raddr ..."
   * yields "srflx"; only the first match is used.
   */
  private val TYP_RE = Regex(" typ ([a-z]+)")
  // Server addresses are graded by PRESENCE ONLY: an IP literal or a name.
  // Either way the address itself never leaves the client. IPv6 runs are
  // matched loosely and confirmed by counting colons.
  private val IPV4_RE = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?\\b")
  /**
   * Loose match: it needs at least two colon-terminated groups, and scrub() then also requires a
   * digit before replacing. A run with a single colon never matches.
   */
  private val IPV6_RE = Regex("(?i)\\[?(?:[0-9a-f]{0,4}:){2,7}[0-9a-f]{0,4}(?:%[0-9a-z]+)?\\]?(?::\\d{1,5})?")
  /**
   * Runs of CR, LF and tab collapse to one space, so a scrubbed string always fits on one log
   * line.
   */
  private val BREAKS_RE = Regex("[\\r\\n\\t]+")
  // Port numbers left next to an already scrubbed address.
  private val IP_PORT_RE = Regex("<ip>\\s+\\d{1,5}\\b")
  /**
   * Turns "(port 3478)" into "(port)", while IP_PORT_RE folds "<ip> 3478" back into "<ip>".
   */
  private val PAREN_PORT_RE = Regex("\\(port \\d{1,5}\\)")

  /**
   * Volatile because it is written by setDeviceLabel and read in note() on whatever threads call
   * them.
   */
  @Volatile private var deviceLabel: String = ""

  /** The device's free-text label -- never written to the log. It rides every
   *  report's detail except transmit summaries, so identical aliases can be
   *  told apart; it is free text the user chose, hence capped and scrubbed. */
  fun setDeviceLabel(label: String) { deviceLabel = label.take(64) }

  // Disk + network off the calling (main) thread. One worker serialises all of
  // it, so two flushes can never post the same queue copy.
  private val worker = Executors.newSingleThreadExecutor { r ->
    Thread(r, TAG).apply { isDaemon = true }   // a stuck upload must not pin process death
  }

  /** In-memory mirror of the persisted queue. Touched only on the worker. */
  private val queue = ArrayList<JSONObject>()
  /**
   * The disk copy is read at most once per process. Every worker task calls load() first, so the
   * mirror already holds the persisted reports before any edit or save.
   */
  private var loaded = false

  /** Drop the queued reports for `origin` (and those with no origin) when the
   *  account changes; a blank `origin` drops everything. */
  fun dropFor(ctx: Context, origin: String) {
    // The worker task keeps the application context rather than the caller's.
    val app = ctx.applicationContext
    worker.execute {
      try {
        load(app)
        val before = queue.size
        queue.removeAll { r ->
          val o = r.optString(K_ORIGIN, "")
          // A report is dropped if it has no origin, if the given origin is blank, or if
          // WikCall.sameServer matches the two.
          o.isBlank() || origin.isBlank() || WikCall.sameServer(o, origin)
        }
        // Saves only when something was removed, but the log line is written even when zero
        // reports were dropped.
        if (queue.size != before) save(app)
        Log.i(TAG, "account changed: dropped ${before - queue.size} queued report(s)")
      } catch (e: Exception) {
        Log.w(TAG, "drop failed: ${e.javaClass.simpleName}")
      }
    }
  }

  /**
   * Validation and report building happen on the calling thread, so an unknown kind throws from
   * require() to the caller and never reaches the worker. Only the append and the save are
   * deferred.
   */
  fun note(ctx: Context, origin: String, callId: String, kind: String,
    why: String, detail: Map<String, Any?> = emptyMap(), ref: String = "",
    video: Boolean? = null) {
    require(kind in KINDS) { "CallLog.note: unknown kind $kind" }
    // Scrubbing happens before truncation, so the 200-character cut is applied to text that is
    // already free of addresses.
    val whySafe = scrub(why).take(MAX_WHY)
    val detailJson = JSONObject()
    for ((k, v) in detail) detailJson.put(k, value(v))
    val label = deviceLabel
    // The label is added only when the caller has not set device_label itself, and never to
    // transmit summaries.
    if (label.isNotBlank() && !detailJson.has("device_label") && kind != "transmit_summary")
      detailJson.put("device_label", scrub(label))
    val detailText = detailJson.toString()
    // An oversize detail is replaced, not trimmed: a 5200-character detail becomes
    // {"truncated":true,"chars":5200}, and all of its fields are lost.
    val finalDetail = if (detailText.length > MAX_DETAIL_CHARS)
      JSONObject().put("truncated", true).put("chars", detailText.length) else detailJson
    // call_id and ref are capped at 64 characters. origin is stored whole because send() routes by
    // it, and wire() removes it before upload.
    val report = JSONObject()
      .put("call_id", callId.take(64)).put("ref", ref.take(64))
      .put("at", System.currentTimeMillis())
      .put("kind", kind).put("why", whySafe).put("detail", finalDetail)
      .put("origin", origin)
    // A null `video` leaves the key out of the report.
    if (video != null) report.put("video", video)

    // Logs only the first 8 characters of the call id and the already scrubbed reason.
    Log.i(TAG, "note kind=$kind call=${callId.take(8)} why=$whySafe")
    val app = ctx.applicationContext
    worker.execute {
      try {
        load(app)
        queue += report
        // With 20 reports held, a 21st drops index 0, so the newest MAX_QUEUE reports survive.
        while (queue.size > MAX_QUEUE) {
          queue.removeAt(0)
          Log.w(TAG, "queue full -- the oldest report dropped")
        }
        save(app)
      } catch (t: Exception) {
        Log.w(TAG, "note kind=$kind not kept: ${t.javaClass.simpleName} ${t.message}")
      }
    }
  }

  /** Send everything queued for `origin` on the worker. Failures are logged;
   *  unsent reports stay on this device for a later flush. */
  fun flush(ctx: Context, origin: String, why: String) {
    val app = ctx.applicationContext
    worker.execute {
      try {
        send(app, origin, why)
      } catch (t: Exception) {
        Log.w(TAG, "flush why=$why kept: ${t.javaClass.simpleName} ${scrub(t.message ?: "")}")
      }
    }
  }

  /** Workers only. The refusal log lines are the audit trail: a copy never
   *  vanishes silently. */
  private fun send(app: Context, origin: String, why: String) {
    load(app)
    // A snapshot, so filtering and batching walk a stable list while removeAll edits the live
    // queue.
    val held = queue.toList()
    if (held.isEmpty()) return
    if (origin.isBlank()) {
      Log.i(TAG, "flush why=$why kept ${held.size}: no server")
      return
    }
    // A report goes only to the server it names; one without an origin goes to
    // whichever server flushes.
    val mine = held.filter { val o = it.optString("origin", ""); o.isBlank() || WikCall.sameServer(o, origin) }
    if (mine.isEmpty()) return

    // With both calls and transmit off here nothing is sent; the reports wait.
    if (!WikCall.enabled() && !WikTransmit.enabled()) {
      // Nothing is sent or dropped here; the reports simply wait for a later flush.
      Log.i(TAG, "flush why=$why kept ${mine.size}: calls are off here"); return
    }
    // Not signed in at this server: keep everything for a later flush.
    if (WikPrefs.tokenFor(app, origin).isBlank()) {
      // Only the host from RoomRegistry.hostOf is logged, not the full origin.
      Log.i(TAG, "flush why=$why kept ${mine.size}: not signed in at ${RoomRegistry.hostOf(origin)}")
      return
    }

    var sent = 0
    // Batch by BYTES as well as count: each batch respects MAX_BATCH and
    // MAX_BATCH_BYTES; overflow simply goes into the next request.
    var i = 0
    // Each outer pass builds one batch, posts it, and then removes that batch from the queue and
    // saves. A labelled continue or break leaves the pass early.
    batches@ while (i < mine.size) {
      val batch = JSONArray()
      val items = ArrayList<JSONObject>()
      // Starts at the 16-byte envelope allowance. Example: reports of 9000 and 6000 bytes give
      // 16+9001=9017, then 9017+6001=15018, which is over 14000, so the second report goes into
      // the next batch.
      var bytes = 16
      while (i < mine.size && items.size < MAX_BATCH) {
        val wire = wire(mine[i])
        val size = wire.toString().toByteArray(Charsets.UTF_8).size + 1
        // The first report of a batch is always admitted, so a single report larger than the
        // budget still goes out on its own.
        if (items.isNotEmpty() && bytes + size > MAX_BATCH_BYTES) break
        batch.put(wire); items.add(mine[i]); bytes += size; i++
      }
      // stored is the server's count, and it is reached only when post() returned without
      // throwing.
      val stored = try {
        post(app, origin, batch)
      } catch (e: ApiError) {
        // Only a PERMANENT refusal (400/413: the body is bad in a way every
        // retry repeats) drops the batch, with a log line. Anything else keeps
        // the batch queued for a later try.
        if (e.code == 400 || e.code == 413) {
          Log.w(TAG, "flush why=$why refused ${e.code} ${e.error} -- dropped ${items.size} (permanent)")
          // A permanent refusal removes the batch from the queue and moves on to the next batch.
          queue.removeAll(items); save(app)
          continue@batches
        } else {
          Log.w(TAG, "flush why=$why kept ${mine.size - sent}: refused ${e.code} ${e.error}")
          // Any other refusal stops the whole flush, and this batch and all later ones stay
          // queued.
          break@batches
        }
      } catch (e: Exception) {
        Log.w(TAG, "flush why=$why kept ${mine.size - sent}: unreachable ${e.javaClass.simpleName}")
        break@batches
      }
      if (stored != items.size)
        // A mismatch is only logged. The batch is still removed, because the request itself
        // succeeded.
        Log.w(TAG, "flush sent=${items.size} but the server stored $stored")
      queue.removeAll(items)
      save(app)
      sent += items.size
    }
    Log.i(TAG, "flush why=$why sent=$sent held=${queue.size} server=${RoomRegistry.hostOf(origin)}")
  }

  /** Send a batch; return the count the server stored. Throws on refusal or a bad reply. */
  private fun post(app: Context, origin: String, reports: JSONArray): Int {
    // The reports go under a "reports" key in a POST to /calls/report, sent through WikApi.call.
    val resp = WikApi.call(app, origin, "POST", "/calls/report", JSONObject().put("reports", reports))
    val n = resp.opt("stored")
    // A reply without ok=true or without a numeric stored count becomes ApiError(200,
    // "bad_shape"). That code is neither 400 nor 413, so send() keeps the batch and stops.
    if (!resp.optBoolean("ok", false) || n !is Number) throw ApiError(200, "bad_shape")
    return n.toInt()
  }

  /** What the server is given: the queue copy without its local-only origin field. */
  private fun wire(o: JSONObject): JSONObject {
    // Copies by a string round-trip, so removing the origin leaves the queued object untouched.
    val c = JSONObject(o.toString())
    c.remove(K_ORIGIN)
    return c
  }

  private fun load(app: Context) {
    if (loaded) return
    // Set before parsing, so an unreadable copy is not parsed again by later tasks; the queue then
    // starts empty.
    loaded = true
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val text = prefs.getString(K_QUEUE, "") ?: ""
    if (text.isBlank()) return
    try {
      val arr = JSONArray(text)
      // Entries that are not JSON objects are skipped silently.
      for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { queue += it }
      // Applies the same oldest-first trim as note(), in case the stored copy holds more than
      // MAX_QUEUE.
      while (queue.size > MAX_QUEUE) queue.removeAt(0)
      Log.i(TAG, "queue loaded held=${queue.size}")
    } catch (e: Exception) {
      // A corrupt queue copy is dropped, not surfaced: the file is ours, and the
      // only consequence is a few fewer failure reports.
      Log.w(TAG, "queue copy unreadable -- dropped: ${e.javaClass.simpleName}")
    }
  }

  /**
   * Rewrites the whole queue on every change, using apply(), which writes to disk asynchronously.
   */
  private fun save(app: Context) {
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(K_QUEUE, JSONArray(queue).toString()).apply()
  }

  // --- detail values ---------------------------------------------------------

  /** Coerce ANY detail value to a JSON value. Every string is scrubbed AND
   *  bounded, maps and iterables are converted element by element, and anything
   *  unknown is rendered as its own (scrubbed, bounded) toString. */
  private fun value(v: Any?): Any {
    // Recursive, so nested maps and lists are scrubbed and bounded at every depth, and map keys
    // are turned into strings with toString.
    return when (v) {
      null -> JSONObject.NULL
      is String -> scrub(v).take(MAX_FIELD_CHARS)
      is Number -> v
      is Boolean -> v
      is JSONObject -> v
      is JSONArray -> v
      is Map<*, *> -> JSONObject().also {
        for ((k, x) in v) it.put(k.toString(), value(x))
      }
      is Iterable<*> -> JSONArray().also {
        for (x in v) it.put(value(x))
      }
      else -> scrub(v.toString()).take(MAX_FIELD_CHARS)
    }
  }

  /** Remove IP literals and the ports beside them, and collapse control bytes,
   *  keeping free text one-line and unable to smuggle an address into either
   *  log output or the upload body. Server names are retained. */
  fun scrub(s: String): String {
    // IPv4 runs first, so a dotted address and its optional port are replaced as one piece before
    // the looser IPv6 pattern runs.
    val noIPv4 = IPV4_RE.replace(s, "<ip>")
    val noIPv6 = IPV6_RE.replace(noIPv4) { m ->
      val v = m.value
      // Needs two or more colons and at least one digit; otherwise the matched text is put back
      // unchanged.
      if (v.count { it == ':' } >= 2 && v.any { it.isDigit() }) "<ip>" else v
    }
    // IP_PORT_RE runs first, on the output of the IPv6 pass, and PAREN_PORT_RE then runs on that
    // result.
    val noPorts = PAREN_PORT_RE.replace(IP_PORT_RE.replace(noIPv6, "<ip>"), "(port)")
    return BREAKS_RE.replace(noPorts, " ")
  }

  // --- SDP reduction ----------------------------------------------------------

  /** The candidate TYPE named on an `a=candidate:` line, or "other". The SDP
   *  itself is never retained or returned. */
  fun candidateType(sdp: String): String {
    // A line without " typ " returns "other", and so does an unlisted type word.
    val m = TYP_RE.find(sdp) ?: return "other"
    val t = m.groupValues[1]
    return if (t in CANDIDATE_TYPES) t else "other"
  }

  /** presence-only reduction of ONE configured server:
  *  `proto/ip|name|none/transport` -- e.g. `turn/ip/tcp`, `stun/name`. The URL
  *  is read here and ONLY its shape leaves. */
  fun serverKind(url: String?): String {
    // Example: "turn:example.org:3478?transport=tcp" gives proto "turn", host "example.org", kind
    // "name", and the result "turn/name/tcp".
    if (url == null) return ""
    val proto = url.substringBefore(':', "").take(8)
    // Takes the text after the scheme, drops any query, and removes a leading "//".
    var host = url.substringAfter(':', "").substringBefore('?').removePrefix("//")
    // Bracketed IPv6 hosts keep their brackets so they can be graded as ip; other hosts lose their
    // ":port".
    if (!host.startsWith("[")) host = host.substringBefore(':')
    val hostKind = when {
      host.startsWith("[") || IPV4_RE.matches(host) -> "ip"
      host.isBlank() -> "none"
      else -> "name"
    }
    // Transport is whatever follows "transport=", capped at 8 characters, and it is left out when
    // absent.
    val transport = url.substringAfter("transport=", "").take(8)
    return "$proto/$hostKind" + if (transport.isNotEmpty()) "/$transport" else ""
  }

  // --- device reduction -------------------------------------------------------

  /** Active transport name -- the ONLY network fact recorded: no SSID, carrier,
   *  cell id, interface name or vendor detail. */
  fun network(ctx: Context): String {
    // A missing or unexpected service object gives "unknown", while no active network at all gives
    // "none".
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
    return try {
      val net = cm.activeNetwork ?: return "none"
      val caps = cm.getNetworkCapabilities(net) ?: return "unknown"
      when {
        // Order decides the result: a network that reports both VPN and Wi-Fi transports is
        // recorded as vpn.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
      }
    } catch (e: Exception) {
      // Any failure while reading the capabilities is logged by exception class only, and the
      // result is "unknown".
      Log.w(TAG, "network type unknown: ${e.javaClass.simpleName}")
      "unknown"
    }
  }

  // --- per-call instrument -----------------------------------------------------

  /** The instrument ONE call carries: a fixed small set of facts, reduced by
   *  the methods below as the call progresses. Monotonic-clock offsets throughout. */
  class Trace(private val role: String) {
    /**
     * Baseline for now() offsets and for ring_ms.
     */
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * ICE and peer-connection state lines, each entry written as "state@ms-since-start" and capped
     * at 24 entries.
     */
    private val iceLine = ArrayList<String>()
    private val pcLine = ArrayList<String>()
    private var turnWord = "none"
    private var turnServers = 0
    /**
     * Counts per candidate type, for example {"host":2,"relay":1}; each key is a type name or
     * "other".
     */
    private val local = HashMap<String, Int>()
    private val remote = HashMap<String, Int>()
    /**
     * The pair is overwritten on every pair() call, so the last pair reported wins.
     */
    private var pairTypes = ""
    var candidateErrors = 0
      private set
    var stateReached = ""
      private set
    /** Monotonic stamps of the key transitions (0 = never reached). The
     *  durations themselves are computed at summary time. */
    var connectingAt = 0L
      private set
    var activeAt = 0L
      private set
    /** Monotonic stamp of the first summary; later summaries reuse it. */
    private var endedAt = 0L

    /**
     * Milliseconds since this Trace was created, on the monotonic clock.
     */
    private fun now(): Long = SystemClock.elapsedRealtime() - startedAt

    fun reached(state: String) {
      stateReached = state
      // Stamps only the first entry into CONNECTING or ACTIVE, while stateReached always keeps the
      // latest state.
      if (state == "CONNECTING" && connectingAt == 0L) connectingAt = SystemClock.elapsedRealtime()
      if (state == "ACTIVE" && activeAt == 0L) activeAt = SystemClock.elapsedRealtime()
    }
    /** milliseconds since the call entered CONNECTING; 0 before that. */
    fun sinceConnecting(): Long =
      if (connectingAt > 0L) SystemClock.elapsedRealtime() - connectingAt else 0L
    /**
     * Entries past 24 are discarded without notice.
     */
    fun ice(state: String) { if (iceLine.size < 24) iceLine += "$state@${now()}" }
    fun peer(state: String) { if (pcLine.size < 24) pcLine += "$state@${now()}" }
    fun turn(word: String, servers: Int) { turnWord = word; turnServers = servers }
    fun candidate(isLocal: Boolean, sdp: String) {
      val t = candidateType(sdp)
      val bucket = if (isLocal) local else remote
      bucket[t] = (bucket[t] ?: 0) + 1
    }
    fun pair(localType: String, remoteType: String) { pairTypes = "$localType/$remoteType" }
    /** Count one candidate-shaped Error; true if THIS call should also note it. */
    fun candidateError(): Boolean { candidateErrors += 1; return candidateErrors <= MAX_INT }

    /**
     * The first call fixes endedAt, so repeated summaries report the same durations.
     */
    fun summary(ctx: Context?, iceOut: Int, iceIn: Int, camera: Boolean): Map<String, Any> {
      if (endedAt == 0L) endedAt = SystemClock.elapsedRealtime()
      // Example: start 0, CONNECTING at 3000, ACTIVE at 4500, end at 64500 give ring 3000,
      // connecting 1500, active 60000. Without CONNECTING, ring_ms runs to the end.
      val ringEnd = if (connectingAt > 0L) connectingAt else endedAt
      val connectingEnd = if (activeAt > 0L) activeAt else endedAt
      // Lists and maps are copied, so later events do not change a summary that has already been
      // returned.
      return linkedMapOf(
        "role" to role,
        "state_reached" to stateReached,
        "ice" to ArrayList(iceLine),
        "pc" to ArrayList(pcLine),
        "turn" to turnWord,
        "turn_servers" to turnServers,
        "local" to HashMap(local),
        "remote" to HashMap(remote),
        "pair" to pairTypes,
        "candidate_errors" to candidateErrors,
        "ice_out" to iceOut,
        "ice_in" to iceIn,
        "camera" to camera,
        "ring_ms" to (ringEnd - startedAt),
        "connecting_ms" to (if (connectingAt > 0L) connectingEnd - connectingAt else 0L),
        "active_ms" to (if (activeAt > 0L) endedAt - activeAt else 0L),
        "build" to 183,
        "build_name" to "1.1.0",
        "sdk" to Build.VERSION.SDK_INT,
        "net" to (if (ctx != null) network(ctx) else "unknown")
      )
    }
  }

}
