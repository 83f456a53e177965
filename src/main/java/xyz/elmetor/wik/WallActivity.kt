/*
 * The wall screen, WallActivity: one person's posts, read page by page from the server that
 * carries them and drawn by WallFeed under a small header (name, bio, follow). Above it, extension
 * helpers that run a background action and report its outcome, redraw the feed, or switch the
 * wall's origin; each one first returns early if the activity is finishing or destroyed.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun WallActivity.runAct(work: () -> Unit) {
    // An empty string marks success, so only failures reach the toast below.
    val said = try {
        work()
        ""
    } catch (e: ApiError) { tr(R.string.common_not_done_format, WikErrors.text(e.error)) }
    catch (e: Exception) { HubOnly.unreachableText(e, mOrigin) }
    // UI work moves to the main thread, because runAct suspends and its caller may be on another
    // dispatcher.
    withContext(Dispatchers.Main) {
        if (isFinishing || isDestroyed) return@withContext
        if (said.isNotBlank()) toast(said)
        showPage()
        refreshFollowing()
    }
}

// Redraw the feed only while this screen is up.
internal fun WallActivity.redrawFeedIfAlive() {
    if (isFinishing || isDestroyed) return
    mFeed.redraw()
}

// With no known carrier, keep the current origin and tell the user; otherwise
// bind the wall to the new origin and reload.
internal fun WallActivity.applyOrigin(origin: String?) {
    if (isFinishing || isDestroyed) return
    if (origin == null) {
        say(tr(R.string.wall_no_server_this_phone_knows_carries_label))
        return
    }
    mOrigin = origin
    showPage()
    refreshFollowing()
}

/**
 * One person's wall: their profile line and their posts, asked from the server that carries
 * them ([mOrigin], found through [WikApi.socialOrigin] and bound by [applyOrigin]).
 */
class WallActivity : WikActivity() {

    /** The server the wall is read on; blank until [applyOrigin] binds one. */
    internal var mOrigin: String = ""

    /** The list of posts. */
    internal lateinit var mFeed: WallFeed

    /** The account whose wall this is. */
    private var mAccount: String = ""

    private lateinit var mName: TextView
    private lateinit var mBio: TextView
    private lateinit var mState: TextView
    private lateinit var mFollow: WikButton

    /** The profile's other actions: edit one's own, or message, befriend, block, and the follower lists. */
    private lateinit var mActions: LinearLayout

    /** The server the wall is read on; a tap reads it on another one. */
    private lateinit var mServer: WikButton

