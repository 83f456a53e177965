package xyz.elmetor.wik

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.launch

/**
 * Seeds this account's avatar for a server from a custom icon that one of the known
 * avatar sources already serves, then republishes the identity.
 */
object AvatarSeed {

    /** Largest picture accepted, in bytes. */
    private const val MAX_BYTES = 256 * 1024

    private const val TAG = "WikIdentity"

    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    /** Only one seed runs at a time. */
    private val busy = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Starts a seed for the origin's host when one is wanted and none is running. */
    fun maybe(context: Context, origin: String) {
        val app = context.applicationContext
        if (!DisplayPrefs.avatarSeedWanted(app, origin)) return
        val host = RoomRegistry.hostOf(origin)
        if (!busy.compareAndSet(false, true)) {
            android.util.Log.i(TAG, "avatar seed for $host: one already running")
            return
        }
        scope.launch {
            try {
                val found = bytesHeld(app)
                if (found == null) {
                    android.util.Log.i(TAG, "avatar seed for $host: no bytes " +
                        "(no server heard holding a picture of me gave them) -- asked again at the next AUTH_OK")
                } else if (DisplayPrefs.avatarSeeded(app, found.png, found.server,
                        found.value)) {
                    android.util.Log.i(TAG, "avatar seeded from ${found.from} " +
                        "bytes=${found.png.size}$host -- owed to every server heard to hold no picture")
                    WikApi.publishIdentity(app, "avatar-seed")
                } else {
                    android.util.Log.i(TAG, "avatar seed for $host dropped: a pick or a removal came first")
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "avatar seed for $host failed (${e.javaClass.simpleName})")
            } finally {
                busy.set(false)
            }
        }
    }

    /** The bytes to carry over, and where they came from. */
    private class Found(val from: String, val server: String, val value: String, val png: ByteArray)

    /** The first avatar source whose custom icon could be fetched, or null. */
    private fun bytesHeld(ctx: Context): Found? {
        val sources = DisplayPrefs.avatarSources(ctx)
        val blankServerKey = RoomRegistry.serverKey("")
        // When the first source carries that key, only it is tried.
        for ((serverKey, value) in
            if (sources.firstOrNull()?.first == blankServerKey) sources.take(1) else sources) {
            val id = IconPackManager.customIconId(value) ?: continue
            // A source that is offline or times out is passed over for the next one.
            val png = try { fetch(serverKey, id) } catch (e: java.io.IOException) { null } ?: continue
            return Found("${RoomRegistry.hostOf(serverKey)} $id", serverKey, value, png)
        }
        return null
    }

    /** Fetches a server's custom icon by id; null on a non-200 answer or an empty or
     *  oversized body. */
    internal fun fetch(server: String, id: String): ByteArray? {
        val conn = URL("${server.trimEnd('/')}/icons/custom/$id.png")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 4_000
        conn.readTimeout = 8_000
        conn.requestMethod = "GET"
        return try {
            if (conn.responseCode != 200) {
                android.util.Log.i(TAG, "avatar seed: ${RoomRegistry.hostOf(server)} answered " +
                    "HTTP ${conn.responseCode} for $id")
                return null
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) null else bytes
        } finally {
            conn.disconnect()
        }
    }
}
