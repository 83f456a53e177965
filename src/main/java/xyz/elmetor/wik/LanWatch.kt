/*
 * Tracks the Wi-Fi and Ethernet networks reported by a ConnectivityManager callback and turns
 * changes in that set into calls of onChange. Callbacks update the synchronized nets set and
 * re-arm a debounced fire on the main looper. fire compares the joined set with held and calls
 * ask. ask hands onChange a completion that posts finished back to the main thread, and a
 * generation stamp lets stop discard completions from earlier flights.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashSet

/**
 * Signals when the set of Wi-Fi and Ethernet networks changes. Changes are debounced by
 * [DEBOUNCE_MS]; a signal is sent only when the set differs from the last one and is not
 * empty. While a signal is being handled, a further change is held and sent once the
 * handler reports completion.
 */
class LanWatch(ctx: Context, onChange: (() -> Unit) -> Unit) {
    companion object {
        /**
         * Each network event restarts this wait, so a burst of events within 1.5 s leads to a
         * single comparison.
         */
        const val DEBOUNCE_MS = 1500L

        // Wi-Fi or Ethernet networks, whether or not they provide Internet access.
        internal fun request(): NetworkRequest = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
    }

    private val app = ctx.applicationContext
    // Held weakly: once the owner is gone, no more signals are sent.
    private val change = WeakReference(onChange)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written by network callbacks and read by now() on the main thread, so every read takes its
     * lock.
     */
    private val nets: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var callback: ConnectivityManager.NetworkCallback? = null
    // Main-thread-only state.
    private var held = ""  // the network set at the last signal (or at start)
    private var inFlight = false
    private var owed = false  // a change landed mid-flight: send one more signal when it ends
    /**
     * Bumped by reset, so completions from earlier flights no longer match.
     */
    private var generation = 0
    private val fire = Runnable {
        val now = now()
        // Events that return the set to its earlier contents within one debounce window send
        // nothing.
        if (now == held) return@Runnable
        held = now
        // Only signal for a non-empty set; while a signal is in flight, owe one instead.
        if (now.isNotEmpty()) if (inFlight) owed = true else ask()
    }

    /** The current network set as a sorted, comma-joined string. */
    private fun now(): String = synchronized(nets) { nets.sorted().joinToString(",") }

    private fun ask() {
        val cb = change.get()
        // With the owner collected, the flight ends here, since no completion will ever arrive.
        if (cb == null) { inFlight = false; return }
        inFlight = true
        val stamp = generation
        // The completion may be called from any thread; posting it keeps inFlight and owed on the
        // main thread.
        cb {
            main.post { finished(stamp) } // only the stamped generation ends a flight
        }
    }

    private fun finished(stamp: Int) {
        if (stamp != generation) return  // a late completion from before stop(): ignored
        inFlight = false
        // One owed signal covers any number of changes during the flight, and it is skipped if the
        // set is empty by then.
        if (owed) { owed = false; if (now().isNotEmpty()) ask() }
    }

    private fun reset() { generation++; inFlight = false; owed = false }

    private fun schedule() {
        if (!watching) return  // a late callback after stop() must not re-arm the watcher
        main.removeCallbacks(fire)
        main.postDelayed(fire, DEBOUNCE_MS)
    }

    // Read from network callbacks, which may arrive on another thread.
    @Volatile private var watching = false

    fun start() {
        // A second start while registered does nothing.
        if (callback != null) return
        val mgr = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { nets.add(network.toString()); schedule() }
            override fun onLost(network: Network) { nets.remove(network.toString()); schedule() }
        }
        // Clears entries left from an earlier watch; after registration the system reports
        // currently matching networks again through onAvailable.
        nets.clear()
        // Seed with the active Wi-Fi or Ethernet network, so being already connected at start
        // does not count as a change.
        held = try {
            val active = mgr.activeNetwork
            val caps = active?.let { mgr.getNetworkCapabilities(it) }
            if (active != null && caps != null &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            ) active.toString() else ""
        } catch (_: Exception) { "" }
        // Set before registering because onAvailable may arrive before registerNetworkCallback
        // returns.
        watching = true
        try {
            mgr.registerNetworkCallback(request(), cb)
            callback = cb
        } catch (_: Exception) {
            // A refused registration leaves a watch that never fires.
            watching = false
            callback = null
        }
    }

    fun stop() {
        // Clearing watching first stops late callbacks from re-posting fire, and reset then makes
        // any in-flight completion be ignored.
        watching = false
        main.removeCallbacks(fire)
        reset()
        callback?.let {
            callback = null
            (app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { mgr ->
                try { mgr.unregisterNetworkCallback(it) } catch (_: Exception) {}
            }
        }
    }
}