    /** The profile the last page came with; the follow button acts on it. */
    private var mProfile: WikApi.Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAccount = intent.getStringExtra(EXTRA_ACCOUNT).orEmpty()
        val fo = DisplayPrefs.getFontOffset(applicationContext)
        val t = ThemeModule.get()
        val pad = dp(16)
        mName = TextView(this).apply {
            textSize = SizeTokens.hero(fo)
            setTextColor(t.ink(R.color.c_text))
        }
        mBio = TextView(this).apply {
            textSize = SizeTokens.body(fo)
            setTextColor(t.ink(R.color.c_subtext))
            visibility = View.GONE
        }
        mFollow = WikButton(this).apply {
            visibility = View.GONE
            setOnClickListener { follow() }
        }
        // Both the wall's own state (empty, failed) and what say() tells land here.
        mState = TextView(this).apply {
            textSize = SizeTokens.sub(fo)
            setTextColor(t.ink(R.color.c_muted))
            visibility = View.GONE
        }
        mFeed = WallFeed(
            host = this,
            onOpenUser = { account -> PersonOpener.open(this, account) },
            onOpenRoom = { origin, room ->
                startActivity(
                    Intent(this, MainActivity::class.java).putExtra(
                        MainActivity.EXTRA_ROOM_ID,
                        RoomRegistry.entryForServerRoom(applicationContext, origin, room).id,
                    ),
                )
            },
            onState = { state -> say(state) },
        )
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(mName)
            addView(mBio)
            addView(mFollow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
            mActions = LinearLayout(this@WallActivity)
            mServer = WikButton(this@WallActivity).apply { setOnClickListener { chooseServer() } }
            addView(mServer)
            addView(android.widget.HorizontalScrollView(this@WallActivity).apply { addView(mActions) })
            addView(mState)
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(t.ink(R.color.c_bg))
            addView(head)
            addView(mFeed.getView(), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
            ))
        }
        setContentView(column)
        WikFullScreen.fitContent(this, "wall")
        // Finding the carrier may probe servers, so it runs off the main thread.
        val app = applicationContext
        lifecycleScope.launch(Dispatchers.IO) {
            val origin = WikApi.socialOrigin(app)
            withContext(Dispatchers.Main) { applyOrigin(origin) }
        }
    }

    internal fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** Shows [text] on the screen itself, above the posts; blank hides the line. */
    internal fun say(text: String) {
        mState.text = text
        mState.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /** (Re)reads the wall from its first page on [mOrigin]; the profile comes with each page. */
    internal fun showPage() {
        val origin = mOrigin
        val account = mAccount
        val app = applicationContext
        mFeed.origin = origin
        mServer.text = RoomRegistry.hostOf(origin)
        // My own posts are told apart by the account I have on this server, when one is known.
        IdentityRepository.myAccounts()[RoomRegistry.normaliseUrl(origin)]?.let { mFeed.myAccount = it }
        mFeed.show(tr(R.string.wall_no_posts_you_can_see_yet_label)) { before ->
            val (profile, page) = WikApi.userPage(app, origin, account, before ?: 0L)
            runOnUiThread { if (!isFinishing && !isDestroyed) showProfile(profile) }
            page
        }
    }

    /** Re-reads whom I follow, and redraws the posts when that changed. */
    internal fun refreshFollowing() {
        IdentityIcon.refreshFollowing(lifecycleScope, this, mOrigin) { redrawFeedIfAlive() }
    }

    private fun showProfile(p: WikApi.Profile) {
        mProfile = p
        val name = p.name.ifBlank { p.account }
        mName.text = name
        screenTitle(name)
        mBio.text = p.bio
        mBio.visibility = if (p.bio.isBlank()) View.GONE else View.VISIBLE
        // No follow button on my own wall.
        mFollow.visibility = if (p.me) View.GONE else View.VISIBLE
        mFollow.text = tr(
            when {
                p.following -> R.string.common_following_label
                p.followsMe -> R.string.common_follow_back_label
                else -> R.string.common_follow_label
            },
        )
        mFollow.kind = if (p.following) WikButton.Kind.SECONDARY else WikButton.Kind.PRIMARY
        mActions.removeAllViews()
        fun action(label: String, on: Boolean = true, click: () -> Unit) = mActions.addView(WikButton(this).apply {
            text = label
            isEnabled = on
            setOnClickListener { click() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
        if (p.me) action(tr(R.string.wall_edit_profile_label)) { editBio(p) }
        else {
            action(tr(R.string.wall_message_label)) { message(p) }
            action(tr(R.string.transmit_send_file_label)) { mSendTo = p.account; mFilePick.launch("*/*") }
            // A 1:1 call over this server's room socket, where calls are on.
            if (WikCall.enabled()) action(tr(R.string.call_place_label)) { WikCall.place(this, mOrigin, p.account, false) }
            when (p.friend) {
                "none" -> action(tr(R.string.wall_add_friend_label)) { act { WikApi.friend(it, mOrigin, "request", p.account) } }
                "incoming" -> action(tr(R.string.wall_accept_request_label)) { act { WikApi.friend(it, mOrigin, "accept", p.account) } }
                "outgoing" -> action(tr(R.string.wall_request_sent_label), false) {}
                else -> action(tr(R.string.people_friends_label), false) {}
            }
            if (p.blocked) action(tr(R.string.wall_unblock_label)) { act { WikApi.setBlock(it, mOrigin, p.account, false) } }
            else action(tr(R.string.wall_block_button)) { block(p) }
        }
        action("${tr(R.string.common_followers_label)} ${p.followers}") {
            PeopleSheet.show(this, mOrigin, p.account, "followers", "${tr(R.string.common_followers_label)} · $name") { showPage() }
        }
        action("${tr(R.string.common_following_label)} ${p.followingCount}") {
            PeopleSheet.show(this, mOrigin, p.account, "following", "${tr(R.string.common_following_label)} · $name") { showPage() }
        }
    }

    /** Reads the wall on another server this phone is signed in to. */
    private fun chooseServer() {
        val origins = RoomRegistry.knownOrigins(applicationContext).filter { WikPrefs.tokenFor(applicationContext, it).isNotBlank() }
        WikDialogs.dress(AlertDialog.Builder(this)
            .setItems(origins.map { RoomRegistry.hostOf(it) }.toTypedArray()) { _, i -> applyOrigin(origins[i]) }.show())
    }

    /** Runs a profile action off the main thread, then reloads the page (runAct). */
    private fun act(work: (Context) -> Unit) {
        val app = applicationContext
        lifecycleScope.launch(Dispatchers.IO) { runAct { work(app) } }
    }

    /** Asks for one's bio and saves it. */
    private fun editBio(p: WikApi.Profile) {
        val field = EditText(this).apply { hint = tr(R.string.wall_a_few_words_label); setText(p.bio) }
        WikDialogs.dress(AlertDialog.Builder(this).setTitle(tr(R.string.wall_about_you_label)).setView(field)
            .setPositiveButton(tr(R.string.common_save_label)) { _, _ -> act { WikApi.setBio(it, mOrigin, field.text.toString().trim()) } }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show())
    }

    /** The account a picked file goes to; set when the picker opens. */
    private var mSendTo: String? = null

    /** Picks the file sent to [mSendTo]: straight to their phone when transmit is on here, else held on the server for them. */
    private val mFilePick = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        val to = mSendTo
        if (uri == null || to == null) return@registerForActivityResult
        val app = applicationContext
        val at = mOrigin
        val me = AccountScope.ownerOf(app, at).orEmpty()
        lifecycleScope.launch(Dispatchers.IO) {
            if (WikTransmit.enabled()) openPicked(app, uri, this@WallActivity, me, to, at) else runPick(app, uri, this@WallActivity, me, to, at)
        }
    }

    /** An open direct message opens its room; else a request goes out with a note. */
    private fun message(p: WikApi.Profile) {
        val room = p.dm?.room
        if (room != null && p.dm.status != "pending" && p.dm.status != "declined") {
            startActivity(Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_ROOM_ID, RoomRegistry.entryForServerRoom(applicationContext, mOrigin, room).id))
            return
        }
        val field = EditText(this).apply { hint = tr(R.string.wall_say_who_you_are_optional_label) }
        WikDialogs.dress(AlertDialog.Builder(this).setTitle(tr(R.string.wall_message_title_format, p.name.ifBlank { p.account })).setView(field)
            .setPositiveButton(tr(R.string.wall_message_label)) { _, _ ->
                act { WikApi.dmRequest(it, mOrigin, p.account, field.text.toString().trim()) }
                toast(tr(R.string.wall_request_sent_label))
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show())
    }

    /** Blocks the person after asking; words in the field report them too. */
    private fun block(p: WikApi.Profile) {
        val field = EditText(this).apply { hint = tr(R.string.chat_report_cd) }
        WikDialogs.dress(AlertDialog.Builder(this).setTitle(tr(R.string.wall_block_title_format, p.name.ifBlank { p.account }))
            .setMessage(tr(R.string.wall_their_posts_leave_your_walls_and_body)).setView(field)
            .setPositiveButton(tr(R.string.wall_block_button)) { _, _ ->
                val note = field.text.toString().trim()
                act { if (note.isBlank()) WikApi.setBlock(it, mOrigin, p.account, true) else WikApi.reportUser(it, mOrigin, p.account, note) }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show())
    }

    /** Follows, or (after asking) unfollows, the wall's person; runAct reloads afterwards. */
    private fun follow() {
        val p = mProfile ?: return
        val on = !p.following
        val origin = mOrigin
        val app = applicationContext
        PeopleSheet.confirmOff(this, p.name.ifBlank { p.account }, on) {
            lifecycleScope.launch(Dispatchers.IO) {
                runAct { WikApi.setFollow(app, origin, mAccount, on) }
            }
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val EXTRA_ACCOUNT = "xyz.elmetor.wik.EXTRA_WALL_ACCOUNT"

        /** Opens the wall of [account]. */
        fun user(ctx: Context, account: String): Intent =
            Intent(ctx, WallActivity::class.java).putExtra(EXTRA_ACCOUNT, account)
    }
}
