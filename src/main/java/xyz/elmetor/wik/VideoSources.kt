/*
 * The sources of the cached videos, seen together. Every VideoSource of the same video shares
 * one lock, because they read and write the same data file and chunk map.
 */
package xyz.elmetor.wik

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

/** What the VideoSources of the same video share. */
object VideoSources {

    /** One lock per video key, kept for the life of the process (a key is a short string). */
    private val locks = ConcurrentHashMap<String, Any>()

    /** The lock that every source of video [key] holds while it touches the video's files. */
    fun lockFor(key: String): Any = locks.getOrPut(key) { Any() }

    /** Files over this size are streamed, not kept (VideoSource refuses to store them). */
    private const val CAP_BYTES = 67_108_864L

    private val http by lazy { OkHttpClient() }

    /**
     * The url of the file at [relPath]: itself when it is absolute, else on the active server;
     * empty when no server is known.
     */
    fun urlFor(relPath: String): String {
        if (relPath.startsWith("http")) return relPath
        val server = WikPrefs.getActiveServerUrl(WikApplication.app).trimEnd('/')
        return if (server.isBlank()) "" else server + relPath
    }

    /**
     * A cached source of the file at [relPath] in [version], [size] bytes long (0 when unknown);
     * null when it has no url or is too big to keep, so it is streamed.
     */
    fun open(relPath: String, version: Long?, size: Long): VideoSource? {
        if (urlFor(relPath).isBlank() || size > CAP_BYTES) return null
        return VideoSource(WikApplication.app, MediaCache.keyFor(relPath, version), size, { urlFor(relPath) }, http)
    }
}
