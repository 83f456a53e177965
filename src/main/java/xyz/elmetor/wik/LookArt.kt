/*
 * Decides how each named picture is drawn: the APK's baked drawable, a fallback view, or served
 * art laid over either of them. picture is the entry point. When there is no served art, unserved
 * reuses a "key|hash" record that fetched writes to shared preferences. Otherwise load fills an
 * ImageView from the memory cache, then the disk cache, then the network. Bytes are shown only
 * when the first 12 hex digits of their SHA-1 equal the expected hash. The baked manifest is
 * parsed once into mBaked, and async loads run only when the Context is a LifecycleOwner.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * How a look's pictures are rendered. The APK's baked drawable is the floor: when the
 * config's `v=` hash equals the baked manifest's hash for a picture, the baked drawable
 * renders at once with no network. When the hash differs, the served bytes are fetched
 * (or read from the disk cache) and rendered over the baked picture or the fallback only
 * if their SHA-1 prefix equals that hash. Every failure keeps the baked or fallback picture.
 */
object LookArt {

    private const val TAG = "WikConfig"
    /**
     * Prepended to every ImageCache key this object builds, so the same string names the memory
     * entry, the disk entry and the remembered record.
     */
    const val KEY_PREFIX = "badge-art:"

    /**
     * Lowercase digits, so a digest prefix can equal a hash that HASH_RE accepts.
     */
    private const val HEX = "0123456789abcdef"

    /** Picture name -> its baked `v=` hash, read from the raw baked_art manifest. */
    @Volatile private var mBaked: Map<String, String>? = null

    /** Target size for art decodes and their memory-cache entries. */
    private const val ART_DIM = 512

    /** The `v=` hash of the baked picture named [name], or null when the manifest has none. */
    fun bakedHash(ctx: Context, name: String): String? = baked(ctx)[name]

