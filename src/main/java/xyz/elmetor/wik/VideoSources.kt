/*
 * The sources of the cached videos, seen together. Every VideoSource of the same video shares
 * one lock, because they read and write the same data file and chunk map.
 */
package xyz.elmetor.wik

import java.util.concurrent.ConcurrentHashMap

/** What the VideoSources of the same video share. */
object VideoSources {

    /** One lock per video key, kept for the life of the process (a key is a short string). */
    private val locks = ConcurrentHashMap<String, Any>()

    /** The lock that every source of video [key] holds while it touches the video's files. */
    fun lockFor(key: String): Any = locks.getOrPut(key) { Any() }
}
