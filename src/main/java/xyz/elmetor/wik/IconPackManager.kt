/*
 * Turns icon values into bitmaps for the chat UI. It covers bundled emoji, system-icon SVGs or
 * vector drawables, identity SVGs, and custom "img:<id>" pictures that are downloaded from a
 * room's origin into a disk cache and clipped to a squircle. Every render method checks an
 * in-memory LruCache first and stores its result there, so repeat calls with the same key get the
 * same Bitmap object. The byte-sized bitmapCache holds emoji, framed and custom icons, while
 * system and identity icons live in small count-limited caches. Custom downloads pass through a
 * per-id lock, a ten-minute miss record, byte and pixel caps and a temp-file rename before
 * decoding, and the emoji list JSON assets are parsed leniently and memoised after first load.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import android.view.View
import com.caverock.androidsvg.SVG
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton: every cache, lock, miss record and memoised list below is shared by all
 * callers and threads of the process.
 */
object IconPackManager {

    /* ── Shape ───────────────────────────────────────────────────────────── */
    /** Share of the framed icon's side left empty around an emoji glyph, on each side. */
    const val GLYPH_INSET_SHARE = 0.12f

    /** How far a glyph in [OPTICAL_CENTRE] is pulled from its ink centroid toward the canvas centre. */
    const val OPTICAL_PULL = 0.5f

    /** Floor size of rendered emoji and framed icons, in dp. */
    private const val EMOJI_SIZE_DP = 40

