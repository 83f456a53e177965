/*
 * Turns a person's avatar into an identity key, renders that key into a bitmap or an ImageView,
 * and builds the small corner drawables laid over avatars: follow marks, request and system
 * letters, the on-air pulse, and the call, lock and hashtag cues. My own avatar lives in volatile
 * fields backed by shared preferences. setMine keeps a superseded value from coming back and tells
 * watchers on the main thread. Rendering starts from valueOf. render then either hands back a
 * ready icon-pack bitmap, decodes bundled bot art through a small cache, or renders on
 * Dispatchers.IO and posts the result to Main. On-air badges are cached per list, id, accent and
 * theme mode, owned by one host view through a weak reference, and started or stopped as that view
 * attaches, detaches or scrolls into sight.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object IdentityIcon {

    /**
     * Log tag shared by every on-air badge start and stop line below.
     */
    const val AIR_TAG = "WikAir"

    /**
     * Preferences file opened with MODE_PRIVATE by loadMine, setMine and forgetMine.
     */
    private const val PREFS = "wik_identity"
    /**
     * Removed rather than written blank when my avatar is cleared, so loadMine's "" default stands
     * for no avatar.
     */
    private const val KEY_MINE = "my_avatar_v2"

    /** The server my remembered avatar was set against. `""` = not remembered. */
    private const val KEY_MINE_ORIGIN = "my_avatar_origin_v2"

    /** How much the mic disc grows at full level. */
    private const val MIC_LEVEL_GROW = 0.08333337f

    /** Unit squircle every corner disc is drawn from. */
    private val markDiscUnit: Path by lazy(LazyThreadSafetyMode.NONE) { WikShape.squircle(1f, 1f) }

    /** Draws the corner disc of radius [r] centred on ([cx], [cy]). */
    private fun drawMarkDisc(canvas: Canvas, cx: Float, cy: Float, r: Float, paint: Paint) {
        // The unit path is scaled by the diameter after moving the origin to the disc's top-left
        // corner, so a path laid out in a 1×1 box lands on (cx−r, cy−r)..(cx+r, cy+r). For
        // example, r = 12 at (20, 30) gives a translate to (8, 18) and a scale of 24.
        val d = 2f * r
        // The save count lets restoreToCount undo exactly this translate and scale, so the
        // caller's canvas state is unchanged afterwards.
        val save = canvas.save()
        canvas.translate(cx - r, cy - r)
        canvas.scale(d, d)
        canvas.drawPath(markDiscUnit, paint)
        canvas.restoreToCount(save)
    }

    /**
     * My avatar in memory, with "" meaning none. valueOf only falls back to it when it is
     * non-blank. It is volatile so a value written on one thread is seen by renders on another.
     */
    @Volatile private var mMine: String = ""

    /**
     * Trimmed and stripped of trailing slashes by setMine. It is "" whenever the avatar is blank.
     */
    @Volatile private var mMineOrigin: String = ""

    /** Invoked on the main thread whenever my avatar changes. */
    private val mineWatchers = CopyOnWriteArrayList<() -> Unit>()

    /**
     * The avatar replaced by the last authoritative change, which rememberMine refuses to adopt
     * again. It is held only in memory, so it starts out "" in every process.
     */
    @Volatile private var mSuperseded: String = ""

    /** Prefix of the value [valueOf] gives a known bot account. */
    private const val BOT_ART_PREFIX = "bot:"

    /** Bundled art for a known bot account, or 0. [valueOf] tags it and [botPicture] draws it. */
    private fun botArt(account: String): Int = when (account) {
        "EP2ZhoYbA7qzvLaY2PDGrU1BxVziXDkkriZvDeSjKATo" -> R.drawable.bot_safety
        "6B9CB4zSmpgMPMgb5GtBn7zFfJdFVKYYshd1RJABsZN8" -> R.drawable.ic_clipboard
        "HzBt64aDGA449Cyxvn9agUUi4Br9bcrqDGQZkoT3sLCD" -> R.drawable.bot_calls
        "3WfbYYS46bpgskutV5oSZbwCxwL2BHqtc3WasRWHHjz2" -> R.drawable.bot_filetransfer
        else -> 0
    }

    /** The identity key a person gets: a known bot → [BOT_ART_PREFIX] + account; otherwise
     *  `avatar`, or, when that's blank, my own avatar if [mine], else `1f464`. */
    fun valueOf(avatar: String, mine: Boolean = false, account: String = ""): String =
        if (botArt(account) != 0) "$BOT_ART_PREFIX$account"
        else avatar.ifBlank { if (mine && mMine.isNotBlank()) mMine else "1f464" }

    /** Reads my avatar and its origin from the prefs. */
    fun loadMine(context: Context) {
        // Uses the application context so the lookup holds no activity. The elvis keeps both
        // fields non-null because getString is declared nullable.
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        mMine       = p.getString(KEY_MINE,        "") ?: ""
        mMineOrigin = p.getString(KEY_MINE_ORIGIN, "") ?: ""
    }

    /**
     * Returns what loadMine or setMine last stored, or "" when no avatar is set.
     */
    fun mineOrigin(): String = mMineOrigin

    /**
     * The membership check means a watcher added twice still runs once per change.
     */
    fun watchMine(w: () -> Unit) { if (w !in mineWatchers) mineWatchers.add(w) }

    /**
     * Removal matches by equality, so the same lambda instance given to watchMine must be passed
     * here.
     */
    fun unwatchMine(w: () -> Unit) { mineWatchers.remove(w) }

    /**
     * Returns early when no one is watching, so no handler is allocated.
     */
    private fun mineChanged() {
        if (mineWatchers.isEmpty()) return
        // Posted to the main looper, so watchers always run on Main even when the change came from
        // a background thread. The list is read when the block runs, so watchers added or removed
        // in between are honoured.
        Handler(Looper.getMainLooper()).post { for (w in mineWatchers) w() }
    }

    /**
     * Stores my avatar and its origin. An [authoritative] change remembers the avatar it
     * replaced; a non-authoritative one ignores a blank value and that superseded one.
     */
    private fun setMine(context: Context, avatar: String, authoritative: Boolean, origin: String = "") {
        // An unchanged value is a complete no-op. Neither the supersede guard nor the watchers are
        // touched, even for an authoritative call.
        if (avatar == mMine) return
        if (authoritative) {
            // Records the replaced value, blank included, before it is overwritten.
            mSuperseded = mMine
        } else if (avatar.isBlank() || avatar == mSuperseded) {
            // Example: learnMine("b") while mine is "a" sets the guard to "a". A later
            // rememberMine("a") stops here, while rememberMine("c") is adopted, and the guard
            // stays "a".
            return
        }
        mMine = avatar
        // The origin is normalised: " host// " is trimmed to "host//" and then trimEnd drops every
        // trailing slash, leaving "host". A blank avatar forces "".
        mMineOrigin = if (avatar.isBlank()) "" else origin.trim().trimEnd('/')
        val editor = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
        // Clearing removes both keys, so a later loadMine reads its "" defaults.
        if (avatar.isBlank()) {
            editor.remove(KEY_MINE).remove(KEY_MINE_ORIGIN).apply()
        } else {
            // apply writes asynchronously. The fields above are already updated, so readers in
            // this process see the new value at once.
            editor.putString(KEY_MINE, avatar).putString(KEY_MINE_ORIGIN, mMineOrigin).apply()
        }
        // Watchers are told only after both the fields and the editor are updated.
        mineChanged()
    }

    /** Adopts a value non-authoritatively: blank and superseded values are ignored. */
    fun rememberMine(context: Context, avatar: String, origin: String = "") = setMine(context, avatar, false, origin)

    /**
     * Authoritative: overwrites my avatar, blank included, and marks the replaced one
     * superseded. Distinct from [rememberMine], which refuses the superseded value.
     */
    fun learnMine(context: Context, avatar: String, origin: String = "") = setMine(context, avatar, true, origin)

    /** Clears my avatar, its origin and the supersede guard. */
    fun forgetMine(context: Context) {
        // Also empties the supersede guard, so a later rememberMine may adopt any value again.
        // Unlike setMine, it notifies watchers even when nothing was set.
        mMine = ""
        mSuperseded = ""
        mMineOrigin = ""
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_MINE).remove(KEY_MINE_ORIGIN).apply()
        mineChanged()
    }

    /** The corner marker for [account]. A request beats the follow graph. */
    fun markerOf(account: String, request: Boolean = false): Marker = when {
        // A pending request wins whatever the follow graph says.
        request                                   -> Marker.REQUEST
        // Checked before either one-way case: with FOLLOWING first, a mutual relation would never
        // reach MUTUAL.
        IdentityRepository.isFollowing(account) && IdentityRepository.followsMe(account) -> Marker.MUTUAL
        IdentityRepository.isFollowing(account)                      -> Marker.FOLLOWING
        IdentityRepository.followsMe(account)                        -> Marker.FOLLOWS_ME
        else                                             -> Marker.NONE
    }

    /**
     * Delivers a bitmap for value through onReady. The callback runs at once on the calling thread
     * when a result is ready, or later on Main, and never runs for a blank value or a failed
     * render. Background work runs in scope, so cancelling the scope drops the pending callback.
     */
    fun render(
        scope: CoroutineScope,
        context: Context,
        origin: String,
        value: String,
        sizePx: Int,
        onReady: (Bitmap) -> Unit
    ) {
        // A blank value gets no callback at all, so callers must not wait for one.
        if (value.isBlank()) return
        // Bot art comes straight from the bundled resource, not the icon pack.
        if (value.startsWith(BOT_ART_PREFIX)) {
            // The account is passed without the prefix, which is the form botArt matches on.
            botPicture(scope, context, value.removePrefix(BOT_ART_PREFIX), sizePx,
                onReady)
            return
        }
        // The app context: the background work may outlive the calling activity.
        val app  = context.applicationContext
        // The emoji theme is part of both the ready lookup and the render below, so a theme change
        // looks for a different icon.
        val tone = IconPackPrefs.getEmojiTheme(app)
        // A ready icon is handed back at once; otherwise it's rendered off the main thread.
        IconPackManager.peekIconFramed(app, value, tone, sizePx)?.let { onReady(it); return }
        // The renderer returns null on failure, which ends the job without a callback.
        scope.launch(Dispatchers.IO) {
            val bp = IconPackManager.renderIconFramed(app, origin, value, tone, sizePx) ?: return@launch
            // onReady is switched to Main because callers such as into touch views in it.
            withContext(Dispatchers.Main) { onReady(bp) }
        }
    }

    // Cleared wholesale once it reaches BOT_CACHE_MAX entries.
    private const val BOT_CACHE_MAX = 16
    /**
     * Keyed "<mode word>|<account>|<size>". Entries are only written inside botPicture's Main
     * block.
     */
    private val botCache = HashMap<String, Bitmap>()

    /**
     * Draws a bot's bundled art at [sizePx], cached per theme mode, account and size. If the
     * theme epoch moves while the art is decoding, the drawing is redone for the new theme.
     */
    fun botPicture(
        scope: CoroutineScope, context: Context, account: String, sizePx: Int,
        onReady: (Bitmap) -> Unit,
    ) {
        // An unknown account maps to 0, and a non-positive size cannot be scaled to. Either way
        // there is no callback.
        val res = botArt(account)
        if (res == 0 || sizePx <= 0) return
        // Including the mode word keeps art decoded under one theme mode from being served under
        // another.
        val key = "${ThemeModule.get().modeWord()}|$account|$sizePx"
        // A cache hit is delivered synchronously on the calling thread.
        botCache[key]?.let { onReady(it); return }
        // Resources are captured on the calling thread so the decode uses the theme that was
        // current when asked.
        val themedApp = ThemeModule.get().resolvedResources()
        // Taken before decoding, to notice a theme change while the art is in flight.
        val themeEpoch = ThemeModule.get().epoch()
        scope.launch(Dispatchers.IO) {
            // A failed decode ends quietly without a callback. A bitmap that is already sizePx
            // square is used as is, without a scaled copy.
            val vec = BitmapFactory.decodeResource(themedApp, res) ?: return@launch
            // Scaled to exactly sizePx unless it already is.
            val bp = if (vec.width == sizePx && vec.height == sizePx) vec
                     else Bitmap.createScaledBitmap(vec, sizePx, sizePx, true)
            withContext(Dispatchers.Main) {
                // Clearing when the cache is full means the 17th distinct key empties the cache
                // before it is stored, so the cache holds between 1 and 16 entries.
                if (botCache.size >= BOT_CACHE_MAX) botCache.clear()
                botCache[key] = bp
                // The epoch read before launch is compared with the current one. If they differ,
                // the call below recomputes the key from the current mode word and either hits the
                // cache or decodes again with the now-current resources.
                if (ThemeModule.get().epoch() != themeEpoch) {
                    // The theme moved while decoding: keep the bitmap cached and redo it
                    // for the current theme.
                    android.util.Log.i("WikLook", "art bot account=${account} epoch moved -> rebuilt for ${ThemeModule.get().modeWord()}")
                    // The same onReady is passed on, so the caller still gets exactly one
                    // callback, from the rerun.
                    botPicture(scope, context, account, sizePx, onReady)
                    return@withContext
                }
                // Reached only when the theme did not move during the decode.
                onReady(bp)
            }
        }
    }

    /**
     * Fetches my follow graph off the main thread, then on the main thread calls [onChanged]
     * only when [IdentityRepository.setGraph] reports a change. A null or blank [origin]
     * falls back to [WikApi.socialOrigin].
     */
    fun refreshFollowing(
        scope: CoroutineScope, context: Context, origin: String?,
        onChanged: () -> Unit,
    ) {
        // The application context, because the fetch may outlive the caller.
        val app = context.applicationContext
        scope.launch(Dispatchers.IO) {
            // Any exception, from origin lookup or the fetch, ends the job without touching the
            // repository or calling onChanged.
            val g = try {
                // A blank origin is treated like null and falls back to the social origin. If
                // neither is known, nothing is fetched.
                val riding = origin?.takeIf { it.isNotBlank() }
                    ?: WikApi.socialOrigin(app) ?: return@launch   // no origin known → nothing to fetch
                WikApi.graph(app, riding)
            } catch (_: Exception) {
                return@launch                      // best-effort
            }
            // followers may be null. The log then says so instead of printing a count, and the
            // null is passed to setGraph unchanged.
            android.util.Log.i("WikWS", "graph: following=${g.following.size} " +
                "followers=${g.followers?.size?.toString() ?: "UNKNOWN (server sent no such key)"}")
            withContext(Dispatchers.Main) {
                // setGraph runs on Main, and onChanged fires only when it returns true.
                if (IdentityRepository.setGraph(g.following, g.followers)) onChanged()
            }
        }
    }

    /**
     * Renders [value] into [iv]. The view is tagged with [value] so a recycled view never
     * shows a stale result; [onShown] runs once the bitmap is set.
     */
    fun into(
        scope: CoroutineScope,
        iv: ImageView,
        origin: String, value: String, sizePx: Int, onShown: (() -> Unit)? = null
    ) {
        // A view already showing this value is left alone, which avoids a blank flash on
        // rebinding.
        if (iv.tag == value && iv.drawable != null) return
        // The tag is set before rendering, so the callback compares against the latest request.
        // Example: a view reused for "B" before "A" finishes has tag "B", so A's bitmap is
        // dropped.
        iv.tag = value
        iv.setImageDrawable(null)     // no stale icon behind the async swap

        // render may call back synchronously from a ready icon, and the tag check passes then too.
        // onShown runs only when this value's bitmap was actually set.
        render(scope, iv.context, origin, value, sizePx) { bp ->
            if (iv.tag == value) { iv.setImageBitmap(bp); onShown?.invoke() }
        }
    }

    /** [frame] with the corner mark and, if given, the [air] badge layered over it. */
    fun overlay(
        context: Context,
        frame: Drawable?,
        marker: Marker,
        air: Drawable? = null,
        friend: Boolean = false,
    ): Drawable? {
        // The mark is null for NONE without a friend.
        val mk = mark(context, marker, friend)
        // With an air badge, null layers are skipped and the stack reads frame, then mark, then
        // badge on top. It can hold the badge alone.
        if (air != null) return LayerDrawable(listOfNotNull(frame, mk, air).toTypedArray())
        // Without an air badge, a layer is built only when both parts exist. With neither, the
        // result is null.
        if (mk == null) return frame
        if (frame == null) return mk
        return LayerDrawable(arrayOf(frame, mk))
    }

    /**
     * The corner mark alone — [overlay] without the avatar layer, by the same builder — or
     * null for [Marker.NONE] without [friend]. [scale] scales the mark's size.
     */
    fun mark(context: Context, marker: Marker, friend: Boolean, scale: Float = 1f): Drawable? {
        // NONE still yields a drawable when friend is set, so the check disc can be drawn.
        if (marker == Marker.NONE && !friend) return null
        // Colours are read from ThemeModule when the drawable is built, so a theme change needs a
        // new mark.
        return MarkerDrawable(context, marker, friend, scale)
    }

    /** Paints the icon ([into]), notes it with [AvatarRepair] and sets the corner marker
     *  ([overlay]) as the view's foreground. */
    fun bind(
        scope: CoroutineScope,
        iv: ImageView, origin: String, avatar: String, account: String,
        sizePx: Int, frame: Drawable? = null, request: Boolean = false, friend: Boolean = false,
    ) {
        // valueOf is called without the mine flag, so a blank avatar here gets the default key and
        // never my own avatar.
        into(scope, iv, origin, valueOf(avatar, account = account), sizePx)
        // AvatarRepair receives the raw avatar, not the resolved key.
        AvatarRepair.note(iv.context, origin, avatar, account)
        // The foreground is replaced outright, so a badge layered by onAir earlier is dropped.
        // onAir has to run after bind to stay on top.
        iv.foreground = overlay(iv.context, frame, markerOf(account, request), air = null, friend = friend)
    }

    /** Corner markers: follow relations, a pending follow request, or a system account. */
    enum class Marker { NONE, FOLLOWING, FOLLOWS_ME, MUTUAL, REQUEST, SYSTEM }

    /** The corner mark: a letter disc for a request or system account, follow marks at the
     *  bottom corners, and a check disc for a friend. */
    private class MarkerDrawable(
        context: Context,
        marker: Marker,
        friend: Boolean,
        private val scale: Float = 1f,
    ) : Drawable() {
        /**
         * The letter is "S" for SYSTEM and "R" otherwise. draw only uses it for a request or a
         * system mark.
         */
        private val system = marker == Marker.SYSTEM
        private val mark = if (system) "S" else "R"
        private val request = marker == Marker.REQUEST
        // Follow mark bottom-left when I follow, mirrored bottom-right when they follow me.
        private val left  = marker == Marker.FOLLOWING || marker == Marker.MUTUAL
        private val right = marker == Marker.FOLLOWS_ME || marker == Marker.MUTUAL
        /**
         * The bitmap is fetched only when a follow mark will show, and it is the shared instance
         * from followMark.
         */
        private val boot = if (left || right) followMark(context) else null
        /**
         * Bitmap filtering smooths the stretch when drawBitmap scales the mark into bootBox.
         */
        private val bootPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        /**
         * Reused on every draw, so drawing allocates no rectangles.
         */
        private val bootBox = RectF()
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A request wears the badge colour, everything else the accent.
            color = if (request) ThemeModule.get().ink(R.color.c_badge) else ThemeModule.get().accent()
        }
        private val ink  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The text colour is picked to contrast with the disc colour chosen above.
            color = ThemeModule.get().inkOn(disc.color)
            textAlign = Paint.Align.CENTER
            // The app face, so the marker never falls back to mixed device fonts.
            WikFonts.paint(this, context, true)
        }
        // Check glyph for a friend, tinted to read on the disc.
        private val glyph = if (friend && !request && !system) {
            // mutate lets this tint change one copy of the drawable rather than state shared with
            // other users of the same resource.
            ContextCompat.getDrawable(context, R.drawable.ic_person_check_24)?.mutate()?.apply {
                setTint(ThemeModule.get().inkOn(disc.color))
            }
        } else null
        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = min(b.width(), b.height())
            // Empty bounds draw nothing.
            if (size <= 0) return
            // The mark spans 0.42 of the shorter side, times scale. Example: 100 px bounds at
            // scale 1 gives d = 42 and r = 21, so the disc is centred at (left + 21, bottom − 21)
            // and touches the left and bottom edges.
            val d = size.toFloat() * 0.42f * scale
            val r = d / 2f
            val cx = b.left + r
            val cy = b.bottom - r
            // Request and system marks return early, so follow marks and the friend check never
            // show with them.
            if (request || system) {
                drawMarkDisc(canvas, cx, cy, r, disc)
                // The letter is 1.36 times the radius.
                ink.textSize = r * 1.36f
                val fm = ink.fontMetrics
                // Offsetting the baseline by half of ascent plus descent centres the glyph
                // vertically. Example: ascent −20 and descent 5 give a baseline at cy + 7.5.
                canvas.drawText(mark, cx, cy - (fm.ascent + fm.descent) / 2f, ink)
                return
            }
            val badge = boot
            if (badge != null) {
                // Follow marks span 0.46 of the shorter side. Example: 100 px bounds with a 40×20
                // bitmap give w = 46 and h = 23, keeping the bitmap's aspect ratio.
                val w = size.toFloat() * 0.46f * scale
                // A zero-width bitmap falls back to a square box instead of dividing by zero.
                val h = if (badge.width > 0) w * badge.height / badge.width else w
                if (left) {
                    // Anchored to the bottom-left corner.
                    bootBox.set(b.left.toFloat(), b.bottom - h, b.left + w, b.bottom.toFloat())
                    canvas.drawBitmap(badge, null, bootBox, bootPaint)
                }
                if (right) {
                    bootBox.set(b.right - w, b.bottom - h, b.right.toFloat(), b.bottom.toFloat())
                    val a = canvas.save()
                    // Mirroring around the box centre lets the one bitmap serve as the right-hand
                    // mark.
                    canvas.scale(-1f, 1f, bootBox.centerX(), bootBox.centerY())
                    canvas.drawBitmap(badge, null, bootBox, bootPaint)
                    canvas.restoreToCount(a)
                }
            }
            // The friend check is drawn last, on its own disc at bottom-left, over any left follow
            // mark.
            glyph?.let { g ->
                drawMarkDisc(canvas, cx, cy, r, disc)
                // The glyph box is 1.36r square. With r = 21 it spans ±14.28 around the centre,
                // truncated to whole pixels.
                val draw = r * 0.68f
                g.setBounds((cx - draw).toInt(), (cy - draw).toInt(), (cx + draw).toInt(), (cy + draw).toInt())
                g.draw(canvas)
            }
        }
        override fun setAlpha(alpha: Int) {
            // Alpha reaches every layer of the mark.
            disc.alpha = alpha; ink.alpha = alpha; bootPaint.alpha = alpha; glyph?.alpha = alpha
        }
        /**
         * The colour filter reaches only the disc. The text, follow bitmap and glyph keep their
         * colours.
         */
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { disc.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Decoded from the application's resources and kept for the life of the process.
     */
    private var mFollowMark: Bitmap? = null

    /** The follow mark, decoded once and kept. */
    private fun followMark(context: Context): Bitmap? =
        mFollowMark ?: BitmapFactory.decodeResource(context.applicationContext.resources,
            R.drawable.ic_follow_mark)?.also { mFollowMark = it }

    /** Live on-air badges, keyed by list, id, accent and theme mode. */
    private val airBadges = HashMap<String, AirBadge>()
    /**
     * Used to post the detach-time stop to the next turn of the main loop.
     */
    private val airMain = Handler(Looper.getMainLooper())
    /** The attach and scroll hooks onAirBadge last added to each view, held weakly. */
    private val airHooks = WeakHashMap<View, WeakReference<View.OnAttachStateChangeListener>>()
    private val airGates = WeakHashMap<View, WeakReference<ViewTreeObserver.OnScrollChangedListener>>()

    /** Layers the on-air badge over [view]'s foreground while live; does nothing otherwise. */
    fun onAir(view: View, live: Boolean, id: String, list: String) {
        // When not live, the foreground is left as it is.
        val badge = onAirBadge(view, live, id, list) ?: return
        // The badge is layered over whatever foreground the view already has, with no corner mark
        // added.
        view.foreground = overlay(view.context, view.foreground, Marker.NONE, air = badge)
    }

    /**
     * The same per-view badge as [onAir], without the foreground paint. A cached badge is
     * reused unless another view that is still attached holds it. Returns null when not live,
     * when the `spaces` feature is off, or when the pulse art can't be loaded; while live it
     * also sets the view's content description.
     */
    fun onAirBadge(view: View, live: Boolean, id: String, list: String): Drawable? {
        // The accent is part of the key, so an accent change gets a fresh badge in the new colour.
        val accent = ThemeModule.get().accent()
        val key = "$list|$id|$accent|${ThemeModule.get().modeWord()}"
        // Only the first 8 characters of the id go into log lines.
        val trace = "room=${id.take(8)} list=$list"
        // Stale entries are swept before the lookup, so a dead host's badge is not reused.
        airBadges.pruneAirBadges()
        airHooks.remove(view)?.get()?.let { view.removeOnAttachStateChangeListener(it) }
        airGates.remove(view)?.get()?.let { g -> view.viewTreeObserver.takeIf { it.isAlive }?.removeOnScrollChangedListener(g) }
        if (!live || !WikFeatures.isOn("spaces")) {
            // Off air: stop the pulse and drop the cache entry.
            airBadges.remove(key)?.badge?.let {
                // The pulse is stopped only if it was running, so idle badges log nothing.
                if (it.isRunning) { it.stop(); Log.i(AIR_TAG, "badge off $trace (off air)") }
            }
            return null
        }
        // A new badge is built when none is cached or when a different view that is still attached
        // and parented holds it. The new badge replaces the cache entry. In every other case the
        // cached badge moves to this view.
        val slot = airBadges[key].let { existing ->
            val host = existing?.host?.get()
            // Only a live, attached other view keeps its badge; otherwise reuse it.
            if (existing == null || (host != null && host !== view && host.isAttachedToWindow && host.parent != null))
                (ThemeModule.get().art(R.drawable.onair_pulse)?.mutate() as? AnimatedVectorDrawable)?.let {
                    // The disc colour keeps the accent's RGB and forces full alpha. Example:
                    // 0x80336699 becomes 0xFF336699. When the pulse art is not an
                    // AnimatedVectorDrawable, no badge is made.
                    AirBadge(OnAirDrawable(it, ThemeModule.get().art(R.drawable.onair_pulse_art)?.mutate(),
                        0xFF000000.toInt() or (accent and 0x00FFFFFF)))
                }?.also { airBadges[key] = it }
                    ?: return null     // no pulse art → no badge
            else existing
        }
        // Taking the host means the previous holder's sync and detach callbacks now see themselves
        // as not holding it and leave the badge alone.
        slot.host = WeakReference(view)
        val badge = slot.badge
        view.contentDescription = tr(R.string.common_on_air_cd)
        // Whether motion is allowed; rechecked on attach and when the pulse would start.
        val on = Ref.BooleanRef().apply { element = true }
        // Reused by getLocalVisibleRect on every sync.
        val shown = Rect()
        // Every scroll in the view tree re-syncs with the cached motion answer.
        val gate = ViewTreeObserver.OnScrollChangedListener {
            onAirBadgeSync(on, view, shown, badge, trace, slot, false)
        }
        val detach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnScrollChangedListener(gate)
                // Posted so the visibility check runs after the attach pass, once the view can be
                // measured as shown.
                v.post { onAirBadgeSync(on, view, shown, badge, trace, slot, true) }
            }
            override fun onViewDetachedFromWindow(v: View) {
                // Removal is skipped on an observer that is no longer alive, since Android rejects
                // calls on a dead observer.
                v.viewTreeObserver.takeIf { it.isAlive }?.removeOnScrollChangedListener(gate)
                // Stopped on the next loop turn, and only by the view still holding the badge
                // while it is still detached.
                airMain.post {
                    // Stops only if this view still holds the badge, is still detached and the
                    // pulse is running. A quick reattach or a handover to another view cancels the
                    // stop.
                    if (onAirBadgeMine(slot, view) && !view.isAttachedToWindow && badge.isRunning) {
                        badge.stop()
                        Log.i(AIR_TAG, "badge off $trace")
                    }
                }
            }
        }
        view.addOnAttachStateChangeListener(detach)
        airHooks[view] = WeakReference(detach); airGates[view] = WeakReference(gate)
        // Already attached: no attach callback will come, so hook up now.
        if (view.isAttachedToWindow) {
            // The listener and the posted sync are the same ones the attach callback would have
            // added.
            view.viewTreeObserver.addOnScrollChangedListener(gate)
            view.post { onAirBadgeSync(on, view, shown, badge, trace, slot, true) }
        }
        // Returned still. The pulse starts only once a sync finds the view visible and motion
        // allowed.
        return badge
    }

    /**
     * Compares by identity, so only the exact view that last took the badge counts.
     */
    private fun onAirBadgeMine(slot: AirBadge, view: View) = slot.host?.get() === view

    /** Runs the pulse only while motion is allowed and [view] holds the badge and is visible. */
    private fun onAirBadgeSync(on: Ref.BooleanRef, view: View, rect: Rect, badge: OnAirDrawable, trace: String, slot: AirBadge, refreshOnDraw: Boolean) {
        // A view that no longer holds the badge never starts or stops it.
        if (!onAirBadgeMine(slot, view)) return
        // A scroll sync reuses the last motion answer; attach re-asks.
        if (refreshOnDraw) on.element = Motion.allows(view.context, "onair_pulse")
        // getLocalVisibleRect is false when the view is fully clipped, for example scrolled out of
        // its parent, so the pulse runs only while part of the view shows.
        val want = on.element && view.isAttachedToWindow && view.isShown && view.getLocalVisibleRect(rect)
        // No change means no start, stop or log line.
        if (want == badge.isRunning) return
        // Only a scroll-triggered start asks Motion again. Stops and attach-time syncs use the
        // answer they already have.
        if (want && !refreshOnDraw) {
            // About to start from a scroll: ask once more.
            on.element = Motion.allows(view.context, "onair_pulse")
            if (!on.element) return
        }
        if (want) badge.start() else badge.stop()
        val sig = if (want) "on " else "off "
        Log.i(AIR_TAG, "badge $sig$trace")
    }

    /** Drops badges whose view is gone, or is detached and parentless while the badge is idle. */
    private fun HashMap<String, AirBadge>.pruneAirBadges() {
        // An explicit iterator allows removal while walking the map.
        val it = iterator()
        while (it.hasNext()) {
            val b = it.next().value
            val host = b.host?.get()
            // The && terms bind tighter than ||, so an entry goes when its host is collected, or
            // when the host is detached, parentless and its pulse is not running. A running badge
            // survives a detach.
            if (host == null || !host.isAttachedToWindow && host.parent == null && !b.badge.isRunning) it.remove()
        }
    }

    /** An on-air badge and the view that last took it. */
    private class AirBadge(val badge: OnAirDrawable) {
        /**
         * Weak, so the cache never keeps a view alive. It stays null until onAirBadge sets it.
         */
        var host: WeakReference<View>? = null
    }

    /**
     * The on-air badge: a disc in the bottom-left corner carrying the animated pulse while
     * it runs, and the still [rest] art otherwise.
     */
    private class OnAirDrawable(
        private val pulse: AnimatedVectorDrawable,
        private val rest: Drawable?,
        discColor: Int,
    ) : Drawable(), Drawable.Callback, Animatable {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = discColor }
        /**
         * Geometry is worked out in onBoundsChange and only read in draw.
         */
        private var cx = 0f; private var cy = 0f; private var r = 0f

        init {
            // With this drawable as callback, the pulse's invalidations and frame scheduling go
            // through this drawable's own callback to its host. Without it, animation frames would
            // not redraw the view.
            pulse.callback = this
            rest?.callback = this
        }

        override fun onBoundsChange(bounds: android.graphics.Rect) {
            // The badge spans 0.42 of the shorter side. Example: 100×80 bounds give 33 px (from
            // 33.6) and r = 16.5.
            val size = (min(bounds.width(), bounds.height()) * 0.42f).toInt()
            r = size / 2f
            cx = bounds.left + r; cy = bounds.bottom - r
            // Both pieces of art fill the disc's bottom-left square.
            pulse.setBounds(bounds.left, bounds.bottom - size, bounds.left + size, bounds.bottom)
            rest?.setBounds(bounds.left, bounds.bottom - size, bounds.left + size, bounds.bottom)
        }

        override fun draw(canvas: android.graphics.Canvas) {
            // Empty bounds draw nothing.
            if (bounds.width() <= 0 || bounds.height() <= 0) return
            drawMarkDisc(canvas, cx, cy, r, disc)
            // Stopped → the still art instead of the pulse's idle frame.
            if (rest != null && !pulse.isRunning) rest.draw(canvas) else pulse.draw(canvas)
        }

        /**
         * Visibility reaches both layers, but only the pulse receives the restart flag.
         */
        override fun setVisible(visible: Boolean, restart: Boolean) = run {
            pulse.setVisible(visible, restart); rest?.setVisible(visible, false); super.setVisible(visible, restart)
        }
        override fun setAlpha(alpha: Int) { disc.alpha = alpha; pulse.alpha = alpha; rest?.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) {
            disc.colorFilter = cf; pulse.colorFilter = cf; rest?.colorFilter = cf
        }
        /**
         * These three forward the child drawables' requests, so invalidation and scheduling reach
         * the host through this drawable.
         */
        override fun invalidateDrawable(who: Drawable) = invalidateSelf()
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)
        override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)

        /**
         * Invalidating after starting or stopping switches draw between the pulse and the still
         * art at once.
         */
        override fun start() { pulse.start(); invalidateSelf() }
        override fun stop() { pulse.stop(); invalidateSelf() }
        /**
         * Running state comes only from the pulse.
         */
        override fun isRunning() = pulse.isRunning
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Corner video-call cue: red disc with a camera, top-right. */
    fun videoBadge(context: Context): Drawable = VideoDrawable(context)

    private class VideoDrawable(context: Context) : Drawable() {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The disc uses the theme's red, and the glyph tint below is chosen to read on it.
            color = ThemeModule.get().ink(R.color.c_red)
        }
        private val glyph = ContextCompat.getDrawable(context, R.drawable.ic_videocam_24)?.mutate()?.apply {
            setTint(ThemeModule.get().inkOn(disc.color))
        }
        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = min(b.width(), b.height())
            if (size <= 0) return
            // The disc spans 0.48 of the shorter side. Example: 100 px gives r = 24, centred at
            // (right − 24, top + 24).
            val r = size.toFloat() * 0.48f / 2f
            val cx = b.right - r; val cy = b.top + r  // top-right
            drawMarkDisc(canvas, cx, cy, r, disc)
            glyph?.let { g ->
                val d = r * 0.68f
                // The glyph box is 1.36r square, centred on the disc.
                g.setBounds((cx - d).toInt(), (cy - d).toInt(), (cx + d).toInt(), (cy + d).toInt())
                g.draw(canvas)
            }
        }
        override fun setAlpha(alpha: Int) { disc.alpha = alpha; glyph?.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { disc.colorFilter = cf; glyph?.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Corner voice-call cue: green disc while live, muted otherwise; it grows with the level. */
    fun micBadge(context: Context, live: Boolean): Drawable = MicDrawable(context, live)

    private class MicDrawable(context: Context, live: Boolean) : Drawable() {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (live) ThemeModule.get().green() else ThemeModule.get().ink(R.color.c_subtext)
        }
        private val glyph = ContextCompat.getDrawable(context, R.drawable.ic_mic_24)?.mutate()?.apply {
            setTint(ThemeModule.get().inkOn(disc.color)) // ink that reads on both disc states
        }
        // Every level change redraws, and returning true reports that the drawable changed.
        override fun onLevelChange(level: Int) = run { invalidateSelf(); true }
        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = min(b.width(), b.height())
            if (size <= 0) return
            // The disc grows with the drawable's level; the glyph keeps its size.
            val pump = level.coerceIn(0, 10000) / 10000f * MIC_LEVEL_GROW + 1f
            val base = size.toFloat() * 0.48f / 2f
            // Since cx and cy are left + r and top + r, growth pushes the disc down and right
            // while its top-left corner stays put.
            val r = base * pump
            val cx = b.left + r; val cy = b.top + r
            drawMarkDisc(canvas, cx, cy, r, disc)
            glyph?.let { g ->
                val d = base * 0.68f
                g.setBounds((cx - d).toInt(), (cy - d).toInt(), (cx + d).toInt(), (cy + d).toInt())
                g.draw(canvas)
            }
        }
        override fun setAlpha(alpha: Int) { disc.alpha = alpha; glyph?.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { disc.colorFilter = cf; glyph?.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Corner lock cue: muted disc with a lock, top-right. */
    fun lockBadge(context: Context): Drawable = LockDrawable(context)

    private class LockDrawable(context: Context) : Drawable() {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ThemeModule.get().ink(R.color.c_subtext)
        }
        private val glyph = ContextCompat.getDrawable(context, R.drawable.ic_lock_24)?.mutate()?.apply {
            setTint(ThemeModule.get().inkOn(disc.color))
        }
        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = min(b.width(), b.height())
            if (size <= 0) return
            // The disc spans 0.42 of the shorter side, slightly smaller than the 0.48 of the video
            // and mic cues.
            val r = size.toFloat() * 0.42f / 2f
            val cx = b.right - r; val cy = b.top + r
            drawMarkDisc(canvas, cx, cy, r, disc)
            glyph?.let { g ->
                val d = r * 0.68f
                g.setBounds((cx - d).toInt(), (cy - d).toInt(), (cx + d).toInt(), (cy + d).toInt())
                g.draw(canvas)
            }
        }
        override fun setAlpha(alpha: Int) { disc.alpha = alpha; glyph?.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { disc.colorFilter = cf; glyph?.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Corner hashtag mark: accent disc with a `#`, bottom-left. */
    fun hashtagMark(context: Context): Drawable = HashtagMarkDrawable(context)

    private class HashtagMarkDrawable(context: Context) : Drawable() {
        private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ThemeModule.get().accent()
        }
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ThemeModule.get().inkOn(disc.color)
            textAlign = Paint.Align.CENTER
            WikFonts.paint(this, context, true)
        }
        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = min(b.width(), b.height())
            if (size <= 0) return
            // Same geometry as the request letter mark: 0.42 of the shorter side, anchored
            // bottom-left.
            val r = size * 0.42f / 2f
            val cx = b.left + r
            val cy = b.bottom - r
            drawMarkDisc(canvas, cx, cy, r, disc)
            // The text size and baseline follow the same rule as MarkerDrawable, so "#" sits
            // centred on the disc.
            ink.textSize = r * 1.36f
            val fm = ink.fontMetrics
            canvas.drawText("#", cx, cy - (fm.ascent + fm.descent) / 2f, ink)
        }
        override fun setAlpha(alpha: Int) { disc.alpha = alpha; ink.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { disc.colorFilter = cf; ink.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
