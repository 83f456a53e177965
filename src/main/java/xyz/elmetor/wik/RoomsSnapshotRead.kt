/*
 * Reads cached rooms snapshots back into memory. fileFor names one cache file per origin and
 * token. readAll walks the origins in order and hands each valid answer to a parser the caller
 * supplies. strip drops per-user fields from room arrays. An unreadable, mismatched or corrupt
 * snapshot counts as a miss for that origin only, while an OutOfMemoryError stops all snapshot
 * reading for the rest of the process.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rooms-snapshot read path: each server's snapshot file in the cache
 * directory → parsed in-memory shape, plus [strip] for the per-user fields.
 */
object RoomsSnapshotRead {
  const val SNAPSHOT_VERSION = 1
  /**
   * Set once by an OutOfMemoryError and cleared only by resetForTest; it is volatile so readers on
   * other threads see it.
   */
  @Volatile private var oomSeen = false

  internal fun resetForTest() { oomSeen = false }

  /** The snapshot file for [origin] under its stored token; null when no token
   * is stored. */
  fun fileFor(context: Context, origin: String): File? {
    val token = WikPrefs.tokenFor((context.applicationContext), origin).ifBlank { return null }
    val digest = MessageDigest.getInstance("SHA-1")
      .digest(("${RoomRegistry.normaliseUrl(origin)}|$token").toByteArray(Charsets.UTF_8))
    // Sixteen hex characters are the first eight digest bytes, so a changed token or origin gives
    // a different file and an old one is never read.
    val tag = digest.joinToString("") { "%02x".format(it) }.take(16)
    return File(File((context.cacheDir), "wik_rooms"), "$tag.json")
  }

  /**
   * Removes the volatile per-user fields (and every `viewer_` field) from each
   * room object, in place.
   */
  fun strip(arr: JSONArray?): JSONArray? {
    for (i in 0 until ((arr)?.length() ?: return null)) {
      val r = arr.optJSONObject(i) ?: continue
      listOf("afterburner", "live", "live_folder", "unread", "my_last_post_at").forEach { r.remove((it)) }
      // The keys are copied to a list before removal, so the keys iterator is not changed while it
      // is walked.
      r.keys().asSequence().filter { it.startsWith("viewer_") }.toList().forEach { r.remove((it)) }
    }
    return arr
  }

  /** Reads each origin's snapshot of [version] and parses its answer with
   * [parse]; after an OutOfMemoryError no snapshot is read again. */
  fun <T> readAll(
    origins: List<String>,
    version: Int,
    fileOf: (String) -> File?,
    read: (File) -> String = { it.readText() },
    parse: (String, JSONObject) -> T
  ): Result<T> {
    val got = LinkedHashMap<String, T>()
    if (oomSeen) return Result(got, 0L, 0L)
    var bytesRead = 0L
    var readNs = 0L
    for (origin in origins) {
      val shape = try {
        val f = fileOf(origin)?.takeIf { it.isFile } ?: continue
        val readStart = System.nanoTime()
        val text = read(f)
        val answer = JSONObject(text)
        // A missing "v" reads as 0 and so never matches.
        if (answer.optInt("v", 0) != version) {
          // Another format — log it and skip this origin.
          Log.i("WikRooms", "rooms snapshot ${RoomRegistry.hostOf(origin)}: another format -- ignored")
          continue
        }
        val vl = answer.optJSONObject("answer") ?: continue
        // Counts the characters of accepted snapshots only, not file bytes.
        bytesRead += text.length.toLong()
        readNs += System.nanoTime() - readStart
        parse(origin, vl)
      } catch (e: OutOfMemoryError) {
        oomSeen = true
        WikMem.oom("rooms-snapshot")
        return Result(LinkedHashMap<String, T>(), 0L, 0L)
      } catch (e: Exception) {
        // Corrupt/missing cache is just a cache miss — log for diagnosis, keep going.
        Log.i("WikRooms", "rooms snapshot ${RoomRegistry.hostOf(origin)} not read: ${(e).javaClass.simpleName}")
        continue
      }
      got[origin] = shape
    }
    return Result(got, bytesRead, readNs)
  }

  class Result<T>(val got: LinkedHashMap<String, T>, val bytes: Long, val readNs: Long)
}