    /* ── Bitmap cache ────────────────────────────────────────────────────── */
    // Sized in bytes: an eighth of the heap.
    private val bitmapCache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>(
            (Runtime.getRuntime().maxMemory() / 8L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ) {
            // Counting bytes instead of entries makes the limit bound memory. With a 256 MiB heap
            // the cache holds at most 32 MiB of pixels, and an 80x80 ARGB_8888 icon costs 25,600
            // bytes of it.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    /**
     * Limited by entry count: up to 128 system icon bitmaps whatever their size, keyed by
     * systemIconKey.
     */
    private val iconBitmapCache = LruCache<String, Bitmap>(128)
    /**
     * Limited by entry count: up to 96 identity bitmaps, keyed "identity:<name>:<size>".
     */
    private val identityBitmapCache = LruCache<String, Bitmap>(96)

    /** A system icon: its SVG name in the icon packs and the bundled drawable used as fallback. */
    data class SystemIconDef(val svgName: String, val drawableRes: Int)

    /**
     * Built on first access. svgName is what every lookup in this object matches on, and several
     * names share one fallback drawable, so under the material theme those names draw the same
     * picture.
     */
    val CHAT_ACTION_ICONS: List<SystemIconDef> by lazy {
        listOf(
            SystemIconDef("copy",         R.drawable.ic_subject_24),
            SystemIconDef("image",        R.drawable.ic_image_24),
            SystemIconDef("link",         R.drawable.ic_link_24),
            SystemIconDef("download",     R.drawable.ic_download_24),
            SystemIconDef("smartphone",   R.drawable.ic_form_phone),
            SystemIconDef("monitor",      R.drawable.ic_form_desktop),
            SystemIconDef("smile",        R.drawable.ic_react_24),
            SystemIconDef("settings",     R.drawable.ic_settings_24),
            SystemIconDef("star",         R.drawable.ic_star_outline_24),
            SystemIconDef("star_filled",  R.drawable.ic_star_24),
            SystemIconDef("bookmark",     R.drawable.ic_bookmark_24),
            SystemIconDef("bookmark_filled", R.drawable.ic_bookmark_filled_24),
            SystemIconDef("trash",        R.drawable.ic_delete_24),
            SystemIconDef("folder",       R.drawable.ic_folder_24),
            SystemIconDef("paperclip",    R.drawable.ic_attach_24),
            SystemIconDef("clipboard",    R.drawable.ic_copy_24),
            SystemIconDef("close",        R.drawable.ic_close_24),
            SystemIconDef("chevron-right", R.drawable.ic_chevron_right),
            SystemIconDef("reply",        R.drawable.ic_reply_24),
            // Drawn as the reply glyph, mirrored (see renderSystemIcon).
            SystemIconDef("forward",      R.drawable.ic_reply_24),
            SystemIconDef("translate",    R.drawable.ic_translate_24),
            SystemIconDef("arrow-left",          R.drawable.ic_chevron_right),
            SystemIconDef("send",         R.drawable.ic_send_24),
            SystemIconDef("search",       R.drawable.ic_subject_24),
            SystemIconDef("pin",          R.drawable.ic_star_24),
            SystemIconDef("edit",         R.drawable.ic_edit_24),
            SystemIconDef("save",         R.drawable.ic_save_24),
            SystemIconDef("bell",         R.drawable.ic_settings_24),
            SystemIconDef("eye",          R.drawable.ic_subject_24),
            SystemIconDef("eye-off",      R.drawable.ic_subject_24),
            SystemIconDef("shield",       R.drawable.ic_settings_24),
            SystemIconDef("users",        R.drawable.ic_subject_24),
            SystemIconDef("user-plus",    R.drawable.ic_subject_24),
            SystemIconDef("more-horizontal", R.drawable.ic_subject_24),
            SystemIconDef("check-circle", R.drawable.ic_subject_24),
            SystemIconDef("refresh",      R.drawable.ic_subject_24),
            SystemIconDef("qr-code",      R.drawable.ic_subject_24),
            SystemIconDef("key",          R.drawable.ic_settings_24),
            SystemIconDef("check",        R.drawable.ic_check_24)
        )
    }

    /** The icons shown in the system icon preview, looked up in [CHAT_ACTION_ICONS] on each read. */
    val ICON_PREVIEW_DEFS: List<SystemIconDef>
        get() = listOf("copy", "image", "star", "download",
                       "smartphone", "monitor", "smile", "settings")
            .mapNotNull { n -> CHAT_ACTION_ICONS.firstOrNull { it.svgName == n } }

    /** The view's layout direction, or the configuration's while the view's is not resolved yet. */
    fun rtlOf(v: View): Boolean =
        if (v.isLayoutDirectionResolved) v.layoutDirection == View.LAYOUT_DIRECTION_RTL
        else v.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /** Cache key of a system icon: theme, mode, name and size, plus the pull and RTL marks when they apply. */
    private fun systemIconKey(
        theme: String, svgName: String, sizePx: Int, rtl: Boolean = false
    ): String {
        // The mode word is part of the key, so a bitmap rendered for one theme mode is never
        // served in another. The theme is lowercased, so "Lucide" and "lucide" share entries.
        val base = theme.lowercase() + ":" + ThemeModule.get().modeWord()
        // Example: theme "Lucide", "send" at 48 px in RTL gives
        // "lucide:<mode>:send:48:pull=0.5:rtl". Because the pull is in the key, changing
        // OPTICAL_PULL produces fresh renders rather than returning bitmaps shifted by the old
        // value.
        val k = if (svgName in OPTICAL_CENTRE)
            "$base:$svgName:$sizePx:pull=$OPTICAL_PULL" else "$base:$svgName:$sizePx"
        return if (rtl) "$k:rtl" else k
    }

    /** Glyphs shifted toward the canvas centre by their ink centroid. */
    val OPTICAL_CENTRE = setOf("send")

    /** Glyphs that flip horizontally in right-to-left layouts. */
    val RTL_MIRRORED = setOf("reply", "forward", "send")

    /**
     * Ids are 1 to 63 characters: a lowercase letter or digit, then up to 62 lowercase letters,
     * digits, '_' or '-'. With no '/' or '.', an id maps to exactly one file name in wik_icons and
     * one URL path segment.
     */
    private val CUSTOM_ICON_ID = Regex("^[a-z0-9][a-z0-9_-]{0,62}\$")

    /**
     * Returns the cached themed bitmap, tinted with the dim ink colour, when one exists. It never
     * renders, so before a prewarm it returns the bundled drawable.
     */
    fun getFormFactorDrawable(context: Context, isMobile: Boolean, sizePx: Int): Drawable {
        // first throws if neither name is listed; both are in CHAT_ACTION_ICONS, so the lookup
        // finds one.
        val def = CHAT_ACTION_ICONS.first { it.svgName == if (isMobile) "smartphone" else "monitor" }
        // getCachedIcon builds the unmirrored key, so only bitmaps rendered with rtl=false are
        // found here.
        getCachedIcon(def, IconPackPrefs.getSystemTheme(context), sizePx)?.let { bmp ->
            return BitmapDrawable(context.resources, bmp).also {
                // The tint belongs to the new BitmapDrawable, so the cached bitmap's pixels stay
                // untouched for other users.
                it.setTint(ThemeModule.get().ink(R.color.c_dim)) }
        }
        // When art returns null, this ends in an IllegalStateException naming the icon and its
        // resource id in hex.
        return ThemeModule.get().art(def.drawableRes)
            ?: error("system icon ${def.svgName} (0x${Integer.toHexString(def.drawableRes)}) not loadable")
    }

    /**
     * Renders each def unmirrored at sizePx only to fill iconBitmapCache, so later getCachedIcon
     * and getFormFactorDrawable calls hit; the results are dropped here.
     */
    fun prewarmIcons(context: Context, theme: String, defs: List<SystemIconDef>, sizePx: Int) {
        defs.forEach { def -> renderSystemIcon(context, def, theme, sizePx) }
    }

    private fun getCachedIcon(def: SystemIconDef, theme: String, sizePx: Int): Bitmap? =
        iconBitmapCache[systemIconKey(theme, def.svgName, sizePx)]

    fun getEmojiSvg(context: Context, codepoint: String, theme: String): InputStream? {
        val t = theme.lowercase()
        // distinct drops the repeat when the theme is itself a fallback: "Noto" gives noto,
        // openmoji, twemoji, fluent, emojitwo.
        val order = listOf(t, "openmoji", "twemoji", "noto", "fluent", "emojitwo").distinct()
        for (folder in order) {
            // The first asset that opens wins, and the caller owns the returned stream.
            tryOpen(context, "icons/emoji/$folder/$codepoint.svg")?.let { return it }
        }
        // Null only when no folder in the order has this codepoint.
        return null
    }

    fun getSystemSvg(context: Context, iconName: String, theme: String): InputStream? {
        // Material renders from the bundled vector drawables instead.
        val t = theme.lowercase()
        if (t == "material") return null
        // Falls back to the lucide set when the theme lacks the icon; null when both lack it.
        return tryOpen(context, "icons/system/$t/$iconName.svg")
            ?: tryOpen(context, "icons/system/lucide/$iconName.svg")
    }

    // ── Public render API ─────────────────────────────────────────────────────

    fun getCachedEmoji(codepoint: String, theme: String): Bitmap? =
        bitmapCache["$theme:$codepoint"]

    /** The custom icon id of an "img:<id>" value, or null when the value is not a valid one. */
    fun customIconId(value: String?): String? {
        // Null and whitespace are treated alike, so " img:Star " becomes "star". The prefix check
        // is case-sensitive, so "IMG:star" yields null.
        val v = (value ?: "").trim()
        if (!v.startsWith("img:")) return null
        // Lowercasing happens before the regex, so a mixed-case id passes as its lowercase form.
        return v.removePrefix("img:").lowercase().takeIf { id -> CUSTOM_ICON_ID.matches(id) }
    }

    private fun renderCustomIcon(context: Context, origin: String, id: String): Bitmap? {
        // framedKey gives this same key for a custom id at or below the size floor, so both paths
        // share one bitmap.
        val key = "custom:$id"
        // A memory hit skips the miss check, so an icon already held keeps showing even while a
        // miss is recorded for it.
        bitmapCache[key]?.let { memoryHit(); return it }
        // Ids that failed recently are not retried yet.
        missedAt(origin, id)?.let { at ->
            if (SystemClock.elapsedRealtime() - at < CUSTOM_MISS_MS) return null
        }
        // One fetch per id at a time.
        val lock = customLocks.getOrPut(id) { Any() }
        try {
            // Threads waiting on the same lock re-check the cache inside fetchCustomIcon, so only
            // the first one downloads and the rest get its bitmap.
            synchronized(lock) { return fetchCustomIcon(context, origin, id, key) }
        } finally {
            // remove(id, lock) deletes the mapping only while it still points at this lock object,
            // never at one another thread installed.
            customLocks.remove(id, lock)
        }
    }

    /**
     * Keyed by id alone, so requests for one id from different origins also take turns.
     */
    private val customLocks = ConcurrentHashMap<String, Any>()

    /** Memory hits on custom icons; every [MEMORY_LOG_EVERY]th logs the cache's residency. */
    private val memoryHits = AtomicInteger(0)
    private const val MEMORY_LOG_EVERY = 200

    private fun memoryHit() {
        val n = memoryHits.incrementAndGet()
        // Example: hits 200, 400 and 600 log; the counter is never reset.
        if (n % MEMORY_LOG_EVERY == 0) {
            Log.i(
                "WikIcons",
                "memory hits=$n cacheKb=${bitmapCache.size() / 1024} " +
                    "maxKb=${bitmapCache.maxSize() / 1024}",
            )
        }
    }

    /** Whether the custom icon's bitmap is held in memory. */
    fun customHeld(id: String): Boolean = bitmapCache["custom:$id"] != null

    /**
     * Drops the memory bitmaps of custom icons whose pictures were replaced,
     * together with their recorded misses, so the new pictures get fetched.
     */
    fun forgetCustom(ids: Collection<String>) {
        if (ids.isEmpty()) return
        // snapshot copies the entries, so removing keys afterwards doesn't disturb this filter.
        // The ':' in the prefix keeps id "ab" from matching "custom:abc:96".
        val gone = bitmapCache.snapshot().keys.filter { k ->
            ids.any { id -> k == "custom:$id" || k.startsWith("custom:$id:") }
        }
        gone.forEach { bitmapCache.remove(it) }
        // Misses for every origin are cleared, so the next render fetches at once instead of
        // waiting out the ten-minute window.
        ids.forEach { dropMisses(it) }
        Log.i("WikIcons", "refresh: ${ids.size} replaced picture(s) leave memory (${gone.size} bitmaps)")
    }

    /** Reads the whole stream, or returns null once more than [cap] bytes arrive. */
    private fun readCapped(input: InputStream, cap: Int): ByteArray? {
        // The buffer starts at no more than 64 KiB and grows as data arrives; with the 256 KiB cap
        // that is a quarter of the cap.
        val out = ByteArrayOutputStream(minOf(cap, 64 * 1024))
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // The check runs before the write, so at most cap bytes are ever buffered. A stream of
            // exactly cap bytes is still returned whole.
            if (total > cap) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** When each custom icon last failed, keyed by server and id ("|id" when the origin is unknown). */
    private val customMisses = ConcurrentHashMap<String, Long>()
    /**
     * 600,000 ms: a failed id is not retried for ten minutes.
     */
    private const val CUSTOM_MISS_MS = 600_000L
    /**
     * A blank origin gives "|id", the same key that purges and decode failures write. missedAt
     * checks that key for every origin.
     */
    private fun missKey(origin: String, id: String) =
        "${if (origin.isBlank()) "" else RoomRegistry.serverKey(origin)}|$id"

    /** The miss for this origin, else the origin-less one. */
    private fun missedAt(origin: String, id: String): Long? =
        customMisses[missKey(origin, id)] ?: customMisses["|$id"]

    /** Drops every miss of the id; true if any was dropped. */
    private fun dropMisses(id: String): Boolean {
        // Matching "|id" at the end clears the origin-less entry and every server's entry for the
        // id.
        val gone = customMisses.keys.filter { it.endsWith("|$id") }
        gone.forEach { customMisses.remove(it) }
        return gone.isNotEmpty()
    }

    fun forgetMiss(id: String, why: String) {
        // Logs only when something was actually removed.
        if (dropMisses(id)) Log.i("WikIcons", "miss cleared id=$id why=$why")
    }

    /** Records the miss, logs why, and returns null. */
    private fun customMiss(origin: String, id: String, why: String): Bitmap? {
        // elapsedRealtime keeps counting through deep sleep, so the miss window is measured in
        // elapsed time, not uptime.
        customMisses[missKey(origin, id)] = SystemClock.elapsedRealtime()
        Log.i("WikIcons", "custom icon " + id + " not fetched: " + why)
        // Returning null lets callers record the miss and return in one statement.
        return null
    }

    /**
     * Loads a custom icon from the disk cache, downloading it from the origin
     * first when it is not there, and keeps the framed bitmap in memory.
     */
    private fun fetchCustomIcon(
        context: Context, origin: String, id: String, key: String
    ): Bitmap? {
        // Checked again under the per-id lock, because a thread that waited may find the bitmap
        // another thread just stored.
        bitmapCache[key]?.let { return it }
        missedAt(origin, id)?.let { at ->
            if (SystemClock.elapsedRealtime() - at < CUSTOM_MISS_MS) return null
        }

        // The result of mkdirs is not checked; if the directory is missing, writing the temp file
        // throws and the catch below records a miss.
        val dir = File(context.cacheDir, "wik_icons").also { it.mkdirs() }
        val file = File(dir, "$id.png")
        val t0 = SystemClock.uptimeMillis()
        // Cell side in px: 40 dp at density 2.75 gives (110 + 0.5).toInt() = 110.
        val cellPx = (EMOJI_SIZE_DP * context.resources.displayMetrics.density + 0.5f).toInt()
        // Runs before any cached file is read, so files over the current pixel cap are deleted
        // before anything decodes them.
        purgeOversized(dir, cellPx)
        val bytesSrc: String
        // An existing file is used as it is; nothing compares it with the origin again.
        if (!file.exists()) {
            // Trailing slashes are trimmed, so an origin with or without one builds the same URL.
            val base = origin.trim().trimEnd('/')
            // No origin and no file gives null without recording a miss.
            if (base.isEmpty()) return null
            try {
                val conn = URL("$base/icons/custom/$id.png").openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                try {
                    // Any final status other than 200 counts as a miss.
                    if (conn.responseCode != 200) {
                        return customMiss(origin, id, "HTTP ${conn.responseCode}")
                    }
                    // contentLengthLong is -1 without the header, so this check stops only a
                    // declared length above 262,144 bytes.
                    val declared = conn.contentLengthLong
                    if (declared > CUSTOM_ICON_MAX_BYTES) {
                        return customMiss(origin, id, "too big: declared $declared B")
                    }
                    // The declared length may be absent or wrong, so the read is capped too.
                    val bytes = conn.inputStream.use { readCapped(it, CUSTOM_ICON_MAX_BYTES) }
                        ?: return customMiss(origin, id, "too big: over $CUSTOM_ICON_MAX_BYTES B")
                    // Checked from the header before anything decodes the pixels.
                    val bounds = BoundedBitmap.boundsOf(bytes)
                    // A null bounds means no readable header, which is recorded as a miss like an
                    // oversized picture.
                    if (bounds == null || !BoundedBitmap.fits(bounds.width, bounds.height, cellPx)) {
                        val dim = bounds?.let { "${it.width}x${it.height}" } ?: "no header"
                        return customMiss(
                            origin, id,
                            "over the pixel budget: $dim px, cap ${BoundedBitmap.sourceSideCap(cellPx)} px"
                        )
                    }
                    // The bytes are written beside the target and then renamed, so a reader never
                    // sees a half-written $id.png.
                    val tmp = File(dir, "$id.png.tmp")
                    tmp.writeBytes(bytes)
                    // If the rename fails, the existing target is deleted and the rename tried
                    // once more before giving up.
                    if (!tmp.renameTo(file)) {
                        file.delete()
                        if (!tmp.renameTo(file)) {
                            tmp.delete()
                            return customMiss(origin, id, "rename failed")
                        }
                    }
                    // A successful download clears the misses recorded under any origin.
                    dropMisses(id)
                } finally {
                    // Runs on every exit from the inner try, including the early miss returns.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Network, I/O and URL errors all become a miss, with the exception text as the
                // reason.
                return customMiss(origin, id, e.toString())
            }
            bytesSrc = "net"
        } else {
            bytesSrc = "disk"
        }
        // Decode errors give null instead of propagating.
        val bmp = try {
            // The picture is scaled to exactly cellPx square whatever its decoded size, then
            // clipped, so a non-square picture is stretched.
            BoundedBitmap.decodeFile(file, cellPx)
                ?.let { Bitmap.createScaledBitmap(it, cellPx, cellPx, true) }
                ?.let(::frameBitmap)
        } catch (_: Exception) { null }
        if (bmp != null) {
            // key is always "custom:<id>" here, which is what customHeld and forgetCustom look
            // for.
            bitmapCache.put(key, bmp)
            IconManifest.touched(file)
            android.util.Log.i(
                "WikIcons",
                "icon id=$id src=$bytesSrc bytes=${file.length()} " +
                "px=${bmp.width} ms=${SystemClock.uptimeMillis() - t0} " +
                "origin=${RoomRegistry.hostOf(origin)}")
        } else if (file.exists()) {
            // An undecodable file is deleted and the id marked as missed.
            android.util.Log.i(
                "WikIcons",
                "custom icon $id did not decode (${file.length()} B): deleted"
            )
            // With the file deleted, a later attempt downloads the picture again once the miss
            // expires.
            file.delete()
            // The origin-less key blocks this id for every origin for ten minutes.
            customMisses["|$id"] = SystemClock.elapsedRealtime()
        }
        return bmp
    }

    /** Marks a cache directory already checked by [purgeOversized]. */
    private const val PURGE_MARKER = "_bounded_v1"

    /**
     * Volatile, so the unlocked fast-path read sees a value another thread set inside the lock.
     */
    @Volatile
    private var purgeChecked = false

    private val purgeLock = Any()

    /**
     * Deletes cached icon files whose header is missing or over the size cap,
     * once per process and only while the directory has no marker file.
     */
    private fun purgeOversized(dir: File, sizePx: Int) {
        // Double-checked: the usual case returns without locking, and the second check stops two
        // threads from scanning at once.
        if (purgeChecked) return
        synchronized(purgeLock) {
            if (purgeChecked) return
            val marker = File(dir, PURGE_MARKER)
            // The marker survives process restarts, so a directory is scanned once; the scan runs
            // again only after the marker is gone.
            if (!marker.exists()) {
                // The marker and ".tmp" files don't end in ".png", so the filter skips them.
                val files = dir.listFiles(FileFilter { it.isFile && it.name.endsWith(".png") })
                    ?: emptyArray()
                var killed = 0
                files.forEach { file ->
                    val b = BoundedBitmap.boundsOf(file)
                    if (b == null || !BoundedBitmap.fits(b.width, b.height, sizePx)) {
                        // Each deleted file also gets the origin-less miss, so the next render
                        // doesn't download it again at once.
                        val id = file.name.removeSuffix(".png")
                        if (file.delete()) {
                            killed++
                            // Recorded as a miss so the same file is not fetched again right away.
                            customMisses["|$id"] = SystemClock.elapsedRealtime()
                            val dim = b?.let { "${it.width}x${it.height}" } ?: "no header"
                            android.util.Log.i(
                                "WikIcons",
                                "purge: cached icon $id $dim px is over the " +
                                    "${BoundedBitmap.sourceSideCap(sizePx)} px cap -- deleted"
                            )
                        }
                    }
                }
                try {
                    // If the marker can't be written, the next process scans again; this process
                    // still skips through purgeChecked.
                    marker.createNewFile()
                } catch (e: IOException) {
                    android.util.Log.w("WikIcons", "purge marker not written: ${e.message}")
                }
                android.util.Log.i(
                    "WikIcons",
                    "purge: ${files.size} cached icon(s) checked, $killed deleted " +
                        "(cap ${BoundedBitmap.sourceSideCap(sizePx)} px)"
                )
            }
            // Set whether or not a scan ran, so later calls in this process return at the first
            // check even with a different sizePx.
            purgeChecked = true
        }
    }

    /**
     * 256 KiB, checked against the declared length and again while reading.
     */
    private const val CUSTOM_ICON_MAX_BYTES = 256 * 1024

    /** Clips the bitmap to the squircle shape. */
    private fun frameBitmap(src: Bitmap): Bitmap {
        // The output starts fully transparent, so everything outside the path stays clear.
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawPath(
            WikShape.squircle(src.width.toFloat(), src.height.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The shader paints src at its own coordinates, so pixels inside the path map
                // one-to-one onto the output.
                shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
        )
        return out
    }

    /** Memory key of a framed icon, for custom ids and emoji alike. */
    private fun framedKey(
        context: Context, value: String, theme: String, sizePx: Int
    ): String {
        val floor = (EMOJI_SIZE_DP * context.resources.displayMetrics.density + 0.5f).toInt()
        val up = sizePx > floor
        // A custom id at or below the floor shares renderCustomIcon's "custom:<id>" key; larger
        // sizes add ":<size>".
        customIconId(value)?.let { id ->
            // Sizes above the floor get their own key.
            return if (up) "custom:$id:$sizePx" else "custom:$id"
        }
        // Emoji keys clamp small sizes to the floor, so sizePx 0 and any size up to the floor
        // share one entry. The inset share in the key keeps renders made with another inset apart.
        return "framed:$theme:$value:${if (up) sizePx else floor}:inset=$GLYPH_INSET_SHARE"
    }

    /** The framed icon from memory only, without rendering. */
    fun peekIconFramed(context: Context, value: String, theme: String, sizePx: Int = 0): Bitmap? {
        // A blank value has no icon, so no key is built for it.
        if (value.isBlank()) return null
        return bitmapCache[framedKey(context, value, theme, sizePx)]
    }

    /**
     * A custom icon or an emoji, framed in the squircle. Sizes at or below the
     * 40dp floor render at the floor; larger sizes render at [sizePx].
     */
    fun renderIconFramed(
        context: Context, origin: String, value: String, theme: String, sizePx: Int = 0
    ): Bitmap? {
        val floor = (EMOJI_SIZE_DP * context.resources.displayMetrics.density + 0.5f).toInt()
        val up = sizePx > floor
        // Custom path: renderCustomIcon runs first even for large sizes, so the download, the miss
        // window and the disk file are all handled there.
        customIconId(value)?.let { id ->
            val out = renderCustomIcon(context, origin, id) ?: return null
            // At or below the floor, the cell-size framed bitmap is the answer.
            if (!up) return out
            // Decode the file again at the larger size instead of scaling up the framed bitmap.
            val key = framedKey(context, value, theme, sizePx)
            bitmapCache[key]?.let { return it }
            // This is the same path fetchCustomIcon writes to.
            val file = File(File(context.cacheDir, "wik_icons"), "$id.png")
            val big = try {
                BoundedBitmap.decodeFile(file, sizePx)?.let { decoded ->
                        frameBitmap(Bitmap.createScaledBitmap(decoded, sizePx, sizePx, true))
                    }
            } catch (_: Exception) { null }
            // If the large decode fails, the cell-size bitmap is returned and nothing is stored
            // under the large key, so the next call tries again.
            return big?.also { bitmapCache.put(key, it) } ?: out
        }
        val key = framedKey(context, value, theme, sizePx)
        bitmapCache[key]?.let { return it }

        // Example at density 2 with sizePx 0: floor 80, inset (80 × 0.12 + 0.5).toInt() = 10,
        // inner 60, so the glyph covers pixels 10 to 69.
        val drawPx = if (up) sizePx else floor
        // The glyph is inset by GLYPH_INSET_SHARE of the side on each side.
        val insetPx = glyphInsetPx(drawPx)
        val inner = drawPx - 2 * insetPx

        // Putting the inner size in the key keeps this entry apart from renderEmoji's floor-size
        // "$theme:$codepoint" entry. A missing or broken emoji gives null and caches nothing
        // framed.
        val src = renderEmojiAt(context, value, theme, inner, "$theme:$value:$inner")
            ?: return null
        val out = Bitmap.createBitmap(drawPx, drawPx, Bitmap.Config.ARGB_8888)
        // Offsetting by insetPx on both axes centres the glyph: 10 + 60 + 10 = 80.
        Canvas(out).drawBitmap(src, insetPx.toFloat(), insetPx.toFloat(), null)
        val shaped = frameBitmap(out)
        // Only the intermediate is recycled: src stays in bitmapCache, and shaped is a separate
        // bitmap.
        out.recycle()
        android.util.Log.i(
            "WikIcons",
            "framed glyph $value theme=$theme out=${drawPx}px inset=${insetPx}px " +
            "glyph=${src.width}px share=$GLYPH_INSET_SHARE"
        )
        bitmapCache.put(key, shaped)
        return shaped
    }

    /**
     * Rounds half up: 96 × 0.12 = 11.52 gives 12.
     */
    private fun glyphInsetPx(outPx: Int): Int =
        (outPx * GLYPH_INSET_SHARE + 0.5f).toInt()

    /**
     * Renders at the 40 dp floor under "$theme:$codepoint", the key getCachedEmoji reads.
     */
    fun renderEmoji(context: Context, codepoint: String, theme: String): Bitmap? =
        renderEmojiAt(
            context,
            codepoint,
            theme,
            (EMOJI_SIZE_DP * context.resources.displayMetrics.density + 0.5f).toInt(),
            "$theme:$codepoint"
        )

    /** Renders the emoji at [baseSizePx] and caches it under [key]. */
    private fun renderEmojiAt(
        context: Context, codepoint: String, theme: String, baseSizePx: Int, key: String
    ): Bitmap? {
        bitmapCache[key]?.let { return it }
        // The theme check ignores case.
        val isOpenMoji = theme.lowercase() == "openmoji"
        // OpenMoji SVGs carry a wide empty margin: render them 1.3x larger
        // and crop the centre back to the requested size.
        val renderPx = when {
            // Example: a base of 60 gives (78.0 + 0.5).toInt() = 78, and the crop below then
            // starts at (78 − 60) / 2 = 9.
            isOpenMoji -> (baseSizePx * 1.30f + 0.5f).toInt()
            else       -> baseSizePx
        }
        // No SVG in any folder gives null, with nothing cached.
        val stream = getEmojiSvg(context, codepoint, theme) ?: return null
        return try {
            val svg = SVG.getFromInputStream(stream)
            // Sets the SVG's width and height to the bitmap side so it renders at that size.
            svg.documentWidth  = renderPx.toFloat()
            svg.documentHeight = renderPx.toFloat()
            var bmp = Bitmap.createBitmap(renderPx, renderPx, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bmp))
            // The renderPx > baseSizePx guard skips the crop when rounding leaves no margin, as
            // with a base of 0 or 1.
            if (isOpenMoji && renderPx > baseSizePx) {
                val inset = (renderPx - baseSizePx) / 2
                // The crop is a new bitmap, so the full render can be recycled and only the
                // cropped one is cached.
                val cropped = Bitmap.createBitmap(bmp, inset, inset, baseSizePx, baseSizePx)
                bmp.recycle()
                bmp = cropped
            }
            bitmapCache.put(key, bmp)
            bmp
        } catch (e: Exception) {
            null
        }
    }

    fun renderSystemIcon(
        context: Context, def: SystemIconDef, theme: String, sizePx: Int, rtl: Boolean = false
    ): Bitmap? {
        val t = theme.lowercase()

        // Mirror only in right-to-left layouts, and only glyphs with a direction.
        val mirror = rtl && def.svgName in RTL_MIRRORED

        // Read before rendering: a bitmap is not cached when the theme mode
        // changed while it was being rendered.
        val epoch = ThemeModule.get().epoch()
        // The key carries the mirror flag, not rtl, so glyphs without a direction share one entry
        // across layouts.
        val key = systemIconKey(theme, def.svgName, sizePx, mirror)
        iconBitmapCache[key]?.let { return it }

        // "forward" is the reply glyph flipped; mirrored icons are the
        // unmirrored render flipped. Both flips together cancel out.
        if (def.svgName == "forward" || mirror) {
            // Examples: "forward" in LTR takes reply as source and flips it once. "forward" in RTL
            // also has mirror true, so the xor is false and the plain reply render is returned.
            // "reply" in RTL uses itself as source and flips once.
            val source = (if (def.svgName == "forward")
                CHAT_ACTION_ICONS.firstOrNull { it.svgName == "reply" } ?: return null
            else def)
            // The inner call uses rtl=false and never passes "forward", so it takes the direct
            // render path and the recursion stops after one level.
            val base = renderSystemIcon(context, source, theme, sizePx) ?: return null
            // setScale(-1, 1) flips about x = 0, and createBitmap moves the result back onto the
            // canvas, so the output keeps base's size.
            val out = if ((def.svgName == "forward") xor mirror) Bitmap.createBitmap(
                base, 0, 0, base.width, base.height,
                Matrix().apply { setScale(-1f, 1f) }, false
            ) else base
            // When the epoch moved, this caller still gets the bitmap, but it is not stored.
            if (ThemeModule.get().epoch() == epoch) iconBitmapCache.put(key, out).also {} else
                android.util.Log.i("WikLook",
                    "system icon ${def.svgName} not filed: the mode moved during its render")
            return out
        }

        // Material draws the bundled vector drawable; other themes read the SVG asset, falling
        // back to lucide.
        val bmp: Bitmap? = if (t == "material") {
                renderVectorDrawable(context, def.drawableRes, sizePx)
            } else {
                getSystemSvg(context, def.svgName, theme)?.let { renderSvgStream(it, sizePx) }
            }
        if (bmp == null) return null
        // The shift is applied before caching, so cached OPTICAL_CENTRE glyphs are already moved.
        val out = if (def.svgName in OPTICAL_CENTRE)
            opticallyCentred(bmp, t, def.svgName) else bmp
        if (ThemeModule.get().epoch() == epoch) iconBitmapCache.put(key, out).also {} else
            android.util.Log.i("WikLook",
                "system icon ${def.svgName} not filed: the mode moved during its render")
        return out
    }

    /**
     * Moves the glyph by [OPTICAL_PULL] of the offset between its alpha-weighted
     * ink centroid and the canvas centre, without pushing ink off the canvas.
     */
    private fun opticallyCentred(src: Bitmap, theme: String, name: String): Bitmap {
        val w = src.width
        val h = src.height
        // An empty bitmap has no pixels to measure.
        if (w <= 0 || h <= 0) return src

        // One ARGB int per pixel, so a 48 px icon reads 2,304 ints.
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        var mass = 0.0
        var sumMx = 0.0
        var sumMy = 0.0
        var minX = w
        var maxX = -1
        var minY = h
        var maxY = -1

        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Alpha is the top byte, and ushr keeps it unsigned (0 to 255). It weights the
                // centroid, so faint anti-aliased edges count less.
                val alpha = (pixels[row + x] ushr 24).toDouble()
                if (alpha == 0.0) continue
                mass += alpha
                // The +0.5 uses pixel centres: ink only in column 0 gives a centroid of 0.5, not
                // 0.
                sumMx += alpha * (x + 0.5)
                sumMy += alpha * (y + 0.5)
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }

        // A fully transparent bitmap has no centroid to move.
        if (mass <= 0.0) {
            android.util.Log.i(
                "WikIcons",
                "optical $name $theme ${w}px: no ink, not moved",
            )
            return src
        }

        val centerX = sumMx / mass
        val centerY = sumMy / mass
        // Example: w = 48, centroid x 22.0 and pull 0.5 give (24 − 22) × 0.5 = 1.0 px to the
        // right.
        val targetX = (w / 2.0 - centerX) * OPTICAL_PULL
        val targetY = OPTICAL_PULL * (h / 2.0 - centerY)
        // The clamp keeps the ink's bounding box on the canvas: with ink in columns 3 to 46 of 48,
        // shiftX is limited to −3..1.
        val shiftX = targetX.roundToInt().coerceIn(-minX, w - 1 - maxX)
        val shiftY = targetY.roundToInt().coerceIn(-minY, h - 1 - maxY)

        android.util.Log.i(
            "WikIcons",
            "optical %s %s %dpx pull=%.2f centroid=(%.2f,%.2f) want=(%.2f,%.2f) shift=(%d,%d) ink=[%d,%d..%d,%d]"
                .format(
                    Locale.ROOT,
                    name,
                    theme,
                    w,
                    OPTICAL_PULL,
                    centerX,
                    centerY,
                    targetX,
                    targetY,
                    shiftX,
                    shiftY,
                    minX,
                    minY,
                    maxX,
                    maxY,
                ),
        )
        // With no net shift the source itself is returned and no copy is made.
        if (shiftX == 0 && shiftY == 0) return src

        // The clamp ensures no ink falls off the edge of this same-size transparent copy.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { out ->
            Canvas(out).drawBitmap(src, shiftX.toFloat(), shiftY.toFloat(), null)
        }
    }

    private fun renderVectorDrawable(context: Context, drawableRes: Int, sizePx: Int): Bitmap? =
        try {
            // A missing drawable returns null before any bitmap is allocated.
            val drawable = ThemeModule.get().art(drawableRes) ?: return null
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            // The bounds stretch the drawable over the whole square whatever its intrinsic size.
            drawable.setBounds(0, 0, sizePx, sizePx)
            drawable.draw(Canvas(bmp))
            bmp
        } catch (e: Exception) {
            null
        }

    /**
     * Returns a sizePx square render, or null on any parse or render error.
     */
    private fun renderSvgStream(stream: InputStream, sizePx: Int): Bitmap? = try {
        val svg = SVG.getFromInputStream(stream)
        svg.documentWidth  = sizePx.toFloat()
        svg.documentHeight = sizePx.toFloat()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bmp))
        bmp
    } catch (e: Exception) {
        null
    }

