/*
 * The list adapter that draws posts: a room's or a wall's. Every row is built in code: a frame
 * painted by ThemeModule.postFrame, a header band with the sender (and, on a wall, the user's and
 * room's faces from the WallRows delegate), the quoted post, a link card (drawn by the host's card
 * binder), the text (or a missed call's words) behind a PostClamp "more" control, the files
 * (pictures as tappable thumbnails, clips through the poster loader, voice through the voice
 * binder, anything else with a download action), a reactions strip and a footer band holding the
 * time and the action row. The footer helpers in the companion are shared with
 * the appearance page's sample posts, so the sample looks exactly like a real post.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Draws [WsMessage.HistoryItem] posts. Taps go back through the constructor callbacks; on a wall
 * the per-row checks (may it be reacted to, replied to, deleted) come from the [WallRows]
 * delegate given to [setWall].
 */
internal class MessageAdapter(
    private var myAccount: String,
    private val scope: CoroutineScope,
    /** Copies a post's text. */
    private val onCopy: (body: String) -> Unit,
    /** Deletes a room's text post; wall rows go through [deleteFile]. */
    private val onDelete: (id: String) -> Unit,
    /** Downloads a file post. */
    private val download: (file: ChatItem.File) -> Unit,
    /** Kept for the room screen; the wall hands an empty one. */
    private val dump: (id: String, all: Boolean) -> Unit,
    /** Deletes a file post, and on a wall any post (the wall deletes whole posts). */
    private val deleteFile: (id: String) -> Unit,
    /** Kept for the room screen; the wall hands an empty one. */
    private val deleteGroup: (id: String, fileId: String) -> Unit,
    /** Saves a text post as a text file. */
    private val saveTxt: (text: String, sender: String, ts: Long) -> Unit,
    /** Starts a reply in a room (no wall delegate). */
    private val onReply: (id: String) -> Unit,
    private val linkCopy: (id: String, num: Long) -> Unit,
    private val onBookmark: (id: String, on: Boolean) -> Unit,
    /** Opens the reaction picker for a post. */
    private val onReact: (id: String) -> Unit,
    /** Adds (or takes back) one reaction, from a chip of the strip. */
    private val onReactEmoji: (id: String, emoji: String) -> Unit,
    /** Starts a reply on a wall, with the quoted words and the sender's label. */
    private val onReplyAction: (id: String, quote: String, sender: String) -> Unit,
    /** Scrolls to (or opens) the post a reply quotes. */
    private val onQuoteTap: (id: String) -> Unit,
    private val loadImage: (rel: String, messageId: Long?, into: ImageView) -> Unit,
    private val imageLongPress: (url: String) -> Unit,
    private val imageTap: (file: ChatItem.File, index: Int) -> Unit,
    private val onFileOpen: (file: ChatItem.File) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.Row>() {

    /** A drawn post: a text post or a file post, with the state of the row it came from. */
    sealed class ChatItem {
        abstract val post: WsMessage.HistoryItem
        abstract val state: Int

        val id: String
            get() = when (val p = post) {
                is WsMessage.HistoryItem.Message -> p.id
                is WsMessage.HistoryItem.File -> p.id
            }

        data class Message(override val post: WsMessage.HistoryItem.Message, override val state: Int) : ChatItem()

        data class File(override val post: WsMessage.HistoryItem.File, override val state: Int) : ChatItem() {
            /** The files it carries: its item list, or the one file it names when it has none. */
            val files: List<WsMessage.FileItem>
                get() = post.items.ifEmpty {
                    listOf(WsMessage.FileItem(post.id, post.filename, post.size, post.url, post.mimeType))
                }
        }
    }

    /** What a wall tells the adapter about each of its rows, by post id. */
    interface WallRows {
        /** Fills the row's user picture, room picture and room name. */
        fun header(id: String, userPic: ImageView, roomPic: ImageView, roomName: TextView)

        /** Whether the row can be acted on through the server the wall talks to now. */
        fun serves(id: String): Boolean

        /** Why the row is not served, or null when it is. */
        fun unservedWhy(id: String): String?

        fun canReact(id: String): Boolean

        fun canReply(id: String): Boolean

        /** Whether a tap on a row opens the post. */
        val opensPosts: Boolean

        /** Whether a tap on a file opens it. */
        val opensFiles: Boolean

        /** Whether the row comes from the hub, whose people looks dress posts. */
        fun fromHub(id: String): Boolean

        fun canDelete(id: String): Boolean

        /** Opens the post. */
        fun open(id: String)
    }

    /**
     * Clamps [tv] to [lines] lines behind the [more] control. A bind whose text turns out longer
     * shows the control; a tap opens or closes the text and reports the new state, so the owner
     * can keep it per [bind] key across rebinds.
     */
    class PostClamp(private val tv: TextView, private val more: TextView, private val lines: Int) {

        /** The key of the current bind; a layout answer for an older key is dropped. */
        private var key: String? = null

        private var open = false

        /** Clamps the text for [key], open or closed; [onToggle] hears every tap. */
        fun bind(key: String, open: Boolean, textSize: Float, linkInk: Int, fill: Int, onToggle: (Boolean) -> Unit) {
            this.key = key
            this.open = open
            more.textSize = textSize
            more.setTextColor(linkInk)
            more.setBackgroundColor(fill)
            apply()
            more.setOnClickListener {
                this.open = !this.open
                apply()
                onToggle(this.open)
            }
            // Whether the text is longer than the clamp is known only once it is laid out.
            tv.post {
                if (this.key != key) return@post
                val layout = tv.layout ?: return@post
                val cut = layout.lineCount > lines ||
                    (layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0)
                more.visibility = if (cut || this.open) View.VISIBLE else View.GONE
            }
        }

        /** Lets the text run at full length and hides the control. */
        fun off() {
            key = null
            tv.maxLines = Int.MAX_VALUE
            tv.ellipsize = null
            more.visibility = View.GONE
            more.setOnClickListener(null)
        }

        private fun apply() {
            tv.maxLines = if (open) Int.MAX_VALUE else lines
            tv.ellipsize = if (open) null else TextUtils.TruncateAt.END
            more.text = if (open) LESS else MORE
        }
    }

    /** One row's views. */
    class Row(val frame: LinearLayout) : RecyclerView.ViewHolder(frame) {
        val header: LinearLayout = LinearLayout(frame.context)
        val userPic: ImageView = ImageView(frame.context)
        val name: TextView = TextView(frame.context)
        val roomPic: ImageView = ImageView(frame.context)
        val roomName: TextView = TextView(frame.context)
        val quote: TextView = TextView(frame.context)
        val card: LinkCards.Views = LinkCards.Views(addLinkCard(frame))
        val text: TextView = TextView(frame.context)
        val more: TextView = addMoreControl(frame, text)
        val clamp: PostClamp = PostClamp(text, more, POST_LINES)
        val translated: TextView = TextView(frame.context)
        val files: LinearLayout = LinearLayout(frame.context)
        val reactions: WrapLayout = WrapLayout(frame.context)
        val actions: WrapLayout = LayoutInflater.from(frame.context)
            .inflate(R.layout.part_action_row, frame, false) as WrapLayout
        val time: TextView = TextView(frame.context)
        val react: ImageButton = ImageButton(frame.context)
        val reply: ImageButton = ImageButton(frame.context)
        val copy: ImageButton = ImageButton(frame.context)
        val link: ImageButton = ImageButton(frame.context)
        val bookmark: ImageButton = ImageButton(frame.context)
        val star: ImageButton = ImageButton(frame.context)
        val forward: ImageButton = ImageButton(frame.context)
        val report: ImageButton = ImageButton(frame.context)
        val translate: ImageButton = ImageButton(frame.context)
    }

    /** Delegate of a wall; null in a room. */
    private var mWall: WallRows? = null

    /** The drawn posts, in list order. */
    private val mItems: ArrayList<ChatItem> = ArrayList()

    /** Bookmarked post ids. */
    private var mBookmarks: Set<String> = emptySet()

    /** Post ids whose clamped text the user opened. */
    private val mOpen: HashSet<String> = HashSet()

    /** A stable id per post id, so rows survive list changes and translations find their row. */
    private val mStableIds: HashMap<String, Long> = HashMap()

    /** Translations shown under a post's text, by stable id. */
    private val mTranslated: HashMap<Long, String> = HashMap()

    /** Translations under way, by stable id, with the stage they reported. */
    private val mStages: HashMap<Long, WikTranslate.Stage> = HashMap()

    private var mVoice: ((String, String, ImageButton, ProgressBar, TextView, ImageButton) -> Unit)? = null
    private var mPoster: ((String, String, Long, Long, ImageView) -> Unit)? = null
    private var mVideoTap: ((ChatItem.File, String) -> Unit)? = null
    private var mCard: ((String, TextView, LinkCards.Views, LinkCards.Look) -> Unit)? = null

    /** The room screen's edit and star actions; null on a wall. */
    private var mOnEdit: ((String, String) -> Unit)? = null
    private var mOnStar: ((String, Boolean) -> Unit)? = null
    private var mOnForward: ((String) -> Unit)? = null
    private var mOnReport: ((String) -> Unit)? = null
    private var mBotDelete: ((String, String) -> Boolean)? = null

    /** The room's origin, for link cards and clearing calls-bot posts; null on a wall. */
    private var mOrigin: (() -> String)? = null

    /**
     * A list that only grows at its end (the wall pages downward): a new history that keeps the
     * old one as its head is told as an insert, so the rows already shown don't flash.
     */
    var appendOnly: Boolean = false

    /** A tap on a sender's name, with the sender's account. */
    var onSenderTap: ((account: String) -> Unit)? = null

    init {
        setHasStableIds(true)
    }

    fun setVoiceBinder(b: ((serverUrl: String, messageId: String, playBtn: ImageButton, stateDot: ProgressBar, time: TextView, seekBtn: ImageButton) -> Unit)?) {
        mVoice = b
    }

    fun setPosterLoader(b: ((serverUrl: String, messageId: String, thumbW: Long, thumbH: Long, into: ImageView) -> Unit)?) {
        mPoster = b
    }

    fun setOnVideoTap(b: ((file: ChatItem.File, serverUrl: String) -> Unit)?) {
        mVideoTap = b
    }

    /** The link card binder, called for every row with its card views; without one no card shows. */
    fun setCardBinder(b: ((text: String, body: TextView, views: LinkCards.Views, look: LinkCards.Look) -> Unit)?) {
        mCard = b
    }

    /** The room screen's actions: editing own text posts, starring, forwarding and reporting posts, and the room's origin. */
    fun setRoomActions(onEdit: (id: String, text: String) -> Unit, onStar: (id: String, on: Boolean) -> Unit, origin: () -> String,
                       onForward: (id: String) -> Unit, onReport: (id: String) -> Unit,
                       botDelete: (id: String, sender: String) -> Boolean) {
        mOnEdit = onEdit
        mOnStar = onStar
        mOnForward = onForward
        mOnReport = onReport
        mBotDelete = botDelete
        mOrigin = origin
        notifyDataSetChanged()
    }

    /** Own posts are drawn on the sent side; every row is redrawn when the account changes. */
    fun setMyAccount(account: String) {
        myAccount = account
        notifyDataSetChanged()
    }

    fun setWall(rows: WallRows?) {
        mWall = rows
        notifyDataSetChanged()
    }

    /** Replaces the drawn posts. */
    fun setHistory(items: List<WsMessage.HistoryItem>) {
        val old = mItems.map { it.id }
        mItems.clear()
        items.mapTo(mItems) { chatItemOf(it, 0) }
        val grown = appendOnly && mItems.size >= old.size &&
            old.indices.all { old[it] == mItems[it].id }
        if (grown) {
            notifyItemRangeChanged(0, old.size)
            notifyItemRangeInserted(old.size, mItems.size - old.size)
        } else {
            notifyDataSetChanged()
        }
    }

    /** Applies a store delta: changed posts are redrawn in place (new ones appended), removed ids leave. */
    fun applyRows(change: RoomChange) {
        for (shown in change.changed) {
            val item = chatItemOf(shown.item, shown.state)
            val at = findPositionById(item.id)
            if (at >= 0) {
                mItems[at] = item
                notifyItemChanged(at)
            } else {
                mItems.add(item)
                notifyItemInserted(mItems.size - 1)
            }
        }
        for (id in change.removed) {
            val at = findPositionById(id)
            if (at >= 0) {
                mItems.removeAt(at)
                notifyItemRemoved(at)
            }
        }
    }

    fun findPositionById(id: String): Int = mItems.indexOfFirst { it.id == id }

    /** Redraws only the rows whose bookmark star changes. */
    fun setBookmarks(ids: Set<String>) {
        val before = mBookmarks
        mBookmarks = ids
        mItems.forEachIndexed { i, item ->
            if ((item.id in before) != (item.id in ids)) notifyItemChanged(i)
        }
    }

    fun updateBookmarkState(id: String, on: Boolean) {
        mBookmarks = if (on) mBookmarks + id else mBookmarks - id
        val at = findPositionById(id)
        if (at >= 0) notifyItemChanged(at)
    }

    /** Redraws the rows that mention any of [accounts], whose names changed. */
    fun rebindMentionsOf(accounts: Set<String>) {
        mItems.forEachIndexed { i, item ->
            if (mentionsOf(item.post)?.any { it.account in accounts } == true) notifyItemChanged(i)
        }
    }

    override fun getItemCount(): Int = mItems.size

    override fun getItemId(position: Int): Long = stableIdOf(mItems[position].id)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val ctx = parent.context
        val frame = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val r = Row(frame)
        val pad = dp(ctx, 12f)
        val face = dp(ctx, SizeTokens.iconIdentityDp().toFloat())
        r.header.orientation = LinearLayout.HORIZONTAL
        r.header.gravity = Gravity.CENTER_VERTICAL
        r.header.setPadding(pad, pad / 2, pad, pad / 2)
        r.header.addView(r.userPic, LinearLayout.LayoutParams(face, face).also { it.marginEnd = pad / 2 })
        r.header.addView(r.name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        r.header.addView(r.roomPic, LinearLayout.LayoutParams(face, face).also { it.marginStart = pad / 2 })
        r.header.addView(r.roomName, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        WikText.role(r.name, "name")
        r.quote.maxLines = 2
        r.quote.ellipsize = TextUtils.TruncateAt.END
        for (v in listOf(r.quote, r.text, r.translated, r.more)) {
            v.setPadding(pad, pad / 2, pad, 0)
        }
        WikText.role(r.text, "message")
        r.text.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        r.files.orientation = LinearLayout.VERTICAL
        r.files.setPadding(pad, pad / 2, pad, 0)
        r.reactions.setPadding(pad, pad / 2, pad, 0)
        // The link card, the text and its control are already in; header and quote go above them.
        frame.addView(r.header, 0)
        frame.addView(r.quote, 1)
        frame.addView(r.translated)
        frame.addView(r.files)
        frame.addView(r.reactions)
        // The time opens the footer band, then the action row's own buttons and the added ones.
        r.time.setPadding(pad, 0, pad / 2, 0)
        r.time.gravity = Gravity.CENTER_VERTICAL
        r.actions.addView(r.time, 0)
        for ((b, def) in listOf(r.react to "smile", r.reply to "reply", r.copy to "copy", r.link to "link", r.bookmark to "bookmark", r.star to "star",
                r.forward to "forward", r.report to "shield", r.translate to "translate")) {
            b.tag = def
            r.actions.addView(b)
        }
        r.forward.contentDescription = tr(R.string.chat_forward_cd)
        r.report.contentDescription = tr(R.string.chat_report_cd)
        frame.addView(r.actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        dressActionRow(r.actions)
        dressFooter(frame, r.actions)
        // The frame's bands follow the header and footer, which move with every layout.
        frame.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.background?.invalidateSelf() }
        return r
    }

    override fun onBindViewHolder(r: Row, position: Int) {
        val item = mItems[position]
        val post = item.post
        val ctx = r.frame.context
        val id = item.id
        val wall = mWall
        val theme = ThemeModule.get()
        val fo = DisplayPrefs.getFontOffset(ctx.applicationContext)
        val facts = PostFacts.of(post)
        val sender = senderOf(post)
        val account = facts.account
        val sent = myAccount.isNotBlank() && (myAccount == account || myAccount == sender)
        val colour = colourOf(post).ifBlank { account }.ifBlank { null }
        val fill = theme.postFill(sent, colour)
        val look = if (wall?.fromHub(id) != false) PeopleLooks.of(account) else null
        r.frame.background = theme.postFrame(sent, colour, { r.header.bottom }, { footerBandTop(r.actions) }, look)
        val ink = if (sent) theme.bubbleTextSent() else theme.bubbleTextOn(fill)
        val bandInk = if (sent) theme.stripTextSent() else theme.bandInkOn(fill)

        // Header: the sender, and on a wall the user's and room's faces.
        r.name.text = sender
        r.name.textSize = SizeTokens.secondary(fo)
        r.name.setTextColor(bandInk)
        r.name.setOnClickListener { onSenderTap?.invoke(account) }
        val onWall = wall != null
        for (v in listOf(r.userPic, r.roomPic, r.roomName)) v.visibility = if (onWall) View.VISIBLE else View.GONE
        r.roomName.setTextColor(bandInk)
        wall?.header(id, r.userPic, r.roomPic, r.roomName)

        // The quoted post of a reply.
        val m = post as? WsMessage.HistoryItem.Message
        val replyTo = m?.replyToId
        if (replyTo != null) {
            r.quote.visibility = View.VISIBLE
            r.quote.text = listOfNotNull(m.replySenderLabel, m.replySnippet).joinToString(": ")
            r.quote.setTextColor(theme.quoteDimOn(fill))
            r.quote.setOnClickListener { onQuoteTap(replyTo) }
        } else {
            r.quote.visibility = View.GONE
            r.quote.setOnClickListener(null)
        }

        // The text (a file post's caption, a missed call's words), clamped behind the more control.
        val missed = if (item is ChatItem.Message) WikMissedCall.wordsFor(account, id, myAccount, WallHeader::wallTs) else null
        // A bot post the server keyed reads in the app's own language.
        val words = missed ?: mOrigin?.let { BotPosts.words(id, it()) } ?: facts.text
        r.text.textSize = SizeTokens.body(fo)
        r.text.setTextColor(ink)
        if (words.isNotEmpty()) {
            r.text.visibility = View.VISIBLE
            WikLinks.applyTo(r.text, words, null, fill, mentionsOf(post), mOrigin?.invoke())
            r.clamp.bind(id, id in mOpen, SizeTokens.meta(fo), theme.linkOn(fill), fill) { open ->
                if (open) mOpen.add(id) else mOpen.remove(id)
            }
        } else {
            r.text.visibility = View.GONE
            r.clamp.off()
        }
        // A file post binds no text, which clears a card the recycled row may still show.
        mCard?.invoke(
            if (item is ChatItem.Message) words else "", r.text, r.card,
            LinkCards.Look(ink, theme.bubbleSubtextOn(fill), fo.toFloat(), sent, account, id,
                mentions = mentionsOf(post), origin = mOrigin?.invoke(), time = WallHeader::wallTs),
        )
        val stable = stableIdOf(id)
        val translated = mTranslated[stable]
        r.translated.visibility = if (translated != null || mStages.containsKey(stable)) View.VISIBLE else View.GONE
        r.translated.text = translated ?: "…"
        r.translated.setTextColor(theme.bubbleSubtextOn(fill))

        bindFiles(r, item, ink, fill)
        bindReactions(r, item, ink, wall?.canReact(id) ?: true)
        bindActions(r, item, sent, fill, missed)

        r.frame.setOnClickListener(if (wall?.opensPosts == true) View.OnClickListener { wall?.open(id) } else null)
        r.frame.isClickable = wall?.opensPosts == true
    }

    /** Pictures as thumbnails, clips with their poster, voice with its player, other files to download. */
    private fun bindFiles(r: Row, item: ChatItem, ink: Int, fill: Int) {
        r.files.removeAllViews()
        val file = item as? ChatItem.File
        if (file == null) {
            r.files.visibility = View.GONE
            return
        }
        r.files.visibility = View.VISIBLE
        val ctx = r.frame.context
        val server = WikPrefs.getActiveServerUrl(ctx.applicationContext)
        val thumbH = dp(ctx, THUMB_DP)
        var picture = 0
        for (f in file.files) {
            val mime = f.mimeType.orEmpty()
            val voice = mVoice
            val poster = mPoster
            when {
                mime.startsWith("image/") -> {
                    val index = picture++
                    val iv = ImageView(ctx)
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv.adjustViewBounds = true
                    iv.contentDescription = f.filename
                    r.files.addView(iv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbH).also { it.bottomMargin = dp(ctx, 4f) })
                    loadImage(f.url, null, iv)
                    iv.setOnClickListener { imageTap(file, index) }
                    iv.setOnLongClickListener { imageLongPress(f.url); true }
                }
                mime.startsWith("video/") && poster != null -> {
                    val iv = ImageView(ctx)
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv.contentDescription = f.filename
                    r.files.addView(iv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbH))
                    // The post carries no picture size, so the loader fits the poster itself.
                    poster(server, file.id, 0L, 0L, iv)
                    iv.setOnClickListener { mVideoTap?.invoke(file, server) }
                }
                mime.startsWith("audio/") && voice != null -> {
                    val line = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
                    val play = ImageButton(ctx).apply { setImageResource(R.drawable.ic_play_24); background = null }
                    val dot = ProgressBar(ctx).apply { isIndeterminate = true; visibility = View.GONE }
                    val time = TextView(ctx).apply { setTextColor(ink) }
                    val seek = ImageButton(ctx).apply { background = null; visibility = View.GONE }
                    val icon = dp(ctx, SizeTokens.iconInlineDp().toFloat())
                    line.addView(play)
                    line.addView(dot, LinearLayout.LayoutParams(icon, icon))
                    line.addView(time, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    line.addView(seek)
                    r.files.addView(line)
                    voice(server, f.id, play, dot, time, seek)
                }
                else -> {
                    val line = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
                    val label = TextView(ctx).apply {
                        text = f.filename
                        setTextColor(ink)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                    }
                    val get = ImageButton(ctx).apply {
                        setImageResource(R.drawable.ic_download_24)
                        background = null
                        imageTintList = ColorStateList.valueOf(ThemeModule.get().linkOn(fill))
                        contentDescription = tr(R.string.update_download_button)
                        setOnClickListener { download(file) }
                    }
                    line.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    line.addView(get)
                    // A wall opens files only when its host offers it; a room always does.
                    if (mWall?.opensFiles != false) label.setOnClickListener { onFileOpen(file) }
                    r.files.addView(line)
                }
            }
        }
    }

    /** One chip per reaction: the emoji in the chosen emoji style and its count. */
    private fun bindReactions(r: Row, item: ChatItem, ink: Int, canReact: Boolean) {
        r.reactions.removeAllViews()
        val reactions = reactionsOf(item.post).filterValues { it.isNotEmpty() }
        r.reactions.visibility = if (reactions.isEmpty()) View.GONE else View.VISIBLE
        val ctx = r.frame.context
        val size = dp(ctx, SizeTokens.iconInlineDp().toFloat())
        val emojiTheme = IconPackPrefs.getEmojiTheme(ctx)
        for ((emoji, who) in reactions) {
            val chip = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, dp(ctx, 8f), 0)
            }
            val iv = ImageView(ctx)
            iv.contentDescription = emoji
            chip.addView(iv, LinearLayout.LayoutParams(size, size))
            chip.addView(TextView(ctx).apply { text = who.size.toString(); setTextColor(ink) })
            if (canReact) chip.setOnClickListener { onReactEmoji(item.id, emoji) }
            r.reactions.addView(chip)
            scope.launch(Dispatchers.IO) { bindReactionStrip(ctx, codepointOf(emoji), emojiTheme, iv) }
        }
    }

    /**
     * The footer: time, and the actions this row allows, inked for the band. [missed] is a
     * missed call's words, whose calls-bot post a room's delete clears.
     */
    private fun bindActions(r: Row, item: ChatItem, sent: Boolean, fill: Int, missed: String?) {
        val id = item.id
        val post = item.post
        val wall = mWall
        val served = wall?.serves(id) ?: true
        val facts = PostFacts.of(post)
        val words = missed ?: facts.text
        val sender = senderOf(post)
        r.time.text = WallHeader.wallTs(facts.ts)
        r.time.textSize = SizeTokens.meta(DisplayPrefs.getFontOffset(r.frame.context.applicationContext))
        r.time.setTextColor(if (sent) ThemeModule.get().stripTextSent() else ThemeModule.get().bandInkOn(fill))
        val save = r.actions.findViewById<View>(R.id.btnSaveTxt)
        val edit = r.actions.findViewById<View>(R.id.btnEdit)
        val delete = r.actions.findViewById<View>(R.id.btnDelete)
        fun show(v: View, on: Boolean) { v.visibility = if (on) View.VISIBLE else View.GONE }
        show(save, item is ChatItem.Message && words.isNotEmpty())
        save.setOnClickListener { saveTxt(words, sender, facts.ts) }
        val onEdit = mOnEdit
        show(edit, onEdit != null && wall == null && sent && item is ChatItem.Message)
        edit.setOnClickListener { onEdit?.invoke(id, facts.text) }
        val origin = mOrigin
        val clears = missed != null && wall == null && origin != null
        val bot = wall == null && mBotDelete?.invoke(id, facts.account) == true
        show(delete, served && (wall?.canDelete(id) ?: (sent || clears || bot)))
        delete.setOnClickListener {
            if (wall != null || item is ChatItem.File) deleteFile(id)
            else if (clears) clearMissed(r.frame.context.applicationContext, origin(), id)
            else onDelete(id)
        }
        show(r.react, served && (wall?.canReact(id) ?: true))
        r.react.setOnClickListener { onReact(id) }
        show(r.reply, wall?.canReply(id) ?: true)
        r.reply.setOnClickListener {
            if (wall != null) onReplyAction(id, words, sender) else onReply(id)
        }
        show(r.copy, words.isNotEmpty())
        show(r.translate, words.isNotEmpty())
        r.translate.setOnClickListener { translateTapped(r.frame.context, id, words, editedOf(post)) }
        r.copy.setOnClickListener { onCopy(words) }
        r.link.setOnClickListener { linkCopy(id, numOf(post)) }
        val marked = id in mBookmarks
        show(r.bookmark, served)
        r.bookmark.tag = if (marked) "bookmark_filled" else "bookmark"
        r.bookmark.setOnClickListener { onBookmark(id, !marked) }
        val onStar = mOnStar
        val starred = when (post) {
            is WsMessage.HistoryItem.Message -> post.starred
            is WsMessage.HistoryItem.File -> post.starred
        }
        show(r.star, wall == null && onStar != null)
        r.star.tag = if (starred) "star_filled" else "star"
        r.star.setOnClickListener { onStar?.invoke(id, !starred) }
        show(r.forward, wall == null && mOnForward != null)
        r.forward.setOnClickListener { mOnForward?.invoke(id) }
        val origin2 = mOrigin?.invoke()
        show(r.report, !sent && origin2 != null && WikReview.canReport(r.frame.context, origin2))
        r.report.setOnClickListener { mOnReport?.invoke(id) }
        inkActionRow(r.actions, sent, fill)
        themeIcons(r.actions)
    }

    /**
     * A tap on a post's translate action: it may ask about a metered model download, and goes to
     * the target language, picked first when the phone's language can't be translated.
     */
    private fun translateTapped(ctx: Context, id: String, text: String, editedAt: Long?) {
        WikTranslate.armAsk("tap:post=$id")
        val target = WikTranslate.target(ctx)
        if (target != null) runParts(ctx, id, text, editedAt, target, true)
        else WikTranslate.pickTarget(ctx) { runParts(ctx, id, text, editedAt, it, true) }
    }

    /**
     * Translates post [id]'s [text] into [target] in parts: links and pieces without a letter stay
     * as written. The row shows the stages and then the joined translation; [tap] says the first
     * failure.
     */
    private fun runParts(ctx: Context, id: String, text: String, editedAt: Long?, target: String, tap: Boolean) {
        val messageId = stableIdOf(id)
        val parts = ArrayList<PartInfo>()
        var at = 0
        fun add(piece: String, link: Boolean) {
            if (piece.isNotEmpty()) parts += PartInfo(piece, !link && piece.any { it.isLetter() })
        }
        for (h in WikLinks.scan(text)) {
            add(text.substring(at, h.start), false)
            add(text.substring(h.start, h.end), true)
            at = h.end
        }
        add(text.substring(at), false)
        val results = ArrayList<String?>(parts.map { null })
        val failed = Ref.BooleanRef()
        parts.forEachIndexed { i, p ->
            val done = MessageAdapterRunPartsOutcomeLambda(failed, this, messageId, ctx, text, editedAt, target, parts, i, results, tap)
            if (!p.translate) done(WikTranslate.Outcome.Same(target))
            else WikTranslate.translate(ctx, id, editedAt, p.text, target,
                MessageAdapterRunPartsStageLambda(this, messageId, i, parts, text, editedAt, target), done)
        }
    }

    /** Clears calls-bot post [id] on [origin], then takes its row out when the server deleted it. */
    private fun clearMissed(app: Context, origin: String, id: String) {
        scope.launch(Dispatchers.IO) {
            clearCallsBot(app, origin, id)
            if (CallsBotPile.cleared(id)) withContext(Dispatchers.Main) { applyRows(RoomChange(emptyList(), listOf(id))) }
        }
    }

    /** Renders the action buttons in the chosen system icon pack, off the main thread. */
    private fun themeIcons(row: ViewGroup) {
        val ctx = row.context
        val theme = IconPackPrefs.getSystemTheme(ctx)
        val sizePx = dp(ctx, SizeTokens.iconInlineDp().toFloat())
        val rtl = IconPackManager.rtlOf(row)
        for (i in 0 until row.childCount) {
            val btn = row.getChildAt(i) as? ImageButton ?: continue
            val name = btn.tag as? String ?: continue
            val def = IconPackManager.CHAT_ACTION_ICONS.firstOrNull { it.svgName == name } ?: continue
            val tint = btn.imageTintList ?: continue
            scope.launch(Dispatchers.IO) { applyIconThemeToButtons(ctx, def, theme, sizePx, rtl, btn, name, tint) }
        }
    }

    /** The stable id of a post id, given on first sight. */
    private fun stableIdOf(id: String): Long = mStableIds.getOrPut(id) { mStableIds.size.toLong() + 1 }

    /** Redraws the row of stable id [messageId], if it is drawn. */
    private fun notifyStable(messageId: Long) {
        val at = mItems.indexOfFirst { stableIdOf(it.id) == messageId }
        if (at >= 0) notifyItemChanged(at)
    }

    companion object {
        /** Lines a post's text shows before its more control. */
        private const val POST_LINES = 12

        /** Height of a picture or clip thumbnail. */
        private const val THUMB_DP = 180f

        /** Labels of the more control, closed and open. */
        private const val MORE = "…"
        private const val LESS = "⌃"

        /** Dp of the footer's inner padding above and below the action row. */
        private const val FOOTER_PAD_DP = 4f

        private fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Adds to [frame] the hidden link card whose views LinkCards.Views finds by id, inside a
         * holder padded like the text so the card's overhang stays in the row; returns [frame].
         */
        private fun addLinkCard(frame: LinearLayout): LinearLayout {
            val ctx = frame.context
            fun <V : View> V.withId(id: Int): V = also { it.id = id }
            fun image(id: Int): ImageView = ImageView(ctx).withId(id).also { it.scaleType = ImageView.ScaleType.CENTER_CROP }
            val top = WikClipFrame(ctx).withId(R.id.cardMediaTop)
            top.addView(image(R.id.ivCardMediaTop))
            top.addView(ImageView(ctx).withId(R.id.ivCardBadge).also { it.visibility = View.GONE }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            val clip = WikClipFrame(ctx).withId(R.id.cardAvatarClip)
            clip.addView(image(R.id.ivCardAvatar))
            val wrap = WrapLayout(ctx).withId(R.id.cardHeaderWrap)
            for (id in listOf(R.id.tvCardName, R.id.tvCardHandle, R.id.tvCardTime, R.id.tvCardKind)) wrap.addView(TextView(ctx).withId(id))
            val header = LinearLayout(ctx).withId(R.id.cardHeader).also { it.gravity = Gravity.CENTER_VERTICAL }
            header.addView(clip, LinearLayout.LayoutParams(0, 0).also { it.marginEnd = dp(ctx, 8f) })
            header.addView(wrap, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val bottom = WikClipFrame(ctx).withId(R.id.cardMediaBottom)
            bottom.addView(image(R.id.ivCardMediaBottom))
            val mark = ImageView(ctx).withId(R.id.ivCardMark).also { it.setImageResource(R.drawable.ic_play_24); it.visibility = View.GONE }
            bottom.addView(mark, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
            val card = LinearLayout(ctx).withId(R.id.linkCard).also { it.orientation = LinearLayout.VERTICAL; it.visibility = View.GONE }
            val parts = listOf(top, header, TextView(ctx).withId(R.id.tvCardTitle), TextView(ctx).withId(R.id.tvCardBody), bottom, TextView(ctx).withId(R.id.tvCardSite))
            for (v in parts) card.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val holder = LinearLayout(ctx)
            holder.setPadding(dp(ctx, 12f), 0, dp(ctx, 12f), 0)
            holder.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            frame.addView(holder)
            return frame
        }

        /**
         * Puts a hidden more control right after [tv] in its parent (inside [card]) and returns
         * it; a PostClamp shows it when the text is cut.
         */
        fun addMoreControl(card: LinearLayout, tv: TextView): TextView {
            val more = TextView(card.context)
            more.visibility = View.GONE
            more.gravity = Gravity.END
            val parent = tv.parent as? ViewGroup ?: card.also { it.addView(tv) }
            parent.addView(more, parent.indexOfChild(tv) + 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return more
        }

        /**
         * Styles [row] as the post's footer band inside [frame]: an inner padding, and the
         * frame's art redrawn whenever the row moves, since the band starts at the row's top.
         */
        fun dressFooter(frame: LinearLayout, row: WrapLayout) {
            val pad = dp(frame.context, FOOTER_PAD_DP)
            row.setPadding(row.paddingLeft, pad, row.paddingRight, pad)
            row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> frame.background?.invalidateSelf() }
        }

        /** Sizes the action row's buttons to the action icon size and names them for the icon pack. */
        fun dressActionRow(row: WrapLayout) {
            val ctx = row.context
            val size = dp(ctx, SizeTokens.iconActionDp().toFloat())
            val names = mapOf(R.id.btnSaveTxt to "save", R.id.btnEdit to "edit", R.id.btnDelete to "trash")
            for (i in 0 until row.childCount) {
                val btn = row.getChildAt(i) as? ImageButton ?: continue
                names[btn.id]?.let { btn.tag = it }
                btn.layoutParams = (btn.layoutParams ?: ViewGroup.LayoutParams(size, size)).also {
                    it.width = size
                    it.height = size
                }
                btn.scaleType = ImageView.ScaleType.CENTER
                if (btn.drawable == null) {
                    val def = IconPackManager.CHAT_ACTION_ICONS.firstOrNull { it.svgName == btn.tag }
                    def?.let { btn.setImageDrawable(ThemeModule.get().art(it.drawableRes)) }
                }
            }
            row.findViewById<View>(R.id.btnSaveTxt)?.contentDescription = tr(R.string.common_save_label)
            row.findViewById<View>(R.id.btnEdit)?.contentDescription = tr(R.string.apps_edit_label)
            row.findViewById<View>(R.id.btnDelete)?.contentDescription = tr(R.string.apps_delete_label)
        }

        /**
         * Where the footer band starts in the frame: the action row's top, or 0 (no band) while
         * the row is hidden or not laid out yet.
         */
        fun footerBandTop(row: View): Int =
            if (row.visibility == View.VISIBLE && row.height > 0) row.top else 0

        /** Inks the row's buttons and text for the band they sit on. */
        fun inkActionRow(row: ViewGroup, isSent: Boolean, fill: Int) {
            val theme = ThemeModule.get()
            val ink = if (isSent) theme.stripTextSent() else theme.bandInkOn(fill)
            for (i in 0 until row.childCount) {
                when (val v = row.getChildAt(i)) {
                    is ImageButton -> v.imageTintList = ColorStateList.valueOf(ink)
                    is TextView -> v.setTextColor(ink)
                }
            }
        }

        /**
         * A translation stage of one part of post [messageId]: the row shows that its translation
         * is under way.
         */
        fun showPartStage(
            adapter: MessageAdapter, messageId: Long, index: Int, parts: List<PartInfo>,
            text: String, timestamp: Long?, translation: String, stage: WikTranslate.Stage,
        ) {
            adapter.mStages[messageId] = stage
            adapter.notifyStable(messageId)
        }

        /**
         * The outcome of part [index] of post [messageId]. A part that failed, was declined or
         * is unknown keeps its own words and marks the post failed ([failed]); the first failure
         * is said when [tap] asks for it (a tap, not an automatic pass). Once every part has
         * answered, a post with no failure shows the joined translation.
         */
        fun takePartOutcome(
            failed: Ref.BooleanRef, adapter: MessageAdapter, messageId: Long, context: Context,
            text: String, timestamp: Long?, translation: String, parts: List<PartInfo>,
            index: Int, results: ArrayList<String?>, tap: Boolean, outcome: WikTranslate.Outcome,
        ) {
            results[index] = when (outcome) {
                is WikTranslate.Outcome.Done -> outcome.text
                is WikTranslate.Outcome.Same -> parts[index].text
                else -> {
                    if (!failed.element && tap && outcome is WikTranslate.Outcome.Failed) {
                        Toast.makeText(context, WikTranslate.failureText(outcome), Toast.LENGTH_SHORT).show()
                    }
                    failed.element = true
                    parts[index].text
                }
            }
            if (results.any { it == null }) return
            adapter.mStages.remove(messageId)
            if (failed.element) adapter.mTranslated.remove(messageId)
            else adapter.mTranslated[messageId] = results.joinToString("")
            adapter.notifyStable(messageId)
        }

        private fun chatItemOf(h: WsMessage.HistoryItem, state: Int): ChatItem = when (h) {
            is WsMessage.HistoryItem.Message -> ChatItem.Message(h, state)
            is WsMessage.HistoryItem.File -> ChatItem.File(h, state)
        }

        private fun senderOf(p: WsMessage.HistoryItem): String = when (p) {
            is WsMessage.HistoryItem.Message -> p.senderLabel
            is WsMessage.HistoryItem.File -> p.senderLabel
        }

        private fun colourOf(p: WsMessage.HistoryItem): String = when (p) {
            is WsMessage.HistoryItem.Message -> p.colorAccount
            is WsMessage.HistoryItem.File -> p.colorAccount
        }

        private fun editedOf(p: WsMessage.HistoryItem): Long? = when (p) {
            is WsMessage.HistoryItem.Message -> p.editedAt
            is WsMessage.HistoryItem.File -> p.editedAt
        }

        private fun numOf(p: WsMessage.HistoryItem): Long = when (p) {
            is WsMessage.HistoryItem.Message -> p.num
            is WsMessage.HistoryItem.File -> p.num
        }

        private fun mentionsOf(p: WsMessage.HistoryItem): List<WsMessage.Mention>? = when (p) {
            is WsMessage.HistoryItem.Message -> p.mentions
            is WsMessage.HistoryItem.File -> p.mentions
        }

        private fun reactionsOf(p: WsMessage.HistoryItem): Map<String, List<String>> = when (p) {
            is WsMessage.HistoryItem.Message -> p.reactions
            is WsMessage.HistoryItem.File -> p.reactions
        }

        /** The emoji style's file key of an emoji: its code points in hex, joined by "-", without FE0F. */
        private fun codepointOf(emoji: String): String =
            emoji.codePoints().toArray().filter { it != 0xFE0F }.joinToString("-") { Integer.toHexString(it) }
    }
}
