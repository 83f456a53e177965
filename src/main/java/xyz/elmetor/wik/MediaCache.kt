/*
 * The video cache on the phone: each video's data file and chunk map under cacheDir/wik_videos,
 * which VideoSource fills. Only evictAll exists so far: it empties the folder when the account
 * changes.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log
import java.io.File

/** Videos kept on the phone, a data file and a chunk map per video. */
object MediaCache {

    private const val TAG = "WikVideo"

    /** Folder under cacheDir holding the video files. */
    private const val DIR = "wik_videos"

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