    /**
     * An identity icon from the bundled SVG assets. With [tintHex], the
     * `fill="none"` attributes are removed and `currentColor` becomes the tint.
     */
    fun renderIdentityIcon(
        context: Context, name: String, sizePx: Int, tintHex: String? = null
    ): Bitmap? {
        val key = "identity:$name:$sizePx"
        // The cache is checked before the asset is opened, so hits never read assets.
        identityBitmapCache[key]?.let { return it }
        val raw = tryOpen(context, "icons/identity/$name.svg") ?: return null
        val bmp = if (tintHex != null) {
            // This is plain text replacement on the markup, and the tint is inserted exactly as
            // given, so it must be a colour string the SVG parser accepts.
            val svg = raw.use { it.reader().readText() }
                .replace("fill=\"none\"", "")
                .replace("currentColor", tintHex)
            renderSvgStream(ByteArrayInputStream(svg.toByteArray()), sizePx)
        } else {
            renderSvgStream(raw, sizePx)
        }
        // Failed renders are not cached.
        bmp?.let { identityBitmapCache.put(key, it) }
        return bmp
    }

    fun getCachedIdentityIcon(name: String, sizePx: Int): Bitmap? =
        identityBitmapCache["identity:$name:$sizePx"]

    fun cacheIdentityIcon(name: String, sizePx: Int, bitmap: Bitmap) {
        // Lets a caller store a bitmap it made itself; later getCachedIdentityIcon and
        // renderIdentityIcon calls with this name and size return it.
        identityBitmapCache.put("identity:$name:$sizePx", bitmap)
    }