    private fun baked(ctx: Context): Map<String, String> {
        // The first call stores the map, and later calls return it without touching resources.
        mBaked?.let { return it }
        val map = HashMap<String, String>()
        try {
            val json = ctx.resources.openRawResource(R.raw.baked_art)
                .use { it.readBytes().toString(Charsets.UTF_8) }
            val obj = JSONObject(json)
            val it = obj.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = obj.optString(k, "")
                // Values that are not exactly 12 lowercase hex digits are dropped, so bakedHash
                // returns null for them and picture never treats them as a match.
                if (HASH_RE.matches(v)) map[k] = v
            }
            Log.i(TAG, "baked art manifest: ${map.size} pictures")
        } catch (e: Exception) {
            Log.w(TAG, "baked art manifest unreadable: ${e.message} -- every served picture is fetched")
        }
        // An empty map is stored on failure too, so the manifest is not reread and every served
        // picture goes through load.
        mBaked = map
        return map
    }

    /**
     * The picture composer: [fallback] builds the static picture used when there is no
     * baked drawable for [name]. When [served] names art whose hash equals the baked hash,
     * the baked drawable renders synchronously; otherwise the served bytes are verified
     * against the hash and rendered over the baked drawable or the fallback.
     */
    fun picture(ctx: Context, name: String, served: ConfigSets.Art?, fallback: () -> View): View {
        // getIdentifier returns 0 when no drawable has this name, and 0 means "no baked drawable"
        // throughout.
        val bakedRes = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
        if (served == null) return unserved(ctx, name, bakedRes, fallback)
        val hash = served.hash
        // An unmatchable hash could never pass verified, so nothing is fetched.
        if (!HASH_RE.matches(hash)) {
            if (!mSaid) {
                mSaid = true
                Log.w(TAG, "art ${served.url} carries no checkable v= -- the APK's picture stays")
            }
            return if (bakedRes != 0) bakedView(ctx, bakedRes) else fallback()
        }
        // For example, manifest "abcdef012345" and served hash "abcdef012345" give the baked
        // drawable at once, with no cache or network access.
        if (bakedRes != 0 && bakedHash(ctx, name) == hash) return bakedView(ctx, bakedRes)
        val key = KEY_PREFIX + ImageCache.keyFor(served.url, served.version)
        // The baked ImageView itself is the load target, so the served art replaces the baked
        // picture only once it verifies and decodes. Without a baked drawable, the fallback sits
        // underneath and is hidden on success.
        return if (bakedRes != 0) bakedView(ctx, bakedRes).also {
            load(ctx, it, name, key, served.url, hash, null)
        } else layered(ctx, fallback()) { iv, under -> load(ctx, iv, name, key, served.url, hash, under) }
    }

    private fun unserved(ctx: Context, artId: String, bakedRes: Int, fallback: () -> View): View {
        if (bakedRes != 0) return bakedView(ctx, bakedRes)
        // A picture fetched and checked before: its stored cache key and hash let it render
        // from the disk cache over the fallback; nothing is fetched here.
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val remembered = prefs.getString(artId, null)
        // Splits at the last '|'. "badge-art:x|abcdef012345" gives key "badge-art:x" and hash
        // "abcdef012345". A value with no '|' yields two empty strings and falls through to the
        // fallback.
        val key = remembered?.substringBeforeLast('|', "") ?: ""
        val hash = remembered?.substringAfterLast('|', "") ?: ""
        if (key.isNotBlank() && HASH_RE.matches(hash)) {
            // fetchUrl is null here, so only the disk cache can supply bytes.
            return layered(ctx, fallback()) { iv, under -> load(ctx, iv, artId, key, null, hash, under) }
        }
        return fallback()
    }

    private fun bakedView(ctx: Context, res: Int): ImageView = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(res)
    }

    /** The overlay idiom: the static picture STAYS underneath, the art decodes on top per key. */
    private fun layered(ctx: Context, under: View, fill: (ImageView, View) -> Unit): View {
        val overlay = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val container = android.widget.FrameLayout(ctx)
        container.addView(under, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(overlay, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        fill(overlay, under)
        return container
    }

    /** Logs the uncheckable-hash warning only once. */
    @Volatile private var mSaid = false

    private fun load(ctx: Context, iv: ImageView, artId: String, key: String,
                     fetchUrl: String?, hash: String, placeholder: View?) {
        // If a later load on the same view sets a different key, this load's result is discarded
        // by the tag check on the main thread.
        iv.tag = key
        // A memory hit renders synchronously and hides the placeholder. Only decoded, verified
        // bitmaps are ever put there.
        ImageCache.memoryGet(key, ART_DIM)?.let {
            iv.setImageBitmap(it)
            placeholder?.visibility = View.GONE
            return
        }
        // Without a LifecycleOwner nothing is loaded, and the baked or fallback picture stays.
        val owner = ctx as? LifecycleOwner ?: return
        val app = ctx.applicationContext
        owner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Disk bytes are rechecked on every read. Bytes that fail fall through to a fresh
                // fetch.
                val bytes = ImageCache.diskGet(app, key)?.takeIf { verified(it, hash) }
                    ?: fetched(app, artId, key, fetchUrl, hash)
                    ?: return@launch // floor kept: the static picture beneath renders
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                // Bytes that are not a decodable image leave the bounds non-positive, so the load
                // stops here.
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return@launch
                var sample = 1
                // Halves while the longer side stays at least ART_DIM. For 2048x1536, sample goes
                // 2 then 4 (2048/8=256 stops it), giving a 512x384 decode.
                while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= ART_DIM) sample *= 2
                val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@launch
                ImageCache.memoryPut(key, ART_DIM, full)
                // The view is touched only on the main thread.
                withContext(Dispatchers.Main) {
                    if (iv.tag == key) {
                        iv.setImageBitmap(full)
                        placeholder?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a network or decode exception, keeps whatever is already
                // shown.
                Log.w(TAG, "art $artId did not load: ${e.message} -- the placeholder stays")
            }
        }
    }

    /**
     * Fetches [fetchUrl] and verifies the bytes against [hash]; only verified bytes are
     * cached on disk and recorded. Bytes that are not the advertised ones are refused whole.
     */
    private fun fetched(app: Context, artId: String, key: String, fetchUrl: String?, hash: String): ByteArray? {
        // A null URL comes from the unserved path, which never goes to the network.
        val url = fetchUrl ?: return null
        val bytes = ConfigSets.fetchBytes(url) ?: return null
        if (!verified(bytes, hash)) {
            Log.w(TAG, "art $artId refused: its bytes are not v=$hash -- the placeholder stays")
            return null
        }
        // Only verified bytes reach the disk cache and the record, which lets unserved show them
        // later when no art is served.
        ImageCache.diskPut(app, key, bytes)
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(artId, "$key|$hash").apply()
        Log.i(TAG, "art $artId served v=$hash (not the baked picture) -- fetched and checked")
        return bytes
    }

    /** The hash law for bytes: first 12 hex digits of the SHA-1 of the bytes. */
    private fun verified(bytes: ByteArray, hash: String): Boolean {
        val md = java.security.MessageDigest.getInstance("SHA-1").digest(bytes)
        val sb = StringBuilder(40)
        for (b in md) {
            val x = b.toInt() and 0xff
            sb.append(HEX[x ushr 4]).append(HEX[x and 0xf])
        }
        // SHA-1 gives 20 bytes, or 40 hex characters, and only the first 12 are compared against
        // hash.
        return sb.substring(0, 12) == hash
    }

    private const val PREFS = "wik_look_art"
    /**
     * Anchored, so only exactly 12 lowercase hex digits match.
     */
    private val HASH_RE = Regex("^[0-9a-f]{12}$")
}
