/*
 * Reads a people list for the social origin and draws it into `content`, with filter chips above a
 * card of rows. A chip tap goes through choose(), which stores the filter, draws the loading note
 * and calls reload(). reload() reads on an IO coroutine, narrows the list and merges in kept rows.
 * Back on the main thread it stores mOrigin, mRead, mRows and mNarrowed and calls draw(), which
 * rebuilds only when drawSig() changes. mAsk numbers the reads so only the newest lands, and
 * resume() reloads only once arrive() has produced a read.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The People page: Following, Followers or Mutual over the chosen social
 * origin, each row with its follow toggle. Friends narrows the chosen list
 * to contacts marked "friends", or with no other chip lists those contacts
 * alone. Following/Followers are the server's rosters, Mutual is their
 * overlap. Shares the wall's read fill (PeopleSheet.fill) and the bot
 * prune (IdentityRepository.isBot).
 */
class PeoplePage(private val host: CrossroadsActivity, private val content: LinearLayout) {

    // The origin the last read came from.
    private var mOrigin = ""
    /**
     * The empty value is reachable only while mFriends is true, because choose() refuses to turn
     * both off.
     */
    private var mWhich = "following" // "" (Friends only) | following | followers | mutual
    private var mFriends = false // the Friends chip, toggled on its own
    // The last read and the rows shown from it; null while a read is pending.
    private var mRead: PeopleSheet.Read? = null
    /**
     * Stays null after a failed read too, so drawSig() falls back to the read's own people.
     */
    private var mRows: List<WikApi.Person>? = null
    /**
     * True when Mutual or Friends-with-a-roster cut the list down; it is passed to
     * PeopleSheet.fill with the read.
     */
    private var mNarrowed = false
    // Rows unfollowed from this page stay listed, as unfollowed, until the
    // next arrival, so a misclick can still be undone from its row.
    private val mKept = KeptRows<WikApi.Person>(key = { it.account }, unfollowed = { it.copy(following = false) })
    private val mGate = RedrawGate("people")

    /**
     * Rounds to the nearest pixel: 8 dp at density 2.625 gives 21.0 + 0.5 = 21.5, which truncates
     * to 21.
     */
    private fun dp(v: Int) = (v * host.resources.displayMetrics.density + 0.5f).toInt()

    // The key the kept rows are filed under: one list per filter choice.
    private fun listKey(friends: Boolean, which: String) = (if (friends) "friends|" else "|") + which

    /**
     * A fresh arrival on the page: the kept rows are dropped and the list
     * is read again.
     */
    fun arrive() {
        if (mKept.size > 0) Log.i(TAG, "kept cleared n=${mKept.size}")
        // Cleared before reload() so the new read's merge starts with no kept rows.
        mKept.clear()
        reload()
    }

    /**
     * Returning to the page: read again, but only when a read is already
     * showing. The first read comes through arrive().
     */
    fun resume() {
        if (mRead != null) reload()
    }

    /// A chip tap sets the Friends flag or `which` (the same value untaps
    /// it), then drops the shown read and reads again.
    private fun choose(friends: Boolean, which: String) {
        // Friends off with no other chip would leave no filter at all.
        if (!friends && which == "") {
            Log.i(TAG, "tap ignored: it would leave no filter")
            return
        }
        mFriends = friends
        mWhich = which
        // Nulling the read makes draw() show the loading note, and drawSig() becomes "loading", so
        // the gate repaints.
        mRead = null
        mRows = null
        draw() // shows the loading note while the read runs
        reload()
    }