    // ── Palette loading ───────────────────────────────────────────────────────

    data class EmojiCategory(
        val id: String,
        val label: String,
        val icon: String,
        val emoji: List<EmojiEntry>
    )

    data class EmojiEntry(val emoji: String, val cp: String)

    /**
     * Memoised on first load and never reset. An empty list is non-null, so an empty result is
     * kept too.
     */
    private var categoriesList : List<EmojiCategory>? = null
    private var chatList       : List<EmojiEntry>?    = null
    private var folderList     : List<EmojiEntry>?    = null
    private var top240List     : List<EmojiEntry>?    = null

    fun getEmojiCategories(context: Context): List<EmojiCategory> {
        categoriesList?.let { return it }
        return loadCategoriesJson(context).also { categoriesList = it }
    }

    fun getChatEmojiList(context: Context): List<EmojiEntry> {
        chatList?.let { return it }
        // Flattens every category's emoji in category order.
        return getEmojiCategories(context)
            .flatMap { it.emoji }
            .also { chatList = it }
    }

    fun getFolderEmojiList(context: Context): List<EmojiEntry> {
        folderList?.let { return it }
        // Reads both lists in one pass and stores both, replacing any chatList already built from
        // the categories.
        val (chat, folder) = loadEmojiListsJson(context)
        chatList   = chat
        folderList = folder
        return folder
    }

