/*
 * Caches pictures at two levels. Decoded bitmaps sit in a byte-budgeted memory LRU, and raw asset
 * bytes sit in files under the app cache directory. A keyFor result names an asset. The memory
 * layer adds the display size to that key, while the disk layer hashes it into a file name. Disk
 * reads refresh a file's modified time, and each write trims the oldest files, so together they
 * make the disk store least-recently-used. evictAll clears both levels at once.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Store for the picture layer:
 *  1. an in-memory LRU of bitmaps, keyed by key plus display size;
 *  2. a disk store for the original asset bytes under the app's cache
 *     directory, keyed by `file@version`, trimmed least-recently-used.
 *
 * [evictAll] drops both.
 */
object ImageCache {

    private const val DISK_DIR = "wik_images"
    /**
     * The disk cap is 256 MiB, checked against the summed length of the non-temp files.
     */
    private const val DISK_MAX_BYTES = 256L * 1024 * 1024

    // 1/8 of the heap.
    private val memory = object : LruCache<String, Bitmap>(
        minOf(Runtime.getRuntime().maxMemory() / 8, Int.MAX_VALUE.toLong()).toInt()
    ) {
        // Sizes are counted in bytes, matching the byte budget passed to the constructor. For
        // example, a 512 MiB max heap gives a 64 MiB budget, and minOf keeps the value within Int
        // range.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Stable key for a file+version: the URL's last path segment (query stripped)
     *  plus the version, 0 when unknown. */
    fun keyFor(url: String, version: Long?): String {
        // For ".../pics/cat.png/?s=1" with version 7, this drops the query, the trailing slash and
        // the path, giving "cat.png@7". A null version gives "cat.png@0".
        val file = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        return "$file@${version ?: 0L}"
    }

    /**
     * Adding "#maxDim" keeps the same asset decoded at different sizes as separate entries.
     */
    fun memoryGet(key: String, maxDim: Int): Bitmap? = memory.get("$key#$maxDim")
    fun memoryPut(key: String, maxDim: Int, bmp: Bitmap) {
        memory.put("$key#$maxDim", bmp)
    }

    /** The stored bytes, or null on miss. Bumps the file's mtime so trimming is
     *  least-recently-used. */
    fun diskGet(context: Context, key: String): ByteArray? = try {
        // A missing file yields null before the touch. Any I/O error is also turned into null, so
        // callers treat it as a miss.
        fileFor(context, key).takeIf { it.isFile }?.also { it.setLastModified(System.currentTimeMillis()) }?.readBytes()
    } catch (e: Exception) { null }

    /** Store bytes under [key] via a temp file and rename, then trim the store back
     *  under [DISK_MAX_BYTES] if over. */
    fun diskPut(context: Context, key: String, bytes: ByteArray) {
        try {
            val out = fileFor(context, key)
            val dir = out.parentFile ?: return
            // Bytes go to a sibling ".tmp" file first, so a reader of the final name does not see
            // a partly written file.
            val tmp = File(dir, "${out.name}.tmp")
            tmp.writeBytes(bytes)
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename is tried once more.
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
            trim(dir)
        } catch (e: Exception) { /* disk is an optimisation -- a failed write just re-fetches later */ }
    }

    /** Hex SHA-1 of [key], used as the file name on disk. */
    fun nameFor(key: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        // Each byte becomes two lowercase hex digits under Locale.ROOT, so a SHA-1 name is always
        // 40 characters.
        return d.joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    /** Drop the entire disk store plus the whole memory LRU. Best-effort: a failed
     *  delete leaves the file in place. Returns files deleted. */
    fun evictAll(context: Context): Int {
        memory.evictAll()
        return try {
            // Every plain file counts, including leftover ".tmp" files, but only deletes that
            // return true are added.
            val deleted = File(context.cacheDir, DISK_DIR).listFiles().orEmpty().count { it.isFile && it.delete() }
            Log.i("WikImages", "evicted the whole picture store -- $deleted files (account changed)")
            deleted
        } catch (e: Exception) { Log.w("WikImages", "evictAll: ${e.javaClass.simpleName}"); 0 }
    }

    private fun fileFor(context: Context, key: String): File {
        val dir = File(context.cacheDir, DISK_DIR)
        // The directory is created lazily here, so both diskGet and diskPut work on a fresh cache
        // directory.
        if (!dir.isDirectory) dir.mkdirs()
        return File(dir, nameFor(key))
    }

    /** Delete least-recently-used files until the store is within [DISK_MAX_BYTES].
     *  Temp files are ignored. */
    private fun trim(dir: File) {
        // Excluding ".tmp" files keeps an in-flight write out of both the total and the deletion
        // order.
        val files = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= DISK_MAX_BYTES) return
        // Files go oldest-modified first. At 260 MiB total, the oldest ones are removed until the
        // total drops to 256 MiB or below.
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= DISK_MAX_BYTES) break
            total -= f.length()
            f.delete()
        }
    }
}
