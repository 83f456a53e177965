/*
 * Turns the first link of a message row into a card. bindInner keys each link by origin and link,
 * draws a cached answer at once, or parks the row as a Waiter and starts one unfurl request per
 * key through a three-slot semaphore. When a request returns on the main thread, deliver draws
 * only into rows whose card still carries the bind token issued when they asked, so a recycled row
 * never shows another row's card. An empty answer instead marks the key quiet for a minute. draw
 * lays out the card by the answer's kind and hands off to settle for the link text and taps; Views
 * holds one row's widgets, and hide must clear them before every draw.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Link cards in message rows: a message's first link is bound to a
 * cached unfurl answer, or asked for and drawn when the answer comes.
 */
class LinkCards(
    private val activity: AppCompatActivity,
    private val origin: () -> String,
    private val loadImage: (rel: String, iv: ImageView, poster: Boolean) -> Unit,
    private val openEmbed: (WikApi.Unfurled) -> Unit,
    private val say: (String) -> Unit,
) {
    /**
     * Everything here is held once per process: the answer cache, quiet times, open-text set and
     * network semaphore are shared by every LinkCards instance, so instances reuse each other's
     * answers.
     */
    companion object {
        const val TAG = "WikCard"

        /** Header bottom gap, in band paddings, when a body follows it. */
        const val BAND_TO_BODY_PADS = 2

        /** Title lines of an ordinary card. */
        const val CARD_LINES = 2

        /** Characters of a post's own text a card shows. */
        const val CARD_TEXT_MAX = 300

        /**
         * The order passed to theme.embedFill and theme.embedBand for ordinary (non-quote) cards
         * in Look.
         */
        const val EMBED_ORDER_CARD = 1

        /** Placeholder character the room icon is drawn over. */
        const val ICON_SLOT = "\ufffc"

        /**
         * Share of the media corner radius used as the play mark's inset; a 20 px corner gives 7
         * px (0.35 × 20 + 0.5, rounded down).
         */
        const val MARK_CORNER_SHARE = 0.35f

        /**
         * Lower bound of the play mark's inset in dp; at density 3 it gives 18 px, which wins over
         * the corner share until the corner reaches about 53 px.
         */
        const val MARK_MIN_MARGIN_DP = 6

        /**
         * Upper bound on cached answers; cap drops the earliest inserted first, since
         * LinkedHashMap keeps insertion order and putting an existing key again does not move it.
         */
        const val MAX_ANSWERS = 256

        /**
         * Upper bound on remembered no-answer times, trimmed oldest first the same way.
         */
        const val MAX_QUIET = 256

        /**
         * Upper bound on rows waiting for answers; bindInner drops the oldest waiters beyond it,
         * and those rows get no card unless bound again.
         */
        const val MAX_WAITING = 64

        /** Unfurl requests allowed at once. */
        const val NET_ASKS = 3

        /** How long a link that got no answer is not asked for again. */
        const val QUIET_MS = 60_000L

        /** Title lines of a quote card. */
        const val QUOTE_LINES = 4

        /**
         * Keys of X post texts the reader opened past the clamp; held in the companion so the open
         * state survives row recycling.
         */
        private val mTextOpen = HashSet<String>()

        /**
         * Answers by keyOf(origin, link); ask writes here on success from its main-thread block
         * and bindInner reads here first.
         */
        internal val mAnswers = LinkedHashMap<String, WikApi.Unfurled>()

        /**
         * elapsedRealtime of the last empty answer per key; a key whose entry is younger than
         * QUIET_MS is asked with net=false.
         */
        internal val mQuiet = LinkedHashMap<String, Long>()

        /**
         * Origins in this set are asked with dark=true, which also forces net=false.
         */
        internal val mDisabled = HashSet<String>()

        /**
         * Limits WikApi.unfurl calls running at once to NET_ASKS across all instances.
         */
        private val mNet = Semaphore(NET_ASKS)

        /**
         * Count of asks waiting for or just taking a slot, read only for the queue-depth log.
         */
        private val mNetWaiting = AtomicInteger(0)

        /**
         * Highest queue depth logged so far, so each new peak is logged once.
         */
        @Volatile private var mNetHigh = 0

        /**
         * Set by the first draw, so the geometry line is logged once per process.
         */
        @Volatile private var mSaidGeometry = false

        /**
         * Set by the first missing-post-id warning in cardKey, so it is logged once.
         */
        @Volatile private var mSaidNoPostId = false

        /** A post's own text for the card: at most [CARD_TEXT_MAX]
         *  characters, never ending on half a surrogate pair. */
        fun cardWords(text: String, title: String): String {
            // A blank post text falls back to the title, so an X card without text still shows a
            // line.
            if (text.isBlank()) return title
            // Text at or under the limit is kept whole.
            if (text.length <= CARD_TEXT_MAX) return text
            // Example: a 301-character text whose 300th character is a high surrogate is cut to
            // 299 characters, so the pair is not split; otherwise it is cut to 300.
            return text.substring(
                0, if (Character.isHighSurrogate(text[CARD_TEXT_MAX - 1])) CARD_TEXT_MAX - 1 else CARD_TEXT_MAX,
            )
        }

        /**
         * The key shared by answers, quiet times, in-flight asks, waiters and bind tokens; origin
         * "o" and link "u" give "o|u".
         */
        private fun keyOf(origin: String, url: String): String = "$origin|$url"

        /** The store's key for one card: the routed, normalised unfurl
         *  endpoint plus the link. */
        fun storeKeyOf(ctx: Context, origin: String, url: String): String =
            keyOf(RoomRegistry.normaliseUrl(HubOnly.routed(ctx, origin, "/unfurl")), url)

        /** Runs [f] once one of the [NET_ASKS] slots is free. */
        internal suspend fun <T> netAsk(f: () -> T): T {
            // The count rises before waiting, so depth includes this call; a depth above NET_ASKS
            // means this call must queue.
            val depth = mNetWaiting.incrementAndGet()
            // Only depths that exceed the slot count and beat the previous peak are logged, one
            // line per new high.
            if (depth > NET_ASKS && depth > mNetHigh)
            {
                mNetHigh = depth
                Log.i(TAG, "unfurl queue $depth (at most $NET_ASKS at once)")
            }
            // If acquire throws, for example on coroutine cancellation, the waiting count is
            // undone before rethrowing so it does not drift upward.
            try {
                mNet.acquire()
            }
            catch (e: Throwable)
            {
                mNetWaiting.decrementAndGet()
                throw e
            }
            // The call leaves the queue once it holds a permit; the permit is released in finally
            // even if f throws, so a failing unfurl cannot keep a slot.
            mNetWaiting.decrementAndGet()
            try {
                return f()
            }
            finally {
                mNet.release()
            }
        }

        /** A link for the log, without its query. */
        internal fun safe(url: String): String = url.substringBefore("?")

        /**
         * Monotonic clock, so quiet periods are unaffected by wall-clock changes.
         */
        internal fun now(): Long = SystemClock.elapsedRealtime()

        /** Drops the oldest entries until at most [max] are left. */
        internal fun <K, V> cap(map: LinkedHashMap<K, V>, max: Int) {
            // LinkedHashMap iterates in insertion order, so the first key is the oldest put; the
            // null break only guards an empty map.
            while (map.size > max)
            {
                val first = map.keys.firstOrNull() ?: break
                map.remove(first)
            }
        }
    }

    /** A row waiting for one key's answer. */
    private class Waiter(
        val key: String,
        val url: String,
        val raw: String,
        val tv: TextView?,
        val v: Views,
        val look: Look,
        val bindToken: String,
    )

    /**
     * Rises on every bind that finds a link, so each token is unique even when the same key is
     * bound twice.
     */
    private var mBindSeq: Long

    /**
     * Maps each card view to the token of its latest bind; deliver compares against it to skip
     * rows rebound since they asked, and weak keys let dropped views be collected.
     */
    private lateinit var mKeys: WeakHashMap<View, String>

    /**
     * Rows waiting on an answer, oldest first, capped at MAX_WAITING.
     */
    private lateinit var mWaiting: ArrayList<Waiter>

    /**
     * Maps each handle view to its room-icon token; a render that lands after the view shows other
     * words is ignored.
     */
    private lateinit var mRoomStamps: WeakHashMap<TextView, String>

    /**
     * Maps each avatar view to its icon token, checked the same way by iconInto's render callback.
     */
    private lateinit var mIconStamps: WeakHashMap<ImageView, String>

    /** The stamp of the background last set per view, so an unchanged
     *  one is not built again. */
    private lateinit var mFrames: WeakHashMap<View, String>

    /**
     * Keys with an ask running; a second row binding the same key only adds a waiter, so a link is
     * asked once at a time.
     */
    internal lateinit var mInFlight: HashSet<String>

    /** The last video line logged per card. */
    private lateinit var mSaidCard: HashMap<String, String>

    /**
     * Size-log stamps already written by embedInstrument; cleared in full once it passes 400.
     */
    private lateinit var mEmbedLogged: HashSet<String>

    init {
        // Starts at 0, so tokenFor's pre-increment makes the first token end in #1.
        mBindSeq = 0L

        mKeys = WeakHashMap()

        mWaiting = ArrayList()

        mRoomStamps = WeakHashMap()

        mIconStamps = WeakHashMap()

        mFrames = WeakHashMap()

        mInFlight = HashSet()

        mSaidCard = HashMap()

        mEmbedLogged = HashSet()
    }

    /**
     * Draws a square drawable of side px in place of one character, centred on the middle of the
     * font's ascent-to-descent box rather than on the line box.
     */
    private class CentredIconSpan(private val d: Drawable, private val side: Int) : ReplacementSpan() {

        override fun getSize(
            paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?,
        ): Int
        {
            if (fm != null)
            {
                val pm = paint.fontMetricsInt
                // When the icon is taller than the font, the extra height is split between ascent
                // and descent so the line grows evenly; side 48 with ascent -30 and descent 8 (38
                // tall) gives extra 10, 5 up and 5 down.
                val extra = side - (pm.descent - pm.ascent)
                val up = if (extra > 0) extra / 2 else 0
                val down = if (extra > 0) extra - up else 0
                fm.ascent = pm.ascent - up
                fm.descent = pm.descent + down
                // top and bottom only ever widen, so a font whose top already reaches past the new
                // ascent keeps it.
                fm.top = minOf(pm.top, fm.ascent)
                fm.bottom = maxOf(pm.bottom, fm.descent)
            }
            // The advance width equals side, since the drawable is square.
            return side
        }

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float,
            top: Int, y: Int, bottom: Int, paint: Paint,
        )
        {
            val pm = paint.fontMetricsInt
            // The baseline plus the mean of ascent (negative) and descent gives the glyph box's
            // middle; y 100, ascent -30 and descent 8 give 89, so a 48 px icon is drawn from 65.
            val center = y + (pm.ascent + pm.descent) / 2
            // save and restore keep the translate from shifting anything drawn later on the same
            // canvas.
            canvas.save()
            canvas.translate(x, (center - side / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }

    }

    /** Translates a card's title and description; null leaves them. */
    fun interface CardTr {

        /**
         * Returns the translated title and description; draw passes an empty description when none
         * would be shown.
         */
        fun words(raw: String?, url: String, title: String, description: String): Pair<String, String>?

    }

    /** A quoted message drawn as the card. */
    class Reply(
        val name: String, val icon: String, val postedAt: Long?,
        val words: String, val picture: String,
        val poster: ((ImageView) -> Unit)? = null,
        val look: PeopleLooks.Look? = null,
        /** The quoted message's side and account, which colour the card. */
        val quotedSent: Boolean = false,
        val quotedAccount: String? = null,
        val onTap: () -> Unit,
    )

    /** The card's views in one row. */
    class Views(root: View, cardId: Int = R.id.linkCard) {

        // True while the card plays its own video
        var cardVideo = false

        // The card's key for its inline clip, while it offers one
        var ytKey: String? = null

        val row: View = root

        /**
         * cardId lets a layout with a different card id reuse this class; every lookup below is
         * made inside that card.
         */
        val card: LinearLayout = root.findViewById(cardId)

        val mediaTop: WikClipFrame = card.findViewById(R.id.cardMediaTop)

        val ivTop: ImageView = card.findViewById(R.id.ivCardMediaTop)

        val ivBadge: ImageView = card.findViewById(R.id.ivCardBadge)

        val header: LinearLayout = card.findViewById(R.id.cardHeader)

        val headerWrap: WrapLayout = card.findViewById(R.id.cardHeaderWrap)

        val avatarClip: WikClipFrame = card.findViewById(R.id.cardAvatarClip)

        val ivAvatar: ImageView = card.findViewById(R.id.ivCardAvatar)

        val tvName: TextView = card.findViewById(R.id.tvCardName)

        val tvHandle: TextView = card.findViewById(R.id.tvCardHandle)

        val tvTime: TextView = card.findViewById(R.id.tvCardTime)

        val tvKind: TextView = card.findViewById(R.id.tvCardKind)

        val tvTitle: TextView = card.findViewById(R.id.tvCardTitle)

        val tvBody: TextView = card.findViewById(R.id.tvCardBody)

        val mediaBottom: WikClipFrame = card.findViewById(R.id.cardMediaBottom)

        val ivBottom: ImageView = card.findViewById(R.id.ivCardMediaBottom)

        val ivMark: ImageView = card.findViewById(R.id.ivCardMark)

        val tvSite: TextView = card.findViewById(R.id.tvCardSite)

        /**
         * The texture, progress bar and buttons are built in code rather than found in the layout,
         * and init adds them to the media frames.
         */
        val texture: TextureView = TextureView(root.context)

        val progress: ProgressBar = ProgressBar(root.context)

        val volume: ImageButton = ImageButton(root.context)

        val play: ImageButton = ImageButton(root.context)

        val full: ImageButton = ImageButton(root.context)

        // Controls of the inline clip in the top frame
        val ytVol: ImageButton = ImageButton(root.context)

        val ytFull: ImageButton = ImageButton(root.context)

        /**
         * The more control under the title, added by MessageAdapter.addMoreControl in init.
         */
        internal val textMore: TextView

        /**
         * Clamps the title to QUOTE_LINES; draw binds it only for X post text and turns it off for
         * everything else.
         */
        internal val textClamp: MessageAdapter.PostClamp

        init {
            // The texture starts invisible, fully transparent and 0×0, so nothing shows through it
            // until a video is bound.
            texture.visibility = View.INVISIBLE
            texture.alpha = 0f
            mediaBottom.addView(texture, FrameLayout.LayoutParams(0, 0))
            // Keeps the play mark above the texture just added to the same frame.
            ivMark.bringToFront()
            progress.isIndeterminate = true
            progress.visibility = View.GONE
            // The progress bar and buttons are added after the texture, so they stack above it.
            mediaBottom.addView(progress, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            volume.contentDescription = tr(R.string.voice_volume_cd)
            play.setImageResource(R.drawable.ic_play_24)
            play.contentDescription = tr(R.string.video_play_cd)
            full.setImageResource(R.drawable.ic_fullscreen_24)
            full.contentDescription = tr(R.string.video_full_screen_label)
            listOf(play, volume, full).forEach { b ->
                b.background = null
                b.scaleType = ImageView.ScaleType.FIT_CENTER
                b.visibility = View.GONE
                mediaBottom.addView(b, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
            }
            ytVol.contentDescription = tr(R.string.voice_volume_cd)
            ytFull.setImageResource(R.drawable.ic_fullscreen_24)
            ytFull.contentDescription = tr(R.string.video_full_screen_label)
            listOf(ytVol, ytFull).forEach { b ->
                b.background = null
                b.scaleType = ImageView.ScaleType.FIT_CENTER
                b.visibility = View.GONE
                mediaTop.addView(b, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
            }
            // Refits the video only when the bottom picture's size really changes, not on every
            // layout pass.
            ivBottom.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                if (r - l != orr - ol || b - t != ob - ot) InlineVideo.refit(mediaBottom)
            }
            // The card background reads the header's bottom for its band, so it is invalidated
            // whenever the header lays out again.
            header.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                card.background?.invalidateSelf()
            }
            textMore = MessageAdapter.addMoreControl(card, tvTitle)
            textClamp = MessageAdapter.PostClamp(tvTitle, textMore, QUOTE_LINES)
            // The first strong character decides direction, so right-to-left post text is laid out
            // right to left.
            tvTitle.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        }

        /**
         * Returns a recycled row to an empty card: every optional piece gone, every listener and
         * picture cleared and the video flags reset, so draw only turns on what a new answer
         * needs.
         */
        fun hide() {
            textClamp.off()
            card.visibility = View.GONE
            card.setOnClickListener(null)
            card.setOnLongClickListener(null)
            card.isClickable = false
            card.isLongClickable = false
            mediaTop.visibility = View.GONE
            mediaBottom.visibility = View.GONE
            mediaBottom.isClickable = false
            cardVideo = false
            ytKey = null
            header.visibility = View.GONE
            ivAvatar.visibility = View.GONE
            ivMark.visibility = View.GONE
            volume.visibility = View.GONE
            ytVol.visibility = View.GONE
            ytFull.visibility = View.GONE
            ytVol.setOnClickListener(null)
            ytFull.setOnClickListener(null)
            play.visibility = View.GONE
            full.visibility = View.GONE
            full.setOnClickListener(null)
            // The handle is emptied but not hidden: it sits in the header, which is hidden here,
            // and dimHalf sets its visibility when a header is drawn again.
            tvHandle.text = ""
            tvTime.visibility = View.GONE
            tvKind.visibility = View.GONE
            tvTitle.visibility = View.GONE
            tvBody.visibility = View.GONE
            tvSite.visibility = View.GONE
            // draw() moves the site line to the end for links that open
            tvSite.gravity = Gravity.START or Gravity.TOP
            tvSite.setOnClickListener(null)
            tvSite.isClickable = false
            ivBadge.setOnClickListener(null)
            ivBadge.isClickable = false
            // Clearing the pictures keeps a recycled row from showing the previous card's images
            // while new ones load.
            ivTop.setImageBitmap(null)
            ivBottom.setImageBitmap(null)
            ivAvatar.setImageBitmap(null)
        }
    }

    /**
     * Per-row drawing inputs: colours, font level fo, the sent side and account, and an optional
     * quote, mentions and translator. cardSent and cardAccount switch to the quoted message's own
     * side and account when a reply is set, so a quote card takes the quoted author's colours.
     */
    class Look(
        val ink: Int,
        val dim: Int,
        val fo: Float,
        val isSent: Boolean,
        val account: String? = null,
        /** The row's message id, which keys the card's video. */
        val postId: String? = null,
        /** When set, the card is this quoted message. */
        val reply: Reply? = null,
        val mentions: List<WsMessage.Mention>? = null,
        val tr: CardTr? = null,
        /** The origin the post came from. */
        val origin: String? = null,
        val time: (Long) -> String,
    ) {
        val cardSent: Boolean
            get() {
                val reply = this.reply
                if (reply != null) return reply.quotedSent
                return isSent
            }

        val cardAccount: String?
            get() {
                val reply = this.reply
                if (reply != null) return reply.quotedAccount
                return account
            }

        /**
         * Quotes and ordinary cards draw from separate theme colour sets; both use cardSent and
         * cardAccount.
         */
        fun cardFill(theme: ThemeModule): Int {
            if (reply != null) return theme.quotedFill(cardSent, cardAccount)
            return theme.embedFill(cardSent, cardAccount, EMBED_ORDER_CARD)
        }

        fun cardBand(theme: ThemeModule): Int {
            if (reply != null) return theme.quotedBand(cardSent, cardAccount)
            return theme.embedBand(cardSent, cardAccount, EMBED_ORDER_CARD)
        }
    }

    /** Asks for one link's card off the main thread and hands the
     *  answer to the rows waiting on it. */
    private fun ask(
        source: String, key: String, url: String, net: Boolean = true, dark: Boolean = false,
    ) {
        // WikApi.unfurl gets the application context rather than the activity; the job runs in the
        // activity's lifecycle scope and ends with it.
        val appCtx = activity.applicationContext
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // LinkCardsAsk reads the card store first and asks the network only as net and dark
            // allow; it files the answer, delivers it and releases the key on the main thread.
            LinkCardsAsk(appCtx, source, url, net, dark, key, this@LinkCards).run()
        }
    }

    /**
     * Binds one row. After bindInner, a row whose card did not start its own video gives the
     * bottom frame an empty video key, and InlineEmbed.afterBind gets the top frame's clip key,
     * which stays null unless draw set one.
     */
    fun bind(raw: String, tv: TextView?, v: Views, look: Look) {
        bindInner(raw, tv, v, look)
        // A card that does not play its own video releases the bottom frame's player
        if (!v.cardVideo)
        {
            InlineVideo.bindCard(
                null, "", v.mediaBottom, v.ivBottom, v.texture, v.play, v.progress, v.volume, v.full,
            )
        }
        InlineEmbed.afterBind(v.mediaTop, v.ytKey, listOf(v.ivBadge, v.ytVol, v.ytFull), v.ivTop)
    }

    private fun bindInner(raw: String, tv: TextView?, v: Views, look: Look) {
        // The reset comes first, so nothing of the previous card survives, even when this row has
        // no link.
        v.hide()
        // A recycled row drops its old card's token and stamps
        mKeys.remove(v.card)
        mRoomStamps.remove(v.tvHandle)
        mIconStamps.remove(v.ivAvatar)
        // A quote is drawn at once from its Reply, with no link, network ask or token.
        look.reply?.let {
            draw(replyAnswer(it), "", raw, tv, v, look)
            return
        }
        // Only the first link counts; a message without one keeps the hidden card.
        val url = WikLinks.firstLink(raw, look.mentions) ?: return
        val org = origin()
        // Without an origin there is nothing to key or ask.
        if (org.isBlank()) return
        val key = keyOf(org, url)
        val token = tokenFor(key)
        mKeys[v.card] = token
        // A cached answer is drawn at once and no waiter is added.
        mAnswers[key]?.let {
            draw(it, url, raw, tv, v, look)
            return
        }
        val dark = org in mDisabled
        // A link that recently got no answer is not asked over the network again yet
        val quiet = mQuiet[key]
        // Example: after an empty answer at 10 000 ms, a bind at 40 000 ms asks with net=false,
        // and one at 70 000 ms or later asks with net=true again.
        val net = !dark && (quiet == null || now() - quiet >= QUIET_MS)
        // The waiter is added even when an ask for this key is already running, so every row
        // showing the link gets the answer.
        mWaiting.add(Waiter(key, url, raw, tv, v, look, token))
        // Oldest waiters fall off first; their rows stay blank unless bound again.
        while (mWaiting.size > MAX_WAITING)
        {
            mWaiting.removeAt(0)
        }
        // add returns false while an ask is in flight, so only the first row for a key starts one.
        if (mInFlight.add(key)) ask(org, key, url, net, dark)
    }

    /**
     * Key "o|u" on the fifth bind gives "o|u#5".
     */
    private fun tokenFor(key: String): String = "$key#${++mBindSeq}"

    /** Draws an answer into every row still waiting on [key]; rows
     *  rebound since they asked are skipped. */
    internal fun deliver(key: String, card: WikApi.Unfurled) {
        // Waiters for the key are moved out first, so draw runs without changing mWaiting during
        // iteration.
        val still = ArrayList<Waiter>()
        val i = mWaiting.iterator()
        while (i.hasNext())
        {
            val w = i.next()
            if (w.key == key)
            {
                i.remove()
                still.add(w)
            }
        }
        var late = 0
        for (w in still)
        {
            // A row bound again since it asked carries a newer token, or none after a quote or
            // linkless message, so the answer is not drawn over its new content.
            if (mKeys[w.v.card] != w.bindToken)
            {
                late++
                continue
            }
            draw(card, w.url, w.raw, w.tv, w.v, w.look)
        }
        if (late > 0) Log.i(TAG, "late result dropped for $late recycled row(s)")
    }

    /** Drops the rows waiting on [key]. */
    internal fun forget(key: String) {
        // Called after an empty answer; the dropped rows keep the card hide left them with.
        val i = mWaiting.iterator()
        while (i.hasNext())
        {
            if (i.next().key == key) i.remove()
        }
    }

    /**
     * Lays one answer into a row's card. Kinds x and wik flip the layout: a header with avatar or
     * icon, the text as a quote of up to four lines and media at the bottom with a play mark.
     * Other kinds show title, author and description, media at the top with a badge or an inline
     * clip, and a site line. asked is the link as found and is empty for quotes.
     */
    private fun draw(c: WikApi.Unfurled, asked: String, raw: String, tv: TextView?, v: Views, look: Look) {
        // An answer of kind none leaves the card as hide left it, with no taps and the link text
        // untouched.
        if (c.kind == "none") return
        val ctx = v.card.context
        val theme = ThemeModule.get()
        val sc = ctx.resources.displayMetrics.density
        val authorLook = c.look
        val pad = SizeTokens.embedHeaderPadPx(sc)
        val over = SizeTokens.embedCardOverhangPx(ctx)
        val coverW = SizeTokens.embedCardWidthPx(ctx)
        // The width inside the card's padding
        val bandW = coverW - 2 * pad
        // flip holds for X posts and wik answers alike, quotes included.
        val flip = c.kind == "x" || c.kind == "wik"
        // A wik answer for a link, not a quote, is drawn as its header line alone.
        val quoteLine = c.kind == "wik" && look.reply == null
        val known = c.kind == "x" || c.kind == "wik" ||
            c.kind == "youtube" || c.kind == "page" ||
            c.kind == "instagram" || c.kind == "facebook"
        // Unknown kinds still draw, through the non-flip branches below.
        if (!known)
        {
            Log.w(TAG, "unknown kind ${c.kind} for ${safe(asked)} -- drawing the ordinary card")
        }
        v.card.visibility = View.VISIBLE
        val cl = v.card.layoutParams
        cl.width = coverW
        if (cl is ViewGroup.MarginLayoutParams)
        {
            // Negative side margins let the card reach past the bubble's content width by the
            // overhang on each side; the geometry log checks that the width equals content plus
            // both overhangs.
            cl.marginStart = -over
            cl.marginEnd = -over
            cl.bottomMargin = SizeTokens.headerPadPostPx(ctx)
        }
        v.card.layoutParams = cl
        v.card.setPadding(pad, pad, pad, pad)
        val outer = theme.postCornerPx()
        val embedCornerRadius = SizeTokens.embedCornerPx(ctx, outer)
        val coverC = SizeTokens.insetCornerPx(ctx, embedCornerRadius, pad)
        // The embed text level derives from the post's level fo, and postText is 14 sp scaled to
        // it.
        val scale = SizeTokens.embedFo(look.fo.toInt())
        val postText = SizeTokens.text(14f, scale)
        // relative refuses absolute and protocol-relative thumbnails, so noThumb covers those too.
        val thumbRel = relative(c.thumb)
        val noThumb = thumbRel.isBlank()
        var ytId: String? = when (c.kind)
        {
            "youtube" -> WikWebView.youTubeId(c.embed)

            "facebook" -> WikWebView.facebookId(c.embed)

            else -> null
        }
        // A clip with no thumbnail still gets a (blank) media frame
        val clipOnly = noThumb && ytId != null && !flip
        if (noThumb && !clipOnly) ytId = null
        // The clip key joins the card key and clip id: post p1 and id abc give "p1#card:abc"; hide
        // cleared it, so only cards offering a clip carry one.
        if (ytId != null) v.ytKey = cardKey(look, asked) + ":" + ytId
        val noEmbed = c.embed.isBlank()
        // playable starts from whether the answer has an embed; on flip cards the media type below
        // overrides it for videos, gifs and photos.
        var playable = !noEmbed
        // Only the header is drawn: the band then covers the whole card
        val headerOnly = quoteLine || (look.reply != null && c.title.isBlank() && noThumb)
        // The band's height is read at draw time as the header's bottom plus one pad, and is 0
        // while the header is hidden; null asks embedBackground for no band at all.
        val bottomOf: (() -> Int)? = if (headerOnly) null else ({ if (v.header.visibility == View.VISIBLE) v.header.bottom + pad else 0 })
        embedBackground(v.card, look, sc, embedCornerRadius, bottomOf, authorLook)
        val fill = look.cardFill(theme)
        // The geometry line is logged once per process.
        if (!mSaidGeometry)
        {
            mSaidGeometry = true
            val budget = SizeTokens.bubbleContentWidthPx(ctx)
            // MISMATCH marks a card width that is not the content width plus two overhangs.
            val split = if (coverW == over * 2 + budget) "" else " MISMATCH"
            val post = look.fo.toInt()
            val icon = SizeTokens.iconEmbedDp()
            Log.i(
                TAG,
                "geometry: card ${coverW}px = content $budget + 2x overhang ${over}px$split; " +
                    "pad ${pad}px (avatar left == top == band pad); " +
                    "bottom gap ${SizeTokens.headerPadPostPx(ctx)}px; corners message $outer -> " +
                    "embed $embedCornerRadius -> media ${coverC}px; " +
                    "text level $post -> embed $scale (${postText}sp), embed icon ${icon}dp; " +
                    "band = embedBand (opaque, shaded); account ${if (look.account.isNullOrBlank()) "none" else "given"}",
            )
        }
        // Only flip cards have a header, built from name, handle or room, time and avatar or icon.
        if (flip)
        {
            headerInto(
                v.header, v.headerWrap, v.avatarClip, v.ivAvatar, v.tvName, v.tvHandle, v.tvTime,
                v.tvKind, c, look, postText, sc, pad, headerOnly,
            )
        }
        else
        {
            v.header.visibility = View.GONE
        }
        WikText.face(v.tvName, authorLook?.face)
        if (quoteLine)
        {
            // headerInto hides the header when there is no name, avatar or icon.
            if (v.header.visibility != View.VISIBLE)
            {
                // Nothing to show: hide the card and leave the link in the text
                v.card.visibility = View.GONE
                Log.i(TAG, "wik answer for ${safe(asked)} names nobody -- no line, the link stays")
                return
            }
            WikText.face(v.tvTitle, authorLook?.face)
            // A quote line skips title, body and media; settle wires only the link text and taps.
            settle(c, asked, raw, tv, v, look)
            return
        }

        // The author shows only when it differs from the title, and the description only when it
        // differs from both.
        val showAuthor = !flip && c.author.isNotBlank() && c.author != c.title
        val showDescription = !flip && c.description.isNotBlank() &&
            c.description != c.title && c.description != c.author
        // An X post shows its own text in place of the title
        val xText = c.kind == "x" && look.reply == null
        // An X post shows its own post text cut by cardWords, falling back to the title when the
        // text is blank.
        val linkText = if (xText) cardWords(c.text, c.title) else c.title
        // The translator is never used for quotes, and gets an empty description when none would
        // show.
        val fu = look.tr?.takeIf { look.reply == null }
            ?.words(raw, asked, linkText, if (showDescription) c.description else "")
        // A translation ("T", "D") makes the title T and, where shown, the description D; a null
        // answer keeps the originals.
        val cardTitle = fu?.first ?: linkText
        // Body lines are joined by newlines; when neither shows, the empty string makes text()
        // hide the view.
        val body = listOfNotNull(
            c.author.takeIf { showAuthor },
            (fu?.second ?: c.description).takeIf { showDescription },
        ).joinToString("\n")
        // Flip cards allow QUOTE_LINES title lines, others CARD_LINES.
        text(v.tvTitle, cardTitle, postText, theme.inkOn(fill), if (flip) QUOTE_LINES else CARD_LINES, "message")
        WikText.face(v.tvTitle, authorLook?.face)
        // Long post text is clamped behind a "more" control that remembers its state per card
        if (xText && v.tvTitle.visibility == View.VISIBLE)
        {
            // The clamp key joins the card key and the link, so the card keeps its open or closed
            // state across rebinds.
            val clampKey = cardKey(look, asked) + "|" + asked
            v.textClamp.bind(
                clampKey, clampKey in mTextOpen,
                SizeTokens.text(12f, scale), theme.linkOn(fill), fill,
            ) { open ->
                if (open) mTextOpen.add(clampKey) else mTextOpen.remove(clampKey)
            }
        }
        else
        {
            v.textClamp.off()
        }
        text(v.tvBody, body, postText, theme.bubbleDimOn(fill), CARD_LINES, "plain")
        v.mediaTop.visibility = View.GONE
        v.mediaBottom.visibility = View.GONE
        var offered = false
        // Media shows for a relative thumbnail, or as an empty frame for a clip without one.
        if (thumbRel.isNotBlank() || clipOnly)
        {
            val dress: ((ImageView) -> Unit)? =
                if (clipOnly) ({ iv: ImageView -> iv.setImageDrawable(null); iv.imageAlpha = 0 }) else look.reply?.poster
            // A quote's thumbnail box comes from replyThumbBoxOf as width and maximum height;
            // other cards take the full band width.
            val rp = if (look.reply != null) SizeTokens.replyThumbBoxOf(
                bandW, SizeTokens.picCardMediaMaxHPx(ctx), SizeTokens.replyThumbPx(ctx),
            ) else null
            mediaInto(
                if (flip) v.mediaBottom else v.mediaTop,
                if (flip) v.ivBottom else v.ivTop,
                thumbRel, rp?.get(0) ?: bandW, coverC, dress, rp?.get(1),
            )
            val icon = SizeTokens.iconEmbedDp()
            if (flip)
            {
                // The play mark shows on videos and gifs, not on photos
                when (c.media)
                {
                    "video", "gif" -> playable = true

                    "photo" -> playable = false
                }
                v.ivMark.visibility = if (playable) View.VISIBLE else View.GONE
                if (playable)
                {
                    // Icon dp times density, rounded to nearest: 24 dp at density 2.75 gives 66
                    // px.
                    val markPx = (icon * sc + 0.5f).toInt()
                    val lp = v.ivMark.layoutParams
                    lp.width = markPx
                    lp.height = markPx
                    if (lp is ViewGroup.MarginLayoutParams)
                    {
                        // Kept clear of the media's rounded corner
                        val indent = maxOf(
                            (MARK_MIN_MARGIN_DP * sc + 0.5f).toInt(),
                            (MARK_CORNER_SHARE * coverC + 0.5f).toInt(),
                        )
                        lp.marginStart = indent
                        lp.marginEnd = indent
                        lp.topMargin = indent
                        lp.bottomMargin = indent
                    }
                    v.ivMark.layoutParams = lp
                    VideoControls.dress(v.ivMark, markPx)
                }
                // A flip card never offers an inline clip.
                offered = false
            }
            else
            {
                // The badge shows whenever the answer has an embed.
                v.ivBadge.visibility = if (!noEmbed) View.VISIBLE else View.GONE
                if (!noEmbed)
                {
                    // The badge side is twice the icon size and its padding a fifth of that: 24 dp
                    // at 2.75 gives 132 px with 26 px padding.
                    val dp = (icon * 2 * sc + 0.5f).toInt()
                    val bp = v.ivBadge.layoutParams
                    bp.width = dp
                    bp.height = dp
                    v.ivBadge.layoutParams = bp
                    val accent = theme.accent()
                    v.ivBadge.background = CapsuleDrawable(v.ivBadge.context, color = accent)
                    v.ivBadge.imageTintList = ColorStateList.valueOf(theme.inkOn(accent))
                    val badgePad = dp / 5
                    v.ivBadge.setPadding(badgePad, badgePad, badgePad, badgePad)
                    val ab = v.ivBadge.layoutParams as FrameLayout.LayoutParams
                    // With a clip id the badge acts as the play button, with volume and
                    // full-screen controls beside it; otherwise it is centred over the picture.
                    if (ytId != null)
                    {
                        // The clip plays inside the card, with its own controls
                        val m = VideoControls.marginPx(ctx, coverC)
                        VideoControls.place(ctx, v.ivBadge, v.ytVol, v.ytFull, bandW, m)
                        v.ytVol.setImageResource(VolumeControl.glyph(VolumeControl.videoLevel(ctx)))
                        v.ytVol.visibility = View.VISIBLE
                        v.ytFull.visibility = View.VISIBLE
                        // Read once into a local, so the listeners below act on this bind's clip
                        // key.
                        val key = v.ytKey
                        v.ytVol.setOnClickListener {
                            VolumeControl.toggleVideo(v.ytVol) { level ->
                                v.ytVol.setImageResource(VolumeControl.glyph(level))
                                InlineEmbed.touched(v.mediaTop, "slider")
                            }
                            InlineEmbed.volumeTap(v.mediaTop)
                        }
                        v.ivBadge.setOnClickListener {
                            // playTap handles a tap on a clip already in the frame; when it
                            // returns false the clip is started in the top frame.
                            if (key != null && !InlineEmbed.playTap(v.mediaTop, key))
                                InlineEmbed.play(
                                    activity, v.mediaTop, v.ivTop, listOf(v.ivBadge, v.ytVol, v.ytFull),
                                    key, c.embed, asked, c.site, say,
                                )
                        }
                        v.ytFull.setOnClickListener {
                            // Starts the clip here first when it is not the one playing
                            if (key == null || InlineEmbed.keyIn(v.mediaTop) == key ||
                                InlineEmbed.play(
                                    activity, v.mediaTop, v.ivTop, listOf(v.ivBadge, v.ytVol, v.ytFull),
                                    key, c.embed, asked, c.site, say,
                                )
                            )
                                InlineEmbed.fullScreen()
                        }
                        val wanted = key
                        if (wanted != null)
                        {
                            // The clip is offered to the top frame as soon as the card is drawn,
                            // not only on a tap.
                            InlineEmbed.offer(
                                activity, v.mediaTop, v.ivTop, listOf(v.ivBadge, v.ytVol, v.ytFull),
                                wanted, c.embed, asked, c.site, say,
                            )
                        }
                        offered = key != null
                    }
                    else
                    {
                        ab.width = dp
                        ab.height = dp
                        ab.gravity = Gravity.CENTER
                        // Margins are zeroed so none from an earlier bind of this recycled badge
                        // remains.
                        ab.setMargins(0, 0, 0, 0)
                        ab.marginEnd = 0
                        v.ivBadge.layoutParams = ab
                        offered = false
                    }
                }
                else
                {
                    offered = false
                }
            }
        }
        // An X video from a known video host plays in the card itself
        val remote = c.kind == "x" && !noThumb && c.media == "video" && remoteVideo(c.video).isNotBlank()
        val line = "card kind=${c.kind} embedSet=${c.embed.isNotBlank()} ytId=${ytId ?: "-"} " +
            "key=${v.ytKey ?: "-"} offered=$offered remote=$remote thumb=${thumbRel.isNotBlank()} quote=$flip"
        val said = cardKey(look, asked)
        // The summary goes to the WikVideo log only when it differs from the last one for this
        // card key, so redraws of an unchanged card stay quiet.
        if (mSaidCard[said] != line)
        {
            mSaidCard[said] = line
            Log.i("WikVideo", line)
        }
        // A remote X video takes the bottom frame: the play mark gives way to play, volume and
        // full-screen controls.
        if (remote)
        {
            // cardVideo stops bind from releasing the bottom player straight after this draw.
            v.cardVideo = true
            v.ivMark.visibility = View.GONE
            val m = VideoControls.marginPx(ctx, coverC)
            VideoControls.place(ctx, v.play, v.volume, v.full, bandW, m)
            // tap without Views skips the inline-clip branch and goes to the embed player or the
            // link.
            v.full.setOnClickListener { tap(c, asked) }
            v.full.visibility = View.VISIBLE
            InlineVideo.bindCard(
                cardKey(look, asked), remoteVideo(c.video), v.mediaBottom, v.ivBottom, v.texture,
                v.play, v.progress, v.volume, v.full,
            )
        }
        // opens means the card carries an inline clip id.
        val opens = ytId != null
        // The site line is chosen in order: an open-in line for clips (the site name, else the
        // link's host), a view-post label for remote videos, a play or show word for embeds
        // without a thumbnail, the plain site for other non-flip cards, and nothing for flip
        // cards.
        val site = when
        {
            opens -> tr(R.string.card_open_in_format, c.site.takeIf { it.isNotBlank() } ?: WikWebView.hostOf(asked))

            remote -> tr(R.string.card_view_post_label)

            !noEmbed && noThumb -> moreWord(c.kind)

            !flip -> c.site

            else -> ""
        }
        // The site line takes the link colour when it leads somewhere
        text(v.tvSite, site, postText, if (!remote && !opens) theme.bubbleDimOn(fill) else theme.linkOn(fill), 1, "plain")
        // Action lines are set to the end; hide puts gravity back to the start for the next bind.
        if (remote || opens) v.tvSite.gravity = Gravity.END or Gravity.TOP
        // Only a clip card's site line opens the link directly; the rest of the card goes through
        // tap.
        if (opens)
        {
            v.tvSite.isClickable = true
            v.tvSite.setOnClickListener {
                Log.i(TAG, "open in ${c.kind}: ${safe(asked)}")
                WikLinks.openUrl(activity, asked, say)
            }
        }
        settle(c, asked, raw, tv, v, look)
    }

    /** Applies the link text, the card's taps and the size log. */
    private fun settle(c: WikApi.Unfurled, asked: String, raw: String, tv: TextView?, v: Views, look: Look) {
        if (tv != null)
        {
            // The link text is styled on the post's own fill, not the card's.
            val postFill = ThemeModule.get().postFill(look.isSent, look.account)
            WikLinks.attach(tv.context, postFill)
            // The text view stays visible only when applyTo returns true.
            tv.visibility = if (WikLinks.applyTo(tv, raw, asked, postFill, look.mentions, look.origin)) View.VISIBLE else View.GONE
        }
        v.card.isClickable = true
        val reply = look.reply
        if (reply != null)
        {
            // A quote card runs the Reply's own tap; other cards go through tap with their views,
            // so an inline clip can be stopped or played first.
            v.card.setOnClickListener { reply.onTap() }
        }
        else
        {
            v.card.setOnClickListener { tap(c, asked, v) }
        }
        // A long press on the card is passed to the row, so the row's long-press action still
        // works over the card.
        v.card.setOnLongClickListener { v.row.performLongClick() }
        embedInstrument(c, v, look)
    }

    /** Logs each visible text view's size in the card, once per size. */
    private fun embedInstrument(c: WikApi.Unfurled, v: Views, look: Look) {
        val fo = look.fo.toInt()
        val embedFo = SizeTokens.embedFo(fo)
        val kind = c.kind.ifBlank { "none" }
        val tagged = kind + if (look.reply != null) "+reply" else ""
        // scaledDensity turns text size in px back to sp: 38.5 px at 2.75 gives 14.00.
        val scaled = v.card.resources.displayMetrics.scaledDensity

        fun walk(view: View) {
            // Hidden views and all their children are skipped.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView)
            {
                // The view's resource name identifies it in the log; no id gives noid, and a name
                // that cannot be found gives id plus the number.
                val name = if (view.id == View.NO_ID) "noid" else try {
                    view.resources.getResourceEntryName(view.id)
                }
                catch (e: Exception)
                {
                    "id" + view.id
                }
                // Each text view is logged once per kind, name, level and whole-pixel size.
                val stamp = "$tagged|$name|$fo|${view.textSize.toInt()}"
                if (mEmbedLogged.add(stamp))
                {
                    // Past 400 stamps the set starts over holding only the current stamp, so sizes
                    // may be logged again.
                    if (mEmbedLogged.size > 400)
                    {
                        mEmbedLogged.clear()
                        mEmbedLogged.add(stamp)
                    }
                    val sp = String.format(Locale.ROOT, "%.2f", view.textSize / scaled)
                    Log.i(
                        "WikEmbed",
                        "card kind=$tagged view=$name sp=$sp fo=$fo embedFo=$embedFo base=" +
                            (view.getTag(R.id.wik_size_base) != null),
                    )
                }
            }
            if (view is ViewGroup)
            {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }

        walk(v.card)
    }

    /**
     * Sets the card's frame: fill, a band behind the header when bandBottom is given, a stroke and
     * the author's decor layers. The drawable is rebuilt only when the stamp of its inputs changes
     * or the view holds another kind of background.
     */
    private fun embedBackground(
        v: View, look: Look, density: Float, corner: Float, bandBottom: (() -> Int)?,
        author: PeopleLooks.Look? = null,
    ) {
        val theme = ThemeModule.get()
        val fill = look.cardFill(theme)
        val band = look.cardBand(theme)
        // The stroke is one density unit rounded, at least 1 px: density 2.75 gives 3 px and
        // density 0.75 gives 1 px.
        val stroke = maxOf(1, (density + 0.5f).toInt()).toFloat()
        val banded = bandBottom != null
        val embedFo = SizeTokens.embedFo(look.fo.toInt())
        // bandBottom is a lambda, so only whether it is set enters the stamp; the band height
        // itself is read on each draw.
        val stamp = "$fill|$band|$corner|$banded|$author|$embedFo"
        // The rebuild is skipped only when the stamp is unchanged and a PostFrameDrawable is
        // already in place.
        if (mFrames[v] == stamp && v.background is PostFrameDrawable) return
        // No author look, or a decor of none, means no layer.
        val headerLayer = author?.header?.takeIf { it != "none" }
            ?.let { WikDecor.layer(it, WikDecor.Band.HEADER, fill, band) }
        val bodyLayer = author?.body?.takeIf { it != "none" }
            ?.let { WikDecor.layer(it, WikDecor.Band.BODY, fill) }
        v.background = PostFrameDrawable(
            fill, if (bandBottom == null) 0 else band, 0, stroke, false, corner, corner, true, false,
            bandBottom ?: { 0 }, { 0 }, headerLayer, bodyLayer, corner,
        )
        mFrames[v] = stamp
    }

    /**
     * Wraps a quote as a wik answer, so draw can handle it through the same flip path as a wik
     * link; with look.reply set it is not treated as a quote line.
     */
    private fun replyAnswer(r: Reply): WikApi.Unfurled = WikApi.Unfurled(
        "", "wik", "", "", r.words, "",
        "", r.name, "", r.picture, "",
        // A poster means the quoted picture is a video
        when
        {
            // No picture means no media type; a poster marks the picture as a video, which shows
            // the play mark on the flip card.
            r.picture.isBlank() -> ""
            r.poster != null -> "video"
            else -> "photo"
        },
        "", null, 0L, r.postedAt, "", "", r.look,
    )

    /** Fills the header row: name, handle or room, time, site and
     *  avatar or icon.
     *  @return false when there is nothing to show and the row is hidden. */
    private fun headerInto(
        row: LinearLayout, wrap: WrapLayout, clip: WikClipFrame, iv: ImageView,
        name: TextView, handle: TextView, stamp: TextView, mark: TextView,
        c: WikApi.Unfurled, look: Look, size: Float, density: Float, pad: Int,
        headerOnly: Boolean,
    ): Boolean {
        // The name falls back to the author; further down, the handle shows only when a real name
        // is given.
        val who = c.name.ifBlank { c.author }
        val avatar = relative(c.avatar)
        val icon = look.reply?.icon ?: ""
        // With nothing to name or picture, the header is hidden and draw treats a quote line as
        // empty.
        if (who.isBlank() && avatar.isBlank() && icon.isBlank())
        {
            row.visibility = View.GONE
            return false
        }
        row.visibility = View.VISIBLE
        // A wik answer names its room in place of a handle
        val room = c.kind == "wik" && look.reply == null
        row.setPadding(0, 0, 0, 0)
        val cl = row.layoutParams
        if (cl is ViewGroup.MarginLayoutParams)
        {
            // A 12 px pad gives a 24 px gap under the header when a body follows, and none when
            // the header is the whole card.
            val gap = if (headerOnly) 0 else pad * BAND_TO_BODY_PADS
            // layoutParams is set again only on a real change, avoiding a needless relayout
            // request.
            if (cl.bottomMargin != gap)
            {
                cl.bottomMargin = gap
                row.layoutParams = cl
            }
        }
        val theme = ThemeModule.get()
        // When the header is the whole card it sits on the fill, otherwise on the band, and its
        // text colours follow that backing.
        val backing = if (headerOnly) look.cardFill(theme) else look.cardBand(theme)
        val ink = theme.inkOn(backing)
        val dim = if (look.reply != null) theme.quoteDimOn(backing) else theme.bubbleSubtextOn(backing)
        wrap.hGapPx = pad
        wrap.vGapPx = pad
        // The icon side in px, used as every header piece's minimum height so text lines up with
        // the avatar.
        val s = (SizeTokens.iconEmbedDp() * density + 0.5f).toInt()
        name.text = who
        name.textSize = size
        name.setTextColor(ink)
        name.includeFontPadding = false
        name.minHeight = s
        name.gravity = Gravity.CENTER_VERTICAL
        WikText.role(name, "name")
        if (room)
        {
            roomPhrase(handle, c, size, dim, s)
        }
        else
        {
            dimHalf(handle, if (c.name.isNotBlank()) c.handle else "", size, dim, s)
        }
        val postedAt = c.postedAt
        // The time is left out for room lines and for missing or non-positive times.
        dimHalf(stamp, if (!room && postedAt != null && postedAt > 0L) look.time(postedAt) else "", size, dim, s)
        // The site shows as a kind mark, except on room lines.
        dimHalf(mark, if (room) "" else c.site, size, dim, s)
        // A quote's identity icon takes precedence over the answer's avatar picture.
        if (icon.isNotBlank()) iconInto(clip, iv, icon, density)
        else if (avatar.isNotBlank()) avatarInto(clip, iv, avatar, density)
        else
        {
            clip.visibility = View.GONE
            iv.visibility = View.GONE
        }
        return true
    }

    /** The room line, with the room's icon drawn in front of its title. */
    private fun roomPhrase(tv: TextView, c: WikApi.Unfurled, size: Float, ink: Int, side: Int) {
        // Any earlier token is dropped first, so a render still running for a previous room cannot
        // draw here.
        mRoomStamps.remove(tv)
        val title = c.title
        if (title.isBlank())
        {
            dimHalf(tv, "", size, ink, side)
            return
        }
        val roomIcon = c.roomIcon
        // The icon slot and a non-breaking space come before the title, so the icon does not wrap
        // apart from it.
        val words = tr(R.string.embed_in_room_label, if (roomIcon.isNotBlank()) "$ICON_SLOT\u00a0$title" else title)
        dimHalf(tv, words, size, ink, side)
        if (roomIcon.isBlank()) return
        // The slot is looked up in the formatted text, since the translated label may put the
        // title anywhere.
        val at = words.indexOf(ICON_SLOT)
        if (at < 0)
        {
            Log.w(TAG, "embed_in_room_label lost its argument -- room icon not drawn")
            return
        }
        // The token ties a render to this icon and these words; if the view is given other words
        // first, the callback does nothing.
        val token = "$roomIcon|$words"
        mRoomStamps[tv] = token
        // An empty slot holds the place until the icon is rendered
        putRoomIcon(tv, words, at, ColorDrawable(0), side)
        IdentityIcon.render(activity.lifecycleScope, tv.context, origin(), roomIcon, side) { bm ->
            if (mRoomStamps[tv] == token) putRoomIcon(tv, words, at, BitmapDrawable(tv.resources, bm), side)
        }
    }

    private fun putRoomIcon(tv: TextView, words: String, at: Int, d: Drawable, side: Int) {
        // The bounds set the drawn square; CentredIconSpan only translates the canvas and relies
        // on them.
        d.setBounds(0, 0, side, side)
        // A fresh SpannableString each time, so the placeholder span is replaced rather than
        // stacked.
        val spanned = SpannableString(words)
        spanned.setSpan(CentredIconSpan(d, side), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spanned
    }

    /** One dim header piece; hidden when blank. */
    private fun dimHalf(tv: TextView, text: String, size: Float, ink: Int, minH: Int = 0) {
        tv.visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
        tv.text = text
        tv.textSize = size
        tv.setTextColor(ink)
        tv.includeFontPadding = false
        tv.minHeight = minH
        tv.gravity = Gravity.CENTER_VERTICAL
        WikText.role(tv, "plain")
    }

    private fun avatarInto(clip: WikClipFrame, iv: ImageView, rel: String, sc: Float) {
        avatarBox(clip, iv, sc)
        // A translucent black backing (alpha 60 of 255) sits behind the avatar picture.
        iv.setBackgroundColor(Color.argb(60, 0, 0, 0))
        loadImage(rel, iv, false)
    }

    /** Sizes the avatar box and returns its side in pixels. */
    private fun avatarBox(clip: WikClipFrame, iv: ImageView, sc: Float): Int {
        // The same rounding as the header's minimum height, so the box and the text pieces share
        // one side.
        val s = (SizeTokens.iconEmbedDp() * sc + 0.5f).toInt()
        clip.visibility = View.VISIBLE
        clip.setSquircle(true)
        // layoutParams is assigned back after changing it so the new size takes effect.
        clip.layoutParams.also { it.width = s; it.height = s }.let { clip.layoutParams = it }
        iv.visibility = View.VISIBLE
        iv.layoutParams.also { it.width = s; it.height = s }.let { iv.layoutParams = it }
        return s
    }

    /** Draws an identity icon in the avatar box; a late render for a
     *  rebound view is dropped. */
    private fun iconInto(clip: WikClipFrame, iv: ImageView, value: String, density: Float) {
        val px = avatarBox(clip, iv, density)
        // Background and old picture are cleared, so a recycled box shows nothing until the render
        // lands.
        iv.background = null
        iv.setImageDrawable(null)
        // The token includes the size, so the same icon at a new size counts as a new render.
        val token = "$value|$px"
        mIconStamps[iv] = token
        val scope = activity.lifecycleScope
        val host = iv.context
        IdentityIcon.render(scope, host, origin(), value, px) { bm ->
            if (mIconStamps[iv] == token) iv.setImageBitmap(bm)
        }
    }

    private fun mediaInto(
        frame: WikClipFrame, iv: ImageView, rel: String, widthPx: Int, cornerPx: Float,
        poster: ((ImageView) -> Unit)? = null, maxHPx: Int? = null,
    ) {
        frame.visibility = View.VISIBLE
        frame.setCornerPx(cornerPx)
        // Without an explicit limit, the card media maximum height is used.
        val maxH = maxHPx ?: SizeTokens.picCardMediaMaxHPx(iv.context)
        iv.maxHeight = maxH
        val lp = iv.layoutParams
        lp.width = widthPx
        // The height comes from VideoPoster.boxHeight for this width, capped at maxH.
        lp.height = VideoPoster.boxHeight(widthPx, null).coerceAtMost(maxH)
        iv.layoutParams = lp
        // A black backing and full image alpha undo what an earlier clipOnly bind may have left on
        // this recycled view.
        iv.setBackgroundColor(Color.BLACK)
        iv.imageAlpha = 255
        // A poster callback fills the picture itself and no load is made.
        if (poster != null)
        {
            poster(iv)
            return
        }
        loadImage(rel, iv, true)
    }

    /** Only server-relative picture paths are loaded. */
    private fun relative(path: String): String {
        if (path.isBlank()) return ""
        if (!path.startsWith("//") && path.startsWith("/")) return path
        Log.w(TAG, "not loading a card picture that is not a relative path: ${safe(path)}")
        return ""
    }

    /** Only https video on a known video host, without user info or an
     *  unusual port, is played. */
    private fun remoteVideo(url: String): String {
        if (url.isBlank()) return ""
        val uri = Uri.parse(url)
        val host = (uri.host ?: "").lowercase(Locale.ROOT)
        // All must hold: https, a host in WikConstants.UNFURL_VIDEO_HOSTS compared in lower case,
        // no user info, and no port or 443; an https link on port 8443 is refused.
        if (uri.scheme == "https" && host.isNotBlank() && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) && host in WikConstants.UNFURL_VIDEO_HOSTS
        )
            return url
        Log.w(TAG, "not playing a card video that is not https on a video host: $host")
        return ""
    }

    private fun cardKey(look: Look, asked: String): String {
        val postId = look.postId
        // A post id keys the card's video and clamp state to its message: id p1 gives "p1#card".
        if (!postId.isNullOrBlank()) return "$postId#card"
        if (!mSaidNoPostId)
        {
            mSaidNoPostId = true
            Log.w(TAG, "no post id on the Look -- keying a card's video by its link")
        }
        // Without a post id the key falls back to origin and link, so two messages with the same
        // link share it.
        return keyOf(origin(), asked) + "#card"
    }

    private fun text(tv: TextView, words: String, size: Float, ink: Int, lines: Int, role: String) {
        // Blank text hides and clears the view, so no old text returns when it is shown again.
        if (words.isBlank())
        {
            tv.visibility = View.GONE
            tv.text = ""
            return
        }
        tv.visibility = View.VISIBLE
        tv.text = words
        tv.textSize = size
        tv.setTextColor(ink)
        // Longer text is cut at the line limit with an ellipsis at the end.
        tv.maxLines = lines
        tv.ellipsize = TextUtils.TruncateAt.END
        WikText.role(tv, role)
    }

    /**
     * The site-line word for a card with an embed but no thumbnail: a play word for YouTube and
     * Facebook, a show-post word for X and Instagram, and a show word otherwise.
     */
    private fun moreWord(kind: String): String = when (kind)
    {
        "youtube", "facebook" -> tr(R.string.card_play_here_label)

        "x", "instagram" -> tr(R.string.card_show_post_label)

        else -> tr(R.string.card_show_here_label)
    }

    /** A tap on the card: stops or plays its inline clip, else opens
     *  the embed player, else the link. */
    private fun tap(c: WikApi.Unfurled, asked: String, v: Views? = null) {
        // Views is null when tap comes from the remote video's full-screen button, which skips
        // straight to the embed player or link.
        val key = v?.ytKey
        // The inline-clip branch needs a clip key and a visible top frame.
        if (v != null && key != null && v.mediaTop.visibility == View.VISIBLE)
        {
            // A tap while this card's clip is the one in the frame stops it.
            if (InlineEmbed.keyIn(v.mediaTop) == key)
            {
                Log.i(TAG, "card tap while $key plays here -- stopping it")
                InlineEmbed.stop(v.mediaTop)
                return
            }
            Log.i(TAG, "playing ${safe(asked)} in the card (${c.kind})")
            // play returning true means the clip started here; false falls through to the embed
            // player.
            if (InlineEmbed.play(
                    activity, v.mediaTop, v.ivTop, listOf(v.ivBadge, v.ytVol, v.ytFull),
                    key, c.embed, asked, c.site, say,
                )
            )
                return
            Log.i(TAG, "the card could not play it -- opening the viewer instead")
        }
        // Only embeds that WikWebView.isEmbedUrl accepts open in the player; any other embed, or
        // none, opens the link itself.
        if (c.embed.isNotBlank() && WikWebView.isEmbedUrl(c.embed))
        {
            Log.i(TAG, "opening the player for ${safe(asked)} (${c.kind})")
            openEmbed(c)
            return
        }
        if (c.embed.isNotBlank())
        {
            Log.w(TAG, "embed url is not one of the three origins: ${safe(c.embed)} -- opening the link instead")
        }
        WikLinks.openUrl(activity, asked, say)
    }
}