    fun getTop240List(context: Context): List<EmojiEntry> {
        top240List?.let { return it }
        // The top list comes from its own asset.
        return loadArrayJson(context, "top240_emoji.json").also { top240List = it }
    }

    fun resolveEmojiTheme(userPref: String, roomOverride: String?): String {
        // Matching ignores case, but the override is returned as given, so "noto" stays lowercase;
        // getEmojiSvg lowercases it anyway.
        if (roomOverride != null && IconPackPrefs.EMOJI_THEMES.any { it.equals(roomOverride, true) })
            return roomOverride
        if (IconPackPrefs.EMOJI_THEMES.any { it.equals(userPref, true) })
            return userPref
        // When neither value is recognised, the fixed default is used.
        return "Noto"
    }

    fun emojiToCodepoint(emoji: String): String {
        val cps = mutableListOf<Int>()
        var i = 0
        while (i < emoji.length) {
            val cp = emoji.codePointAt(i)
            if (cp != 0xFE0F) cps.add(cp) // strip variation selector
            // charCount is 2 for code points above U+FFFF, which steps over both surrogate halves.
            i += Character.charCount(cp)
        }
        return cps.joinToString("-") { it.toString(16) }
    }

    /**
     * Example: "41-42" gives "AB". Any part that fails to parse or isn't a valid code point makes
     * the whole result the fallback glyph.
     */
    fun cpToEmoji(cp: String): String =
        try { cp.split("-").map { it.trim().toInt(16) }.joinToString("") { String(Character.toChars(it)) } }
        catch (_: Exception) { "📁" }

