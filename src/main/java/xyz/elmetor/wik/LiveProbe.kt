/*
 * Logs a diagnostic line at a fixed interval on the main looper while a call stays live. start
 * resets all shared state and posts the first tick at once. Each tick runs line, which checks the
 * caller's gate and the lifetime cap, compares the UID byte counters with the previous reading,
 * adds network and Doze status, and reposts itself. stop removes pending ticks and clears probeId,
 * so a non-empty probeId is what marks a running probe. Only one probe runs at a time, because
 * every start replaces the previous one.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

/*
 * Diagnostic probe for a live call. While it runs, every few seconds it logs one line with the
 * caller's liveness facts, the app's UID rx/tx byte counters and their deltas, the active network's
 * transport and validation state, and Doze mode, plus the gap since the previous line.
 * It stops when the caller's gate turns false, when [stop] is called, or when the cap is reached.
 */
object LiveProbe {

  private const val TAG = "WikWS"

  /** Sampling interval, and the hard cap on one probe's lifetime. */
  private const val INTERVAL_MS = 5_000L
  private const val CAP_MS = 120_000L

  /**
   * Ticks are posted to the main looper, so line always runs on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var app: Context? = null
  private var probeId = ""
  private var probeStill: () -> Boolean = { false }
  private var probeFacts: (Long) -> String = { "" }
  private var startedAt = 0L
  private var lastAt = 0L
  private var lines = 0
  /**
   * -1 means there is no previous reading yet, so the first line always logs rx_d=-1 and tx_d=-1.
   */
  private var rxLast = -1L
  private var txLast = -1L

  /** [still]: whether the call is still live; the probe stops once it answers false. */
  fun start(ctx: Context, id: String, still: () -> Boolean, facts: (Long) -> String) {
    // Dropping any pending tick first makes a second start replace the running probe rather than
    // run two tick chains side by side.
    handler.removeCallbacks(tick)
    app = ctx.applicationContext
    probeId = id
    probeStill = still
    probeFacts = facts
    startedAt = SystemClock.elapsedRealtime()
    lastAt = 0L
    lines = 0
    rxLast = -1L
    txLast = -1L
    Log.i(TAG, "DIAG: live start call=${id.take(8)} every_ms=$INTERVAL_MS cap_ms=$CAP_MS")
    handler.post(tick)
  }

  fun stop(why: String) {
    handler.removeCallbacks(tick)
    // An empty id means no probe is running, so a repeated stop returns quietly and logs nothing.
    if (probeId.isEmpty()) return
    Log.i(TAG, "DIAG: live stop call=${probeId.take(8)} why=$why lines=$lines")
    probeId = ""
    // Swapping in inert lambdas releases the caller's closures once the probe ends.
    probeStill = { false }
    probeFacts = { "" }
    app = null
  }

  private val tick = Runnable { line() }

  private fun line() {
    val ctx = app ?: return
    val id = probeId
    if (id.isEmpty()) return // stopped between post and run
    try {
      // Checked before counting, so no line is written once the call is over.
      if (!probeStill()) { stop("ring_over"); return }
      val now = SystemClock.elapsedRealtime()
      // With a 5 s interval and a 120 s cap, a probe that is never stopped writes about 24 to 25
      // lines before it stops with why=cap.
      if (now - startedAt > CAP_MS) { stop("cap"); return }
      lines += 1
      // The first line logs gap_ms=-1. Later lines log the real spacing, for example 5012 when the
      // main thread ran the tick late.
      val gapMs = if (lastAt == 0L) -1L else now - lastAt
      lastAt = now

      val uid = android.os.Process.myUid()
      val rx = TrafficStats.getUidRxBytes(uid)
      val tx = TrafficStats.getUidTxBytes(uid)
      // TrafficStats can answer -1 when unsupported: deltas are only computed when both
      // readings are real, and the absolute values are logged either way.
      val rxDelta = if (rx < 0 || rxLast < 0) -1L else rx - rxLast
      val txDelta = if (tx < 0 || txLast < 0) -1L else tx - txLast
      rxLast = rx
      txLast = tx

      Log.i(
        TAG,
        "DIAG: live call=${id.take(8)} n=$lines gap_ms=$gapMs ${probeFacts(now)} " +
          "rx=$rx tx=$tx rx_d=$rxDelta tx_d=$txDelta ${network(ctx)} idle=${idle(ctx)}",
      )
    } catch (e: Exception) {
      Log.w(TAG, "DIAG: live line failed: ${e.javaClass.simpleName} ${e.message}")
    }
    // The tick reposts only while the probe is running. stop, called inside the try, has already
    // cleared probeId, so the chain ends there. A caught exception still reposts.
    if (probeId.isNotEmpty()) handler.postDelayed(tick, INTERVAL_MS)
  }

  /** The active network's transport kind and whether it is validated. */
  private fun network(ctx: Context): String = try {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val net = cm?.activeNetwork
    if (cm == null) {
      "net=unknown"
    } else if (net == null) {
      "net=none"
    } else {
      val caps = cm.getNetworkCapabilities(net)
      if (caps == null) {
        "net=unknown"
      } else {
        // The checks run in order, so a network that has both Wi-Fi and cellular transports is
        // reported as wifi.
        val kind = when {
          caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
          caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
          caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
          else -> "other"
        }
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        "net=$kind validated=$validated"
      }
    }
  } catch (e: Exception) {
    "net=error_${e.javaClass.simpleName}"
  }

  /** Whether the device is in Doze mode; a read-only query. */
  private fun idle(ctx: Context): String = try {
    val pm = ctx.getSystemService(PowerManager::class.java)
    // A missing PowerManager gives "unknown" instead of an exception.
    pm?.isDeviceIdleMode?.toString() ?: "unknown"
  } catch (e: Exception) {
    "error_${e.javaClass.simpleName}"
  }
}