    /**
     * The read, off the main thread: the chosen roster (or, for Friends
     * only, the contacts marked friends with the follow graph), narrowed by
     * the Mutual and Friends filters, with the kept rows merged in. Drawn on
     * the main thread unless a newer read was asked for meanwhile.
     */
    fun reload() {
        // Stamps this read; the main-thread block drops the result unless mAsk still equals it.
        val ask = ++mAsk
        // The filter is captured before the launch, so a chip tap during the read cannot change
        // what this read filters by.
        val which = mWhich
        val friends = mFriends
        // The kept rows ride with the read as a copy.
        val kept = mKept.copy()
        val key = listKey(friends, which)
        // The Mutual and Friends filters narrow the list below the server's
        // own page.
        val narrowed = which == WHICH_MUTUAL || (friends && which != WHICH_NONE)
        host.lifecycleScope.launch(Dispatchers.IO) {
            val app = host.applicationContext
            val origin = WikApi.socialOrigin(app).orEmpty()
            var result: PeopleSheet.Read? = PeopleSheet.Read(null, "", false)
            var rows: List<WikApi.Person>? = null
            if (origin.isBlank()) {
                // With no origin nothing is fetched and rows stay null.
                result = PeopleSheet.Read(null, tr(R.string.wall_no_server_this_phone_knows_carries_label), false)
            } else {
                // Who "me" is on this server.
                val me = try {
                    // An ApiError becomes its error text and any other exception becomes a blank
                    // failure; either way `me` is "".
                    val account = WikApi.myAccount(app, origin)
                    result = null
                    account
                } catch (e: ApiError) {
                    result = PeopleSheet.Read(null, WikErrors.text(e.error), false)
                    ""
                } catch (e: Exception) {
                    result = PeopleSheet.Read(null, "", false)
                    ""
                }
                // Reached only when myAccount returned normally but gave a blank account.
                if (result == null && me.isBlank()) {
                    // Without a known account every person would read as
                    // unfollowed; refuse the read instead.
                    result = PeopleSheet.Read(null, WikErrors.text("bad_shape"), false)
                }
                if (result == null) {
                    // Any choice but followers, Mutual included, reads the following roster;
                    // Mutual is then cut to those who follow back.
                    result = if (which == WHICH_NONE) {
                        // Friends only with no other chip: the list is built
                        // from the contacts and the follow graph.
                        friendsOnly(app, origin)
                    } else {
                        PeopleSheet.read(
                            app,
                            origin,
                            me,
                            if (which == "followers") "followers" else "following",
                        )
                    }
                }
                // Runs only when the read brought people; a failure inside replaces `result`, and
                // the merge below is then skipped.
                result.people?.let { raw ->
                    var list = raw.people
                    // Mutual = your follow AND their follow back.
                    if (which == WHICH_MUTUAL) list = list.filter { it.following && it.followsMe }
                    // Friends narrows the roster to contacts marked "friends".
                    if (friends && which != WHICH_NONE) {
                        val marked = try {
                            // Contacts are fetched again on every read; only those whose friend
                            // value is exactly "friends" count.
                            WikApi.contacts(app, origin).filter { it.friend == "friends" }.map { it.account }.toSet()
                        } catch (e: ApiError) {
                            if (e.code == 404) {
                                // A 404 yields the same Read(null, "", true) that friendsOnly()
                                // gives for a 404.
                                result = PeopleSheet.Read(null, "", true)
                                null
                            } else {
                                result = PeopleSheet.Read(null, WikErrors.text(e.error), false)
                                null
                            }
                        } catch (e: Exception) {
                            // An empty list would read as "no friends";
                            // report the failed read instead.
                            result = PeopleSheet.Read(null, "", false)
                            null
                        }
                        // A failed contacts read empties the list, so the failure read is drawn
                        // without stale rows.
                        list = if (marked == null) {
                            emptyList()
                        } else {
                            list.filter { it.account in marked }
                        }
                    }
                    // The kept rows go in last, over every filter.
                    rows = if (result.people == null) list else kept.merge(key, list)
                }
            }
            val originHost = RoomRegistry.hostOf(origin)
            // -1 in the log means no list, as opposed to an empty one.
            val got = result!!.people?.people?.size ?: -1
            val showing = rows?.size ?: -1
            val more = result!!.people?.more ?: false
            val refused = !result!!.refused.isBlank()
            Log.i(TAG, "read which=$which friends=$friends origin=$originHost got=$got shown=$showing more=$more old=${result!!.old} refused=$refused kept=${kept.size}")
            // Read-only copies of the final `result` and `rows` are what the main-thread block
            // hands to the page.
            val r = result
            val shown = rows
            withContext(Dispatchers.Main) {
                // A finishing or destroyed activity, or a newer reload(), discards this result
                // without drawing.
                if (host.isFinishing || host.isDestroyed || ask != mAsk) return@withContext
                mOrigin = origin
                mRead = r
                mRows = shown
                mNarrowed = narrowed
                draw()
            }
        }
    }