    /**
     * Any failure, not only a missing asset, gives null.
     */
    private fun tryOpen(context: Context, path: String): InputStream? =
        try { context.assets.open(path) } catch (_: Exception) { null }

    private fun loadCategoriesJson(context: Context): List<EmojiCategory> {
        val stream = tryOpen(context, "emoji_lists.json") ?: return emptyList()
        val raw = try { stream.bufferedReader().use { it.readText() } } catch (_: Exception) { return emptyList() }
        return try {
            val root = JSONObject(raw)
            // Without a "categories" array the result is an empty list.
            val cats = root.optJSONArray("categories") ?: return emptyList()
            (0 until cats.length()).mapNotNull { i ->
                runCatching {
                    val o = cats.getJSONObject(i)
                    // Categories without an id are skipped; the label falls back to the id and the
                    // icon to a fixed codepoint string.
                    val id = o.optString("id").ifEmpty { return@runCatching null }
                    EmojiCategory(id, o.optString("label").ifEmpty { id }, o.optString("icon").ifEmpty { "1f600" }, parseEmojiArray(o.optJSONArray("emoji")))
                }.getOrNull()
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun loadEmojiListsJson(context: Context): Pair<List<EmojiEntry>, List<EmojiEntry>> {
        val stream = tryOpen(context, "emoji_lists.json")
            ?: return emptyList<EmojiEntry>() to emptyList()
        val raw = try { stream.bufferedReader().use { it.readText() } } catch (_: Exception) {
            return emptyList<EmojiEntry>() to emptyList()
        }
        try {
            val root = JSONObject(raw)
            val chat   = parseEmojiArray(root.optJSONArray("chat"))
            val folder = parseEmojiArray(root.optJSONArray("folder"))
            // An object whose two lists are both empty or absent falls through to the array form
            // below.
            if (chat.isNotEmpty() || folder.isNotEmpty()) return chat to folder
        } catch (_: Exception) {}
        return try {
            // A bare array serves as both the chat and the folder list.
            val arr = parseEmojiArray(JSONArray(raw))
            arr to arr
        } catch (_: Exception) { emptyList<EmojiEntry>() to emptyList() }
    }

    private fun loadArrayJson(context: Context, path: String): List<EmojiEntry> {
        val stream = tryOpen(context, path) ?: return emptyList()
        val raw = try { stream.bufferedReader().use { it.readText() } } catch (_: Exception) { return emptyList() }
        // The whole document is tried as an array first; an empty result falls through to the
        // object form.
        try { val arr = parseEmojiArray(JSONArray(raw)); if (arr.isNotEmpty()) return arr } catch (_: Exception) {}
        return try {
            val root = JSONObject(raw)
            // The first of these keys holding a non-empty array wins.
            listOf("emojis", "data", "list", "items", "emoji").firstNotNullOfOrNull { key ->
                root.optJSONArray(key)?.let { parseEmojiArray(it).takeIf { list -> list.isNotEmpty() } }
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    private fun parseEmojiArray(arr: JSONArray?): List<EmojiEntry> {
        arr ?: return emptyList()
        // Entries that aren't objects or lack an emoji are dropped without failing the rest.
        return (0 until arr.length()).mapNotNull { i ->
            runCatching { parseEmojiEntry(arr.getJSONObject(i)) }.getOrNull()
        }
    }

    private fun parseEmojiEntry(obj: JSONObject): EmojiEntry? {
        // optString returns "" for a missing key, so the first non-empty key wins.
        val emoji = listOf("emoji", "char", "character").firstNotNullOfOrNull { key ->
            obj.optString(key).takeIf { it.isNotEmpty() }
        } ?: return null
        val rawCp = listOf("cp", "codes", "unicode", "hexcode", "unified", "codepoint").firstNotNullOfOrNull { key ->
            obj.optString(key).takeIf { it.isNotEmpty() }
        }
        val cp = when {
            // Example: "ABC DEF" or "ABC_DEF" becomes "abc-def", the same form emojiToCodepoint
            // produces.
            rawCp != null -> rawCp.lowercase().replace(" ", "-").replace("_", "-")
            else          -> emojiToCodepoint(emoji)
        }
        // An emoji made only of U+FE0F gives "" and is dropped.
        return if (cp.isNotEmpty()) EmojiEntry(emoji, cp) else null
    }
}
