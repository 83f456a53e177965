/*
 * Holds the hashtag state for the signed-in account and draws hashtag faces. The state is the
 * server's favourites, at most one temporary non-favourite visit, a map of visits keyed by tag,
 * and the tag now on screen. Every change a list would show increments version, so readers can
 * compare counters instead of lists. scan finds hashtags in text, and open resolves a key against
 * a server on the IO dispatcher, then starts MainActivity on the main thread. tile draws a cached
 * squircle bitmap with the name, and the face helpers pick that tile or a custom icon.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

object WikHashtags {

    const val TAG = "WikTag"

    /**
     * A match needs '#' not preceded by a letter, digit, '_', '&', '/' or '#', so "a#b", "&#…",
     * "/#x" and "##x" do not match; group 1 is the run of letters, digits and underscores after
     * it.
     */
    private val TAG_RE = Pattern.compile("(?<![\\p{L}\\p{N}_&/#])#([\\p{L}\\p{N}_]+)")

    private const val TILE_TEXT_WIDTH = 0.82f   // of the side
    private const val TILE_TEXT_MAX = 0.40f     // of the side
    /**
     * Long names shrink only to this floor; beyond it they are ellipsized.
     */
    private const val TILE_TEXT_MIN = 0.14f     // of the side

    private const val TILE_TEXT_CENTRE = 0.36f  // vertical centre of the name, as a fraction of the side

    private const val TILE_CACHE = 48

    /**
     * sizeOf is not overridden, so the cache holds up to 48 bitmaps whatever their size.
     */
    private val tiles = LruCache<String, Bitmap>(TILE_CACHE)

    /**
     * Keyed by Visit.tag, not by id.
     */
    private val known = ConcurrentHashMap<String, Visit>()

    @Volatile
    var version: Int = 0
        private set

    /**
     * At most one visit that is shown but not a favourite.
     */
    @Volatile var temporary: Visit? = null
        private set

    @Volatile private var favs: List<Visit> = emptyList()

    fun favourites(): List<Visit> = favs

    /**
     * Tag of the hashtag now shown, or "" when none is.
     */
    @Volatile var onScreen: String = ""

    /**
     * Resets every piece of state together and bumps version once.
     */
    fun forgetAccount() {
        temporary = null
        favs = emptyList()
        known.clear()
        onScreen = ""
        version++
        Log.i(TAG, "account changed: hashtag favourites and visits forgotten")
    }

    fun remember(v: Visit) {
        known[v.tag] = v
    }

    fun visit(key: String): Visit? = known[key]

    private fun isFavourite(id: String) = favs.any { it.id == id }

    /**
     * A favourite never becomes temporary, and re-entering the current temporary leaves version
     * alone. A different non-favourite replaces the earlier temporary.
     */
    fun enter(v: Visit) {
        remember(v)
        onScreen = v.tag
        if (!isFavourite(v.id) && temporary?.id != v.id) {
            temporary = v
            version++
        }
        Log.i(TAG, "enter key=${v.tag} favourite=${isFavourite(v.id)} temporary=${temporary?.tag ?: "-"}")
    }

    /**
     * Does nothing when there is no temporary; onScreen is cleared only if it showed that
     * temporary.
     */
    fun dropTemporary(why: String) {
        val x = temporary ?: return
        if (onScreen == x.tag) onScreen = ""
        temporary = null
        version++
        Log.i(TAG, "leave key=${x.tag} why=$why favourite=false")
    }

    /**
     * Clears the temporary only when it is this visit; favourites are untouched.
     */
    fun leave(v: Visit, why: String) {
        if (onScreen == v.tag) onScreen = ""
        if (temporary?.id == v.id) {
            temporary = null
            version++
        }
        Log.i(TAG, "leave key=${v.tag} why=$why favourite=${isFavourite(v.id)}")
    }

    /**
     * The list is rebuilt without v and v is appended when on, so a favourite never appears twice
     * and re-adding moves it to the end. Unfavouriting the hashtag on screen turns it into the
     * temporary, so it stays listed until left.
     */
    fun setFavourite(v: Visit, on: Boolean) {
        remember(v.copy(favourite = on))
        val list = favs.filterNot { it.id == v.id }.toMutableList()
        if (on) {
            list += v.copy(favourite = true)
            if (temporary?.id == v.id) temporary = null
        } else if (onScreen == v.tag) temporary = v.copy(favourite = false)
        favs = list
        version++
        Log.i(TAG, "favourite key=${v.tag} on=$on favourites=${favs.size} temporary=${temporary?.tag ?: "-"}")
    }

    /**
     * Returns true only when the favourites actually changed. A feature flag that is off, no
     * social origin, a failed read or a null answer all return false and keep the old list.
     * Cancellation is rethrown so the calling coroutine still cancels.
     */
    fun refreshFavourites(context: Context): Boolean {
        if (!WikFeatures.isOn("hashtags")) return false
        val ctx = context.applicationContext
        val origin = WikApi.socialOrigin(ctx) ?: return false
        val ids = try {
            WikApi.favouriteHashtags(ctx, origin)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.w(TAG, "favourites not read from ${RoomRegistry.hostOf(origin)}: $e")
            return false
        }
        if (ids == null) {
            Log.i(TAG, "favourites: ${RoomRegistry.hostOf(origin)} names no hashtags")
            return false
        }
        val fresh = ids.map { Visit.of(origin, it).copy(favourite = true) }
        // Visit is a data class, so this compares by value and order; the same favourites in the
        // same order count as no change.
        if (fresh == favs) return false
        favs = fresh
        fresh.forEach { remember(it) }
        // A temporary that is now a favourite is no longer temporary.
        if (temporary?.let { t -> fresh.any { it.id == t.id } } == true) {
            temporary = null
        }
        version++
        Log.i(TAG, "favourites restored n=${fresh.size} from ${RoomRegistry.hostOf(origin)}")
        return true
    }

    /**
     * start is the index of '#', end is exclusive, and key is the keyOf form of the body.
     */
    class Hit(val start: Int, val end: Int, val key: String)

    /**
     * Hits whose '#' falls inside any inclusive skip range are dropped. A body needs 2 to 40 code
     * points and at least one letter, so "#1" and "#2024" are ignored. Only 10 distinct keys are
     * accepted, but repeats of an accepted key keep producing hits; with 11 distinct tags the 11th
     * is skipped, while a later repeat of the 3rd is still returned.
     */
    fun scan(text: String, skip: List<IntRange>): List<Hit> {
        /**
         * Fast path: text with no '#' cannot match.
         */
        if (text.indexOf('#') < 0) return emptyList()
        val out = ArrayList<Hit>()
        val seen = HashSet<String>()
        val m = TAG_RE.matcher(text)
        while (m.find()) {
            val s = m.start()
            if (skip.any { s <= it.last && it.first <= s }) continue
            val name = m.group(1) ?: continue
            val codepoints = name.codePointCount(0, name.length)
            if (codepoints !in 2..40 || !hasLetter(name)) continue
            val key = keyOf(name)
            if (key in seen) {
                out.add(Hit(s, m.end(), key))
                continue
            }
            if (seen.size >= 10) continue
            seen.add(key)
            out.add(Hit(s, m.end(), key))
        }
        return out
    }

    /**
     * Steps by code point, so a letter outside the BMP (a surrogate pair) is tested as one
     * character.
     */
    private fun hasLetter(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (Character.isLetter(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /**
     * NFC folds composed and decomposed forms together, and Locale.ROOT keeps lowercasing
     * independent of the device locale, so "#Café" and "café" give one key.
     */
    fun keyOf(body: String): String =
        Normalizer.normalize(body.removePrefix("#"), Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * A post origin that has no feature map is treated as having hashtags on; one with a map needs
     * the flag on there. Otherwise the global flag must be on, and the social origin is used.
     */
    fun open(context: Context, key: String, postOrigin: String? = null) {
        val activity = WikLinks.activityOf(context)
        if (activity == null) {
            Log.w(TAG, "tap key=$key: no activity behind the view -- nothing opened")
            return
        }
        val post = postOrigin?.trim().orEmpty()
        val unmapped = post.isNotEmpty() && !WikFeatures.hasMap(post)
        val onPost = post.isNotEmpty() && (unmapped ||
            WikFeatures.isOn("hashtags", post))
        if (!onPost && !WikFeatures.isOn("hashtags")) {
            Log.i(TAG, "tap key=$key: flag hashtags off (post=${if (post.isEmpty()) "-" else RoomRegistry.hostOf(post)}) -- nothing opened")
            return
        }
        Log.i(TAG, "tap key=$key")
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch(Dispatchers.IO) {
            var origin = ""
            var room: WikApi.Hashtag? = null
            var toast = ""
            try {
                // Chosen inside the try so a failure here also ends in a toast.
                origin = if (onPost) post else WikApi.socialOrigin(ctx).orEmpty()
                Log.i(TAG, "open key=$key origin=${if (origin.isBlank()) "-" else RoomRegistry.hostOf(origin)} " +
                    "via=${if (unmapped) "post-unmapped" else if (onPost) "post" else if (origin.isBlank()) "none" else "social"} " +
                    "post=${if (post.isEmpty()) "-" else RoomRegistry.hostOf(post)}")
                if (origin.isBlank()) toast = tr(R.string.wall_no_server_this_phone_knows_carries_label)
                else room = WikApi.hashtag(ctx, origin, key).room
            } catch (c: CancellationException) {
                throw c
            } catch (e: ApiError) {
                room = null
                Log.i(TAG, "open key=$key -> ${if (e.code == 404) "unknown" else "failed ${e.code} ${e.error}"}")
                // A 404 means the server does not know the tag.
                toast = if (e.code == 404) tr(R.string.hashtag_unknown_toast_format, key)
                        else tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: IOException) {
                room = null
                Log.w(TAG, "open key=$key -> failed: $e")
                toast = tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
            } catch (e: Exception) {
                room = null
                Log.w(TAG, "open key=$key -> unreadable answer: $e")
                toast = tr(R.string.hashtag_answer_unreadable_label)
            }
            // Copied to a val so the null check below smart-casts inside the lambda.
            val found = room
            withContext(Dispatchers.Main) {
                // The network call may outlast the activity; nothing is shown then.
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                if (found == null) {
                    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
                    return@withContext
                }
                // Remembered before navigating so visit(tag) finds it from the opened screen.
                remember(Visit.of(origin, found))
                Log.i(TAG, "open key=$key -> content on ${RoomRegistry.hostOf(origin)}")
                activity.startActivity(MainActivity.hashtag(activity, found.tag, origin))
            }
        }
    }

    /**
     * The token in iv.tag lets a recycled ImageView, rebound to another hashtag, ignore a late
     * bitmap. The hashtag mark is set as foreground whatever the face.
     */
    fun faceInto(scope: CoroutineScope, iv: ImageView, origin: String, icon: String, display: String, px: Int) {
        val ctx = iv.context
        iv.foreground = IdentityIcon.hashtagMark(ctx)
        val token = "hashtag:$icon:$display"
        iv.tag = token
        faceBitmap(scope, ctx, origin, icon, display, px) { bmp ->
            if (iv.tag == token) iv.setImageBitmap(bmp)
        }
    }

    /**
     * Custom icon ids go to IdentityIcon.render. Anything else must be exactly "hashtag", or
     * require throws IllegalArgumentException, and the tile is delivered synchronously.
     */
    fun faceBitmap(scope: CoroutineScope, context: Context, origin: String, icon: String, display: String, px: Int, onReady: (Bitmap) -> Unit) {
        if (IconPackManager.customIconId(icon) != null) {
            IdentityIcon.render(scope, context, origin, icon, px, onReady)
        } else {
            require(icon == "hashtag") { "hashtag icon $icon" }
            onReady(tile(context, display, px))
        }
    }

    /**
     * Adds a new ImageView filling the slot (-1 is MATCH_PARENT) on every call; existing children
     * are not removed.
     */
    fun faceSlot(scope: CoroutineScope, slot: FrameLayout, origin: String, icon: String, display: String, px: Int) {
        val iv = ImageView(slot.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        slot.addView(iv, FrameLayout.LayoutParams(-1, -1))
        faceInto(scope, iv, origin, icon, display, px)
    }

    /**
     * The cache key includes both colours, so a theme change draws a new tile. The returned bitmap
     * is the cached instance, shared by all callers.
     */
    fun tile(context: Context, display: String, px: Int): Bitmap {
        // A zero or negative px still yields a 1×1 bitmap.
        val side = px.coerceAtLeast(1)
        val theme = ThemeModule.get()
        val fill = theme.accentDark()
        val ink = theme.inkOn(fill)
        val name = display.removePrefix("#")
        val key = "$name|$side|$fill|$ink"
        tiles.get(key)?.let { return it }
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val f = side.toFloat()
        canvas.drawPath(WikShape.squircle(f, f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill })
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            textAlign = Paint.Align.CENTER
        }
        WikFonts.paint(paint, context, true)
        val maxWidth = f * TILE_TEXT_WIDTH
        paint.textSize = f * TILE_TEXT_MAX
        val wide = paint.measureText(name)
        if (wide > maxWidth) {
            // Scales the size linearly to fit. For side 100 the width limit is 82 and the start
            // size 40; a measured width of 164 gives 40·82/164 = 20, floored at 14.
            paint.textSize = (paint.textSize * maxWidth / wide).coerceAtLeast(f * TILE_TEXT_MIN)
        }
        // Measured again because the floor can leave the name too wide, and then it is cut with an
        // ellipsis.
        val label = if (paint.measureText(name) > maxWidth)
            TextUtils.ellipsize(name, paint, maxWidth, TextUtils.TruncateAt.END).toString()
        else name
        val metrics = paint.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on 36%
        // of the side.
        canvas.drawText(label, f / 2f, f * TILE_TEXT_CENTRE - (metrics.ascent + metrics.descent) / 2f, paint)
        tiles.put(key, bmp)
        return bmp
    }

    /**
     * id and tag are separate: favourites and the temporary match on id, while known and onScreen
     * use tag.
     */
    data class Visit(
        val origin: String,
        val id: String,
        val tag: String,
        val display: String,
        val icon: String,
        val favourite: Boolean,
    ) {
        /**
         * Always exactly one leading '#', whether or not display has one.
         */
        val title: String get() = "#" + display.removePrefix("#")

        companion object {
            fun of(origin: String, h: WikApi.Hashtag) =
                Visit(origin, h.id, h.tag, h.display, h.icon, h.favourite)
        }
    }
}