    /**
     * Friends only: the contacts marked "friends", with their follow state
     * from the follow graph, as one flat People (no further pages) for the
     * shared fill.
     */
    private fun friendsOnly(app: Context, origin: String): PeopleSheet.Read {
        return try {
            // A failure in either fetch turns the whole list into one failure read, never a
            // partial list.
            val marked = WikApi.contacts(app, origin).filter { it.friend == "friends" }
            val graph = WikApi.graph(app, origin)
            val following = graph.following.toSet()
            // A graph without followers leaves every row's follow-back false.
            val followers = graph.followers?.toSet() ?: emptySet()
            // The fifth and sixth Person arguments take membership in following and followers. For
            // example, with following {A} and followers {B, C}, contact A gets true then false,
            // and B gets false then true.
            val people = marked.map {
                WikApi.Person(it.account, it.name, it.avatar, false, it.account in following, it.account in followers)
            }
            // The total is the row count and `more` is false, so no further page is offered.
            PeopleSheet.Read(WikApi.People(people, people.size, false), "", false)
        } catch (e: ApiError) {
            if (e.code == 404) {
                PeopleSheet.Read(null, "", true)
            } else {
                PeopleSheet.Read(null, WikErrors.text(e.error), false)
            }
        } catch (e: Exception) {
            PeopleSheet.Read(null, "", false)
        }
    }

    fun draw() {
        // Redraw only when the drawn state moved: a chip tap, a read
        // landing, or a change of look, packs or frame.
        val sig = drawSig()
        if (mGate.unchanged(sig, content)) {
            if (mGate.shouldLog()) Log.i(TAG, "drawn gate kept ${mGate.witness()} rows=${mRows?.size ?: -1}")
            return
        }
        content.removeAllViews()
        content.addView(filterRow()) // outside the card
        // The card's label names what the rows are.
        var label = tr(R.string.people_friends_label)
        if (mWhich != "") {
            label = if (mFriends) label + " · " + whichWord(mWhich) else whichWord(mWhich)
        }
        val box = host.pageCard(content, label)
        val read = mRead
        if (read == null) {
            // The loading card is recorded too, so repeated draws during the read are skipped.
            box.addView(host.noteView(tr(R.string.common_loading_label))); drawn(sig); return
        }
        val origin = mOrigin
        val rows = mRows
        // The key and `rows` are captured when the rows are built, so a toggle files under the
        // filter that was showing.
        val key = listKey(mFriends, mWhich)
        PeopleSheet.fill(host, box, origin, read, rows, mNarrowed) { p ->
            PeopleSheet.personRow(host, origin, p, onOpen = {}) { person, following ->
                // Turning a follow off asks first; a row turned off is kept
                // listed so the unfollow can be undone from it.
                PeopleSheet.confirmOff(host, person.name, following) {
                    if (!following) {
                        // The row's place in the shown list.
                        val idx = rows?.indexOfFirst { it.account == person.account } ?: 0
                        mKept.keep(key, person, idx)
                    }
                    // Every completed toggle reloads the page, so the kept row reappears through
                    // the merge.
                    PeopleSheet.follow(host, origin, person, following, { true }) {
                        reload()
                        // The followed set changed; refresh it for the
                        // identity icons too.
                        IdentityIcon.refreshFollowing(host.lifecycleScope, host, origin) {}
                    }
                }
            }
        }
        drawn(sig)
        Log.i(TAG, "drawn rows=${mRows?.size ?: -1} which=$mWhich friends=$mFriends")
    }

    /** Forgets the last build, so the next draw repaints. */
    fun forget() = mGate.forget()

    /** Records the signature the content was built for. */
    private fun drawn(sig: String) {
        // Records the signature that was just built, so the next draw() with the same state
        // returns early.
        mGate.built(sig, content)
        if (mGate.shouldLog()) Log.i(TAG, "drawn gate built ${mGate.witness()}")
    }

    // Everything the drawn content depends on, summarized; draw() skips the
    // rebuild while it stays the same. The bot accounts among the rows are
    // part of it, so a change in the bot prune repaints.
    private fun drawSig(): String {
        // The read's summary covers its flags, its error class and message, and its people, so any
        // change in them repaints.
        val read = mRead
        val readSum = when {
            read == null -> "loading"
            else -> "${read.old}|${read.refused}|${read.error?.javaClass?.name}|${read.error?.message}|${read.people}"
        }
        // Falls back to the read's own people when no rows were shown.
        val prunedRows = mRows ?: read?.people?.people
        val bots = prunedRows?.filter { IdentityRepository.isBot(it.account) }?.map { it.account }
        return RedrawGate.sig(
            "friends" to mFriends, "which" to mWhich,
            "read" to readSum, "rows" to mRows,
            "origin" to mOrigin, "narrowed" to mNarrowed,
            "bots" to bots,
            "look" to RedrawGate.look(host), "packs" to RedrawGate.packs(host),
            "frame" to RedrawGate.frame(host),
        )
    }

