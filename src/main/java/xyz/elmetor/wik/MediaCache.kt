/*
 * The video cache on the phone: each video's data file and chunk map under cacheDir/wik_videos,
 * which VideoSource fills. It names each video's two files, counts the sources that hold a video
 * open, records each video's last use on its data file's time, evicts one video, and evictAll
 * empties the folder when the account changes.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Videos kept on the phone, a data file and a chunk map per video. */
object MediaCache {

    private const val TAG = "WikVideo"

    /** Folder under cacheDir holding the video files. */
    private const val DIR = "wik_videos"

    /** The bytes of one chunk, the unit the chunk map marks. */
    private const val CHUNK_BYTES = 262_144L

    /** How many sources hold each video open; a video absent here is open nowhere. */
    private val openCount = ConcurrentHashMap<String, Int>()

    /** The whole store is trimmed to this many bytes by [sweep], least recently used first. */
    private const val CAP_BYTES = 512L * 1024 * 1024

    /** The key of the video at [relPath] in [version]: its file name and version, as pictures are keyed. */
    fun keyFor(relPath: String, version: Long?): String = ImageCache.keyFor(relPath, version)

    /** Logs how video [key] opened: its size, what was on the phone and what the host sent, in [ms]. */
    fun logOpen(key: String, size: Long, havePercent: Int, netBytes: Long, netRequests: Int, diskBytes: Long, ms: Long) {
        Log.i(TAG, "key=$key opened in $ms ms -- $size B, $havePercent% on the phone, " +
            "$netBytes B in $netRequests requests, $diskBytes B read")
    }

    /** Deletes the least recently used videos no source holds open until the store fits [CAP_BYTES]. */
    fun sweep(ctx: Context) {
        val data = folder(ctx).listFiles().orEmpty().filter { it.name.endsWith(".data") }.sortedBy { it.lastModified() }
        var total = data.sumOf { it.length() }
        for (f in data) {
            if (total <= CAP_BYTES) break
            val key = f.name.removeSuffix(".data")
            if (openCount.containsKey(key)) continue
            total -= f.length()
            evict(ctx, key)
        }
    }

    /** The data file of video [key], sized to the video's length. */
    fun dataFile(ctx: Context, key: String): File = File(folder(ctx), "$key.data")

    /** The chunk map of video [key]: an 8-byte size, then one mark byte per chunk. */
    fun mapFile(ctx: Context, key: String): File = File(folder(ctx), "$key.map")

    /** The chunks a video of [size] bytes has; the last one may be short. */
    fun chunkCount(size: Long): Int = ((size + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()

    /** A source opened video [key]. */
    fun opened(key: String) {
        openCount.merge(key, 1, Int::plus)
    }

    /** A source that [opened] video [key] closed it. */
    fun closed(key: String) {
        // The entry goes when the count reaches zero, so the map holds only open videos.
        openCount.computeIfPresent(key) { _, n -> if (n > 1) n - 1 else null }
    }

    /** Records now as the last use of video [key]: the data file's time says how recently it played. */
    fun touch(ctx: Context, key: String) {
        dataFile(ctx, key).setLastModified(System.currentTimeMillis())
    }

    /** Deletes video [key]'s files: what they hold is no longer wanted. */
    fun evict(ctx: Context, key: String) {
        val gone = listOf(dataFile(ctx, key), mapFile(ctx, key)).count { it.exists() && it.delete() }
        Log.i(TAG, "evicted key=$key -- $gone files")
    }

    /** The cache folder, made when missing. */
    private fun folder(ctx: Context): File = File(ctx.cacheDir, DIR).also { it.mkdirs() }

    /**
     * Deletes every cached video file. A file a player still holds open stays readable to it
     * until closed. Best-effort: a failed delete leaves the file in place.
     */
    fun evictAll(ctx: Context) {
        try {
            // Only deletes that succeed are counted.
            val deleted = File(ctx.cacheDir, DIR).listFiles().orEmpty().count { it.isFile && it.delete() }
            Log.i(TAG, "evicted the whole video store -- $deleted files (account changed)")
        } catch (e: Exception) {
            Log.w(TAG, "evictAll: ${e.javaClass.simpleName}")
        }
    }
}
