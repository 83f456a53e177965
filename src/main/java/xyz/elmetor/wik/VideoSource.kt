/*
 * Serves one video's bytes to the platform media player from a local data file and a chunk map,
 * pulling missing 256 KiB chunks over HTTP Range requests as they are needed. The map file holds
 * an 8-byte big-endian size header and then one byte per chunk, where nonzero means that chunk is
 * on disk. readAt, getSize, prepareStore and warm open the store through ensureOpen. Reads and the
 * background fill call fetch, which passes the response to take, which then calls mark. All of
 * this runs under one per-key gate. The background fill yields whenever a decoder read is waiting.
 * A 401, 403 or 404 refusal closes and evicts the store for good, and close releases the
 * MediaCache open count taken on the first open.
 */
package xyz.elmetor.wik

import android.content.Context
import android.media.MediaDataSource
import android.util.Log
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The bytes of one video, faulted in chunk by chunk (256 KiB each) onto this phone, so the whole file
 * never has to arrive before play starts.
 *
 * It serves from what is on disk when there is something there, and streams the difference from the
 * host the first time.
 */
class VideoSource(
    private val ctx: Context,
    val key: String,
    /** the byte length if known; zero or less asks the host with a ranged request */
    private val nominalSize: Long,
    private val urlOf: () -> String,
    private val http: OkHttpClient,
) : MediaDataSource() {

    /**
     * Every open, read, fetch and close of this source's files is done while holding this object.
     */
    private val gate = VideoSources.lockFor(key)
    /**
     * The data file, sized to the video's byte length; bytes of unmarked chunks are not
     * meaningful.
     */
    private var data: RandomAccessFile? = null
    /**
     * The map file; its byte at 8 + c is chunk c's mark.
     */
    private var mapRaf: RandomAccessFile? = null
    /**
     * The in-memory copy of the map bytes after the header. It is volatile so havePercent and
     * isComplete can read it without the gate. It is replaced whole on open and on refusal.
     */
    @Volatile private var marks = ByteArray(0)
    /**
     * The byte length once opened; reads and writes never go past it.
     */
    private var total: Long = 0
    private var opened = false

    /**
     * Set by cancel and never cleared. Loops check it between steps to abandon work.
     */
    @Volatile private var closed = false
    /**
     * Set only by take on a 401, 403 or 404, and never cleared, so this source makes no further
     * request.
     */
    @Volatile private var refused = false
    /**
     * Counters for the caller: sizeBytes is the opened size, diskBytes the bytes handed to the
     * decoder, netBytes the body bytes written, netRequests the responses received.
     */
    @Volatile var sizeBytes: Long = 0; private set
    @Volatile var diskBytes: Long = 0; private set
    @Volatile var netBytes: Long = 0; private set
    @Volatile var netRequests: Int = 0; private set
    /**
     * The call blocked in execute, so cancel on another thread can abort it.
     */
    @Volatile private var call: Call? = null
    /**
     * shut makes close run only once; counted records that MediaCache.opened was called and still
     * needs MediaCache.closed.
     */
    private var shut = false
    private var counted = false

    // ---- the decoder's reads -------------------------------------------------------------------

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // -1 tells the decoder there is no more data.
        if (closed || refused) return -1
        if (size <= 0) return 0
        // Raised before waiting on the gate, so the fill thread sees a reader is queued and backs
        // off. The finally block lowers it even when the read throws.
        readersWaiting.incrementAndGet()
        try {
            synchronized(gate) { return readLocked(position, buffer, offset, size) }
        } finally {
            readersWaiting.decrementAndGet()
        }
    }

    /**
     * Must run under the gate. Example: position 300000, size 500000, total 1000000 gives want
     * 500000 and chunks 1 through 3.
     */
    private fun readLocked(position: Long, buf: ByteArray, off: Int, size: Int): Int {
        if (!ensureOpen()) return -1
        refreshMarks()
        if (position < 0 || position >= total) return -1    // the decoder asking past the end is its signal to stop
        // Clamps the read to the end: position 900000, size 200000, total 1000000 gives want
        // 100000.
        val want = minOf(size.toLong(), total - position).toInt()
        if (want <= 0) return -1

        // Make sure every chunk under the ask is on disk before a byte of it is handed over. An unmarked
        // chunk would be read as zeros and decoded like data. This decides by the map just re-read from
        // disk, not by what was remembered.
        val c0 = (position / 262_144L).toInt()
        val c1 = ((position + want - 1) / 262_144L).toInt()
        for (c in c0..c1) {
            if (closed || refused) return -1
            if (c >= marks.size) return -1           // the map shrank under us
            if (marks[c].toInt() == 0) {
                // Fetch the whole run of missing chunks under the ask in one request...
                var e = c
                // Extends the run while the next chunk under the ask is also unmarked. With marks
                // 1,0,0,1 over chunks 0..3, this fetches chunks 1..2.
                while (e + 1 <= c1 && marks[e + 1].toInt() == 0) e++
                fetch(c, e)
                // The result of fetch is not used here; only the re-checked mark decides.
                if (!closed && !refused && marks[c].toInt() == 0) fetch(c, c)   // ...and if the run did not reach, try the first chunk once more
                // A refusal has emptied marks, so it is checked before the mark is read.
                if (refused || marks[c].toInt() == 0) {
                    Log.w(TAG, "key=$key chunk $c is still not on disk -- refusing to hand the decoder a hole")
                    return -1
                }
            }
        }
        // Null after a refusal has dropped the store.
        val raf = data ?: return -1
        return try {
            raf.seek(position)
            raf.readFully(buf, off, want)
            // Counts every byte handed over, including those fetched just now.
            diskBytes += want
            want
        } catch (e: Exception) {
            Log.w(TAG, "readAt $position+$want on $key: $e")
            -1
        }
    }

    /** Opens the store, so the size is known -- or the source is known to have nothing -- before the
     * decoder starts reading. */
    override fun getSize(): Long {
        if (closed || refused) return -1L
        readersWaiting.incrementAndGet()
        try {
            // The total comes from the map header, the nominal size or the host, whichever
            // ensureOpen found first.
            synchronized(gate) { return if (ensureOpen()) total else -1L }
        } finally {
            readersWaiting.decrementAndGet()
        }
    }

    /** Open (and so create, when nothing is held yet) the store, without streaming a byte. False means
     * the store would not open. */
    fun prepareStore(): Boolean {
        if (closed || refused) return false
        // Takes the gate, so it waits behind a read or fetch in progress.
        return synchronized(gate) { ensureOpen() }
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    /** Mark the source closed and cancel the call waiting on the host, if any. */
    fun cancel() {
        // Set before cancelling, so a fetch that creates its call afterwards sees closed and
        // cancels it itself.
        closed = true
        try {
            call?.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "cancel: $e")
        }
    }

    override fun close() {
        // Runs outside the gate: a fetch blocked in execute holds the gate, and cancelling it lets
        // this synchronized block proceed without waiting for the timeout.
        cancel()
        synchronized(gate) {
            if (shut) return
            shut = true
            try {
                data?.close()
            } catch (e: Exception) { Log.w(TAG, "data close: $e") }
            try {
                mapRaf?.close()
            } catch (e: Exception) { Log.w(TAG, "map close: $e") }
            data = null
            mapRaf = null
            opened = false
            // Only a source that ensureOpen counted releases a count, and it does so at most once.
            if (counted) {
                counted = false
                MediaCache.touch(ctx, key)      // record the last use before the open count is released
                MediaCache.closed(key)
            }
        }
    }

    // ---- the hole fill -------------------------------------------------------------------------

    fun havePercent(): Int {
        // Taken once into a local, so a replacement of marks during a refusal cannot change the
        // array mid-count.
        val m = marks
        if (m.isEmpty()) return 0
        var n = 0
        // Integer division rounds down: 3 marked of 7 gives 42.
        for (b in m) if (b.toInt() != 0) n++
        return n * 100 / m.size
    }

    fun isComplete(): Boolean {
        val m = marks
        // An unopened or refused source has empty marks and is never complete.
        if (m.isEmpty()) return false
        for (b in m) if (b.toInt() == 0) return false
        return true
    }

    /** Reads waiting on or holding the gate; the background fill yields to them. */
    private val readersWaiting = java.util.concurrent.atomic.AtomicInteger(0)

    fun prefetch() {
        if (closed) return
        // The AtomicBoolean lets only one fill thread run per source; later calls return at once.
        if (!filling.compareAndSet(false, true)) return      // already filling this file: one thread covers it
        Thread({
            try {
                // While readers keep waiting, the sleeps run 25, 100, 250, 250 ms.
                var backoffMs = YIELD_MS
                while (!closed && !refused) {
                    // A decoder read is waiting: let it onto the gate first, backing off a little longer
                    // each time up to YIELD_MAX_MS.
                    if (readersWaiting.get() > 0) {
                        Thread.sleep(backoffMs)
                        backoffMs = minOf(backoffMs * 4, YIELD_MAX_MS)
                        continue
                    }
                    backoffMs = YIELD_MS
                    // nextGap and fetch take the gate separately, so a queued reader can get in
                    // between. A null gap (complete, or the store won't open) ends the fill.
                    val gap = synchronized(gate) { nextGap() } ?: break
                    val filled = synchronized(gate) {
                        // Re-checked after acquiring the gate, because the source may have been
                        // cancelled or refused while this thread waited.
                        if (closed || refused) false else fetch(gap[0], gap[1])
                    }
                    // A failed fetch ends this fill instead of retrying; a later prefetch call
                    // starts a new one.
                    if (!filled) break
                }
                if (!closed && isComplete()) {
                    Log.i(TAG, "key=$key is complete on this phone -- it will never be fetched again")
                }
            } catch (e: Throwable) {
                // Catches Throwable, so an interrupt during sleep also ends the thread with a log
                // line.
                Log.w(TAG, "prefetch $key: $e")
            } finally {
                // Cleared in finally, so a later prefetch can start a new thread.
                filling.set(false)
            }
        }, "WikVideoFill").start()
    }

    /**
     * Fault in the head a playback starts with and the last [WARM_TAIL_CHUNKS] chunks, and nothing else.
     *
     * The head is [WARM_HEAD_CHUNKS] chunks, plus [WARM_HEAD_UNMETERED_CHUNKS] more on an unmetered
     * network. Missing chunks are fetched one or two per request. Stops on the first failure. Returns the
     * bytes moved to this phone, or -1.
     */
    fun warm(unmetered: Boolean): Long {
        if (closed || refused) return -1
        val head = WARM_HEAD_CHUNKS + (if (unmetered) WARM_HEAD_UNMETERED_CHUNKS else 0)
        // This is the chunk count, or -1 when the store would not open.
        val before = synchronized(gate) { if (ensureOpen()) marks.size else -1 }
        if (before <= 0) {
            Log.i(TAG, "warm key=$key skipped: the store would not open")
            return -1
        }
        val totalChunks = before
        val net0 = netBytes
        val req0 = netRequests
        var failed = false
        var c = 0
        while (c < totalChunks) {
            // Jumps from the end of the head to the first tail chunk. With 20 chunks and an
            // unmetered head of 10, it fetches 0..9, then skips to 18 and fetches 18..19.
            if (c >= head && c < totalChunks - WARM_TAIL_CHUNKS) { c = maxOf(totalChunks - WARM_TAIL_CHUNKS, c + 1); continue }
            // The marks are re-read every pass, so chunks filled meanwhile are not fetched again.
            val status = synchronized(gate) {
                // opened is false after a refusal or close, which stops the warm.
                if (closed || refused || !opened) {
                    return@synchronized -1
                }
                refreshMarks()
                if (c >= marks.size) return@synchronized -1
                // A chunk already on disk counts as success and costs no request.
                if (marks[c].toInt() != 0) return@synchronized 1
                // ONE chunk, or a pair, and never past the head or into the skipped middle.
                var e = c
                // Stops at two chunks, at the end of the file, at a marked chunk, or at the edge
                // of the skipped middle.
                while (e + 1 < totalChunks && e + 1 < marks.size && marks[e + 1].toInt() == 0 && (e + 1 < head || e + 1 >= totalChunks - WARM_TAIL_CHUNKS) && e - c + 1 < 2) e++
                if (fetch(c, e) && marks[c].toInt() != 0) 1 else -1
            }
            if (status < 0) { failed = true; break }
            c++
        }
        val manual = netBytes - net0   // body bytes moved by this warm
        Log.i(TAG, "warm key=$key head=$head tail=$WARM_TAIL_CHUNKS fetched=$manual B in ${netRequests - req0} request(s)" + (if (failed) " -- stopped short" else ""))
        // Returns -1 when the warm stopped short, even if some bytes were moved.
        return if (failed) -1 else manual
    }

    /** The first unmarked chunk and the run of unmarked chunks it starts, at most [PREFETCH_CHUNKS] long --
     * one request for a run costs less than one for each of its chunks. Null means complete. */
    private fun nextGap(): IntArray? {
        // Runs under the gate. With marks 1,1,0,0,0,1 and PREFETCH_CHUNKS 2, it returns [2, 3].
        if (!ensureOpen()) return null
        refreshMarks()
        var c = 0
        while (c < marks.size && marks[c].toInt() != 0) c++
        if (c >= marks.size) return null
        var e = c
        while (e + 1 < marks.size && marks[e + 1].toInt() == 0 && e - c + 1 < PREFETCH_CHUNKS) e++
        return intArrayOf(c, e)
    }

    // ---- internals -----------------------------------------------------------------------------

    private val filling = AtomicBoolean(false)

    /**
     * Re-read the chunk map from disk, so chunks marked by another writer of the same file since it was
     * opened are seen. Called under the gate.
     */
    private fun refreshMarks() {
        val raf = mapRaf ?: return
        // Empty marks mean the store is not open or was dropped, so there is nothing to read.
        if (marks.isEmpty()) return
        try {
            // Skips the 8-byte size header. readFully fills exactly marks.size bytes, matching the
            // map length that ensureOpen set. On failure the old marks are kept.
            raf.seek(8)
            raf.readFully(marks)
        } catch (e: Exception) {
            Log.w(TAG, "re-reading the map of $key: $e")
        }
    }

    /**
     * Runs under the gate. The size comes from the map header if it is positive, else from
     * nominalSize, else from the host. The fields below are set only after every step has
     * succeeded.
     */
    private fun ensureOpen(): Boolean {
        if (opened) return true
        if (closed || refused) return false
        return try {
            val file = MediaCache.dataFile(ctx, key)
            val map = MediaCache.mapFile(ctx, key)
            var size = nominalSize
            if (map.isFile && map.length() > 8) {
                // The map's header holds the size, big-endian, as written when it was made.
                RandomAccessFile(map, "r").use { r ->
                    val head = ByteArray(8)
                    r.readFully(head)
                    var remembered = 0L
                    // Big-endian decode: the first byte ends up most significant.
                    for (i in 0 until 8) remembered = (remembered shl 8) or (head[i].toLong() and 0xFF)
                    if (remembered > 0) size = remembered
                }
            }
            if (size <= 0) size = askSize()
            if (size <= 0) {
                Log.w(TAG, "key=$key: the server would not say how big it is")
                return false
            }
            // 67108864 bytes is 64 MiB.
            if (size > 67_108_864L) {
                Log.w(TAG, "key=$key is $size B, over the cap 67108864 -- not cached")
                return false
            }
            val chunks = MediaCache.chunkCount(size)
            // Measured before the rw open and setLength, which would give any file the right
            // length.
            val dataOk = file.isFile && file.length() == size
            val raf = RandomAccessFile(file, "rw")
            if (raf.length() != size) raf.setLength(size)
            val rawMap = RandomAccessFile(map, "rw")
            val mapLength = 8 + chunks.toLong()
            if (!dataOk || rawMap.length() != mapLength) {
                // No map of the right length, or the data file is gone or the wrong length -- the file is
                // what is tested, not what the header remembers having written.
                if (!dataOk && rawMap.length() == mapLength) {
                    Log.w(TAG, "key=$key: the data file was gone or the wrong length -- the chunk map is reset rather than trusted")
                }
                // Truncating to zero and then extending zeroes every mark, so all chunks read as
                // missing.
                rawMap.setLength(0)
                rawMap.setLength(mapLength)
                rawMap.seek(0)
                val h = ByteArray(8)
                var s = size
                // Big-endian encode: a size of 1000000 (0x0F4240) becomes bytes
                // 0,0,0,0,0,0x0F,0x42,0x40.
                for (i in 7 downTo 0) { h[i] = (s and 0xFF).toByte(); s = s shr 8 }
                rawMap.write(h)
                // The header reaches the disk before any mark can be written after it.
                rawMap.fd.sync()
            }
            rawMap.seek(8)
            val m = ByteArray(chunks)
            rawMap.readFully(m)
            data = raf
            mapRaf = rawMap
            marks = m
            total = size
            sizeBytes = size
            opened = true
            // Counted once per source, however many times the store is reopened.
            if (!counted) {
                counted = true
                MediaCache.opened(key)
            }
            MediaCache.touch(ctx, key)
            true
        } catch (e: Exception) {
            Log.w(TAG, "opening the store for $key: $e")
            false
        }
    }

    /** Range: bytes=0-1 and the length out of Content-Range -- or, on a 200, out of Content-Length.
     * Zero when the size could not be learned. */
    private fun askSize(): Long {
        try {
            // Asks for two bytes. A host that honours ranges answers 206 with Content-Range "bytes
            // 0-1/1000000", read here as 1000000.
            val req = Request.Builder().url(urlOf()).header("Range", "bytes=0-1").build()
            val c = http.newCall(req)
            c.timeout().timeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS)
            // Published before the closed check, so a cancel racing with this line still reaches
            // the call.
            call = c
            // A cancel that came before this call existed still stops it.
            if (closed || refused) {
                c.cancel()
                return 0L
            }
            c.execute().use { resp ->
                netRequests++   // the request is counted whatever comes back
                val cr = resp.header("Content-Range")
                val cl = resp.header("Content-Length")
                if (cr != null && cr.contains('/')) return cr.substringAfterLast('/').trim().toLongOrNull() ?: 0L
                // A 200 means the range was ignored, so Content-Length is the whole file.
                if (resp.code == 200 && cl != null) return cl.trim().toLongOrNull() ?: 0L
                return 0L
            }
        } catch (e: Exception) {
            Log.w(TAG, "asking the size of $key: $e")
        } finally {
            // Cleared on every exit, so cancel never aborts a finished call.
            call = null
        }
        return 0L
    }

    /** Range-GET a contiguous run of chunks, write what arrived, mark what arrived. Returns whether the
     * response was taken; false on any failure, refusal or cancel. */
    private fun fetch(c0: Int, c1: Int): Boolean {
        val raf = data ?: return false
        val start = c0.toLong() * 262_144L
        // Example: chunks 3..4 with total 1000000 give bytes 786432 to 999999, the last chunk cut
        // short at the end of the file.
        val end = minOf((c1 + 1).toLong() * 262_144L, total) - 1
        // Empty when c0 lies past the last chunk.
        if (start > end) return false
        val url = urlOf()
        // urlOf is asked again on every fetch, so a changed host is picked up.
        if (url.isBlank()) {
            Log.w(TAG, "key=$key: no url -- no server is connected")
            return false
        }
        return try {
            val req = Request.Builder().url(url).header("Range", "bytes=$start-$end").build()
            val c = http.newCall(req)
            c.timeout().timeout(REQUEST_TIMEOUT_S, TimeUnit.SECONDS)
            call = c
            if (closed || refused) {
                c.cancel()
                return false
            }
            // use closes the response and its body after take.
            c.execute().use { resp ->
                take(raf, resp, c0, c1, start)
            }
        } catch (e: Exception) {
            Log.w(TAG, "key=$key chunks $c0..$c1: $e")
            false
        } finally {
            call = null
        }
    }

    private fun take(raf: RandomAccessFile, resp: Response, c0: Int, c1: Int, from: Long): Boolean {
        netRequests++   // counted per response, whatever its status
        if (!resp.isSuccessful) {
            // A refusal also closes the files and empties marks, so later reads return -1 and
            // havePercent reports 0.
            if (resp.code == 401 || resp.code == 403 || resp.code == 404) {
                Log.w(TAG, "key=$key refused ${resp.code} -- dropping what is held, " +
                    "and this source asks nothing further")
                refused = true
                // A refusal drops everything held for this key.
                try { data?.close() } catch (e: Exception) { Log.w(TAG, "data close: $e") }
                try { mapRaf?.close() } catch (e: Exception) { Log.w(TAG, "map close: $e") }
                data = null
                mapRaf = null
                opened = false
                marks = ByteArray(0)
                // Removes this key's cached files through MediaCache after they are closed here.
                MediaCache.evict(ctx, key)
            } else {
                Log.w(TAG, "key=$key chunks $c0..$c1 -> ${resp.code}")
            }
            return false
        }
        val body = resp.body ?: return false
        // A 200 answers with the WHOLE file, so it is written from the start and marked from 0. Only whole
        // chunks that fully arrived are marked.
        val s0 = if (resp.code == 200) 0L else from
        raf.seek(s0)
        val buf = ByteArray(65536)
        var pos = s0
        body.byteStream().use { input ->
            while (!closed) {
                val n = input.read(buf)
                if (n < 0) break
                // Never a byte past the end of the file.
                val room = total - pos
                if (room <= 0) break
                val w = minOf(n.toLong(), room).toInt()
                raf.write(buf, 0, w)
                pos += w
                netBytes += w
            }
        }
        if (closed) return false
        // One fsync per fetch, not one per network read.
        raf.fd.sync()
        // Marks only the byte range [s0, pos) that was actually written; a body that ended early
        // leaves its partial last chunk unmarked.
        mark(s0, pos)
        return true
    }

    /** Mark every whole chunk this response brought in, and write it through to the map file. A write
     * that failed leaves its byte unset, so the memory map never says what the disk does not hold. */
    private fun mark(from: Long, upto: Long) {
        val raf = mapRaf ?: return
        // Rounds up to the first chunk starting at or after from: from 300000 gives chunk 2. Fetch
        // starts are chunk-aligned, so this is normally c0.
        var c = ((from + 262_144L - 1) / 262_144L).toInt()
        var wrote = false
        while (c < marks.size) {
            val s = c.toLong() * 262_144L
            if (s >= upto) break
            // The last chunk may be short: with total 1000000, chunk 3 spans 786432 to 999999 and
            // is marked once upto reaches 1000000.
            if (minOf(s + 262_144L, total) <= upto && marks[c].toInt() == 0) {
                marks[c] = 1
                try {
                    raf.seek(8L + c)
                    raf.write(1)
                    wrote = true
                } catch (e: Exception) {
                    marks[c] = 0
                    Log.w(TAG, "marking chunk $c of $key: $e")
                }
            }
            c++
        }
        if (wrote) {
            // One sync covers every mark this call wrote.
            try { raf.fd.sync() } catch (e: Exception) { Log.w(TAG, "map sync: $e") }
        }
    }

    companion object {
        private const val TAG = "WikCache"

        // call.execute() blocks; a host that accepts the socket and never answers must not hang a play.
        private const val REQUEST_TIMEOUT_S = 30L
        // The head warmed, as chunks, and the extra head chunks on an unmetered network.
        private const val WARM_HEAD_CHUNKS = 2
        /**
         * With the base head of 2, an unmetered warm fetches the first 10 chunks.
         */
        private const val WARM_HEAD_UNMETERED_CHUNKS = 8
        // The chunks at the end of the file that a warm also fetches.
        private const val WARM_TAIL_CHUNKS = 2
        // How many chunks one prefetch pass fetches before it re-checks for a reader waiting.
        private const val PREFETCH_CHUNKS = 2
        // The first wait of a fill while a read is waiting; it grows 4x per wait...
        private const val YIELD_MS = 25L
        // ...but not past this.
        private const val YIELD_MAX_MS = 250L
    }
}