    companion object {
        const val TAG = "WikPeople"
        /**
         * The "no roster chosen" value of mWhich, used when only Friends is lit.
         */
        private const val WHICH_NONE = ""
        private const val WHICH_MUTUAL = "mutual"
    }

    // A monotonic guard against overlapping reads finishing out of order: a
    // slow earlier fetch must not overwrite a newer choice's result.
    private var mAsk = 0

    // The filter chips: Friends, then Following, Followers and Mutual. The
    // chips are icon-only; each word is the chip's content description.
    private fun filterRow(): View {
        val row = LinearLayout(host)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, dp(8), 0, dp(4))
        // Toggles Friends and keeps the roster choice; turning Friends off while no roster is lit
        // is refused.
        row.addView(chip(R.drawable.ic_person_check_24, false, tr(R.string.people_friends_label), mFriends) {
            choose(!mFriends, mWhich)
        })
        for (which in listOf("following", "followers", WHICH_MUTUAL)) {
            val icon = when (which) {
                "followers" -> R.drawable.ic_wik_followers
                WHICH_MUTUAL -> R.drawable.ic_wik_mutual
                else -> R.drawable.ic_wik_following
            }
            row.addView(chip(icon, true, whichWord(which), mWhich == which) {
                // Tapping the lit chip clears the roster choice. With Friends off that tap is
                // refused, so one roster stays lit.
                choose(mFriends, if (mWhich == which) WHICH_NONE else which)
            })
        }
        return row
    }

    /**
     * Any value other than followers or mutual, the empty one included, is labelled Following.
     */
    private fun whichWord(which: String) = when (which) {
        "followers" -> tr(R.string.common_followers_label)
        "mutual" -> tr(R.string.chat_mutual_label)
        else -> tr(R.string.common_following_label)
    }

    /**
     * One icon-only filter chip. `framedArt` uses the framed art view
     * (WikViews.chipArt) inset by litArtInsetPx; otherwise the icon fills
     * the chip, padded by an eighth of its side and tinted with the text
     * ink (the active ink when lit).
     */
    private fun chip(kind: Int, framedArt: Boolean, what: String, lit: Boolean, onTap: () -> Unit): View {
        // The chip is square, this many pixels on each side.
        val h = dp(SizeTokens.iconChipDp())
        val glyph = if (framedArt) {
            val art = WikViews.chipArt(host)
            art.setImageDrawable(ThemeModule.get().art(kind))
            // The inset follows the capsule's own geometry and the lit state.
            val inset = litArtInsetPx(host, h, lit)
            art.setPadding(inset, inset, inset, inset)
            art
        } else {
            val icon = ImageView(host).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                // An eighth of the side: a 40 px chip leaves a 5 px margin around the icon.
                val pad = h / 8
                setPadding(pad, pad, pad, pad)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(ThemeModule.get().art(kind))
                val ink = ThemeModule.get().ink(R.color.c_text)
                imageTintList = ColorStateList.valueOf(
                    if (lit) ThemeModule.get().activeInk(ink) else ink,
                )
            }
            icon
        }
        // Logs the glyph's laid-out size against the chip's side.
        glyph.post {
            Log.i(
                "WikPeople",
                "filter chip art=${host.resources.getResourceEntryName(kind)} " +
                    "view=${glyph.width}x${glyph.height} side=$h",
            )
        }
        val box = FrameLayout(host).apply {
            layoutParams = LinearLayout.LayoutParams(h, h).apply {
                marginEnd = dp(8)
                gravity = Gravity.CENTER_VERTICAL
            }
            // Both capsule layers are drawn on the square box, one behind and one in front of the
            // glyph.
            background = CapsuleDrawable(context)
            foreground = CapsuleDrawable(context, fill = false)
            isActivated = lit // the lit state rides on activated and selected
            isSelected = lit
            isClickable = true
            isFocusable = true
            contentDescription = what // the icon's word, for accessibility
            addView(glyph)
            setOnClickListener { onTap() }
        }
        return box
    }

}
