/*
 * Counts writes to the server that are still moving. When added to an OkHttp client, the
 * interceptor gives each request other than GET or HEAD a sequence id and a timestamp in inFlight.
 * It wraps the body so that each chunk sent refreshes that timestamp, and it removes the entry
 * once proceed returns or throws. count reads the same map and logs stale entries once through
 * warned. All state sits in concurrent collections, since OkHttp threads and count may touch it at
 * the same time.
 */
package xyz.elmetor.wik

import android.os.SystemClock
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * How many writes to the server are still in flight.
 *
 * A write counts while its body keeps moving; one silent for [STUCK_MS] or longer is treated as leaked and not counted.
 */
object WikWrites {

    const val TAG = "WikWrites"

    /** A write nobody has touched for this long is leaked, not in flight. */
    const val STUCK_MS = 15 * 60_000L

    /** Anything but GET and HEAD is a write. */
    fun isWrite(method: String): Boolean = !method.equals("GET", ignoreCase = true) && !method.equals("HEAD", ignoreCase = true)

    /** When a write last moved, keyed by its sequence number. */
    private val inFlight = ConcurrentHashMap<Long, Long>()

    /** Stuck writes already announced, so one leak does not log a line per count. */
    private val warned = ConcurrentHashMap.newKeySet<Long>()
    /**
     * The counter only ever goes up, so every write gets a fresh key even while earlier ones are
     * still in the map.
     */
    private val seq = AtomicLong()

    /** Tracks every write from the moment it is sent until its response (or failure) comes back. */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        if (!isWrite(request.method)) return@Interceptor chain.proceed(request)

        val id = seq.incrementAndGet()
        // The entry exists before proceed, so a write with no body counts until it returns. Such a
        // write never moves, so it goes stale after STUCK_MS.
        inFlight[id] = clock()
        try {
            val body = request.body
            val counted = if (body == null) chain.proceed(request) else {
                val request = request.newBuilder().method(request.method, Watched(body, id)).build()
                chain.proceed(request)
            }
            counted
        } finally {
            // The finally block also covers a thrown IOException, and warned is cleared so the id
            // leaves both sets.
            inFlight.remove(id)
            warned.remove(id)
        }
    }

    /** Wraps a request body so that every chunk written marks the write as moving. */
    private class Watched(private val inner: RequestBody, val id: Long) : RequestBody() {

        override fun contentType(): MediaType? = inner.contentType()
        override fun contentLength(): Long = inner.contentLength()
        /**
         * Passing these flags through keeps OkHttp treating the body exactly as the inner body
         * asks, for example whether it may be written twice.
         */
        override fun isOneShot(): Boolean = inner.isOneShot()
        override fun isDuplex(): Boolean = inner.isDuplex()

        override fun writeTo(sink: BufferedSink) {
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    progress(id)
                }
            }
            // The inner body writes into a buffer over the counting sink, and progress fires each
            // time a chunk is forwarded, not once per byte.
            val buffered = counting.buffer()
            inner.writeTo(buffered)
            // emit pushes the buffered tail down, so the last chunk also calls progress.
            buffered.emit()
        }
    }

    internal fun progress(id: Long) {
        // computeIfPresent turns a chunk that arrives after the finally removal into a no-op
        // instead of adding the id back.
        inFlight.computeIfPresent(id) { _, _ -> clock() }
    }

    /** Writes that moved within the last [STUCK_MS]; older (or future-dated) ones are logged once and left out. */
    fun count(now: Long = clock()): Int {
        var live = 0
        inFlight.forEach { (id, touched) ->
            val silent = now - touched
            // With STUCK_MS at 900000 ms, an entry touched 14 min ago counts, while one at 15 min
            // or with a negative gap does not. A counted entry clears warned, so a later stall is
            // logged again.
            if (silent !in 0 until STUCK_MS) {
                if (warned.add(id)) Log.w(TAG, "write $id silent for ${silent / 60_000} min -- a leak, not counted (counted again if it moves)")
            } else {
                live++
                warned.remove(id)
            }
        }
        return live
    }

    internal fun plantForTest(at: Long): Long = seq.incrementAndGet().also { inFlight[it] = at }
    internal fun resetForTest() { inFlight.clear(); warned.clear(); clock = { SystemClock.elapsedRealtime() } }

    // Replaceable so tests can drive time.
    @Volatile internal var clock: () -> Long = { SystemClock.elapsedRealtime() }
}
