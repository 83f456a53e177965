/*
 * The public page of one room, drawn into the home screen's page over the tabs: the room's head
 * (its face, name, host and members), a lock or error note, its description, the room itself (open
 * it, copy its address, its website, its treasury, the favourite star), the Hype rows, the
 * Afterburner row, its apps (the manage rows when the viewer holds the room) and the photo
 * credit. open() starts a visit on a new [RoomPage.Target]; reload() reads the room, the host's
 * hype ladder, the room's apps and the visit's Afterburner quote off the main thread and hands
 * everything to applyReload (RoomPageReload.kt), which drops an answer for another target and
 * then calls draw(). The favourite star's answer lands in showFavouriteResult.
 */
package xyz.elmetor.wik

import android.net.Uri
import android.util.Log
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The hosted page of one room ([Target]), drawn into [content] on [host].
 */
class RoomPage(internal val host: CrossroadsActivity, private val content: LinearLayout) {

    /**
     * Room [key] (its id or its handle) on [origin]. Each open makes a new one, and an answer is
     * matched to the page by identity, so an answer for an earlier opening of the same room is
     * dropped too.
     */
    class Target(val origin: String, val key: String)

    /** What the page shows; null until [open]. */
    internal var target: Target? = null

    /** True while a reload runs; a reload asked for meanwhile sets [mReloadAgain] instead. */
    internal var mLoading = false
    internal var mReloadAgain = false
    /** True from [open] until the first answer lands: the description shows as loading. */
    internal var mAwaitDesc = false

    /** The answer of GET /rooms/{key}; null until it arrives or while the room is locked. */
    internal var mPage: JSONObject? = null
    /** The host's hype ladder: the Hype rows and the Afterburner row price through it. */
    internal var mHype: JSONObject? = null
    /** The room's descriptor, the `room` object of [mPage]. */
    internal var mDesc: JSONObject? = null
    /** The room's apps and the caller's quotas. */
    internal var mApps: WikApps.RoomApps? = null
    /** The room as the registry reads it: name, handle, face, members, afterburner. */
    internal var mLinkRoom: RoomRegistry.ServerRoom? = null
    /** The room's website, "" when it has none. */
    internal var mWebsite = ""
    /** The viewer holds the founder's power over the room; held when the host also lets them arrange its apps. */
    internal var mDishAdmin = false
    internal var mDishHeld = false
    /** The viewer may read the room's treasury. */
    internal var mViewerTreasury = false
    /** The error of the last reload, or null when it went through. */
    internal var mError: String? = null
    /** The lock text of a locked room ("" when the server gave none); null for an open room. */
    internal var mLock: String? = null
    /** The photo credit the server published with the room's picture (see [RoomGeneric.creditLine]). */
    internal var mCredit: Any? = null

    /** The coin the Hype and Afterburner rows price in, and the chosen step of each Hype mode. */
    private var mCurrency = "sol"
    private val mStep = HashMap<String, Int>()
    /** The deposit toggle drawn under the Hype rows, read when a Hype is bought. */
    private var mDeposit: HypeLine.DepositHold? = null

    /** The Afterburner row of this room; its visit is renewed on every [open]. */
    internal val mAb = AfterburnerRow(
        host, HypeLine.SURFACE_ROOM, ::abQuotePath,
        coin = { mCurrency },
        onCurrency = { mCurrency = it; draw() },
        ladder = { mHype },
        redraw = { draw() },
        depositHold = null,
    )

    /** Shows room [roomKey] (id or handle) of [origin]: the page starts empty and reads everything. */
    fun open(origin: String, roomKey: String) {
        target = Target(RoomRegistry.normaliseUrl(origin), roomKey)
        mPage = null; mHype = null; mDesc = null; mApps = null; mLinkRoom = null; mWebsite = ""
        mDishAdmin = false; mDishHeld = false; mViewerTreasury = false
        mError = null; mLock = null; mCredit = null
        mAwaitDesc = true
        mStep.clear()
        mAb.newVisit()
        // A reload still running belongs to the previous target and is dropped when it lands, so
        // this opening starts its own.
        mLoading = false
        mReloadAgain = false
        Log.i(TAG, "room page open room=${roomKey.take(8)} on=${RoomRegistry.hostOf(origin)}")
        draw()
        reload()
    }

    /**
     * Reads the page again off the main thread and hands everything to applyReload. A reload
     * asked for while one runs is queued, once.
     */
    fun reload() {
        val t = target ?: return
        if (mLoading) {
            mReloadAgain = true
            return
        }
        mLoading = true
        val visit = mAb.visit
        val app = host.applicationContext
        host.lifecycleScope.launch(Dispatchers.IO) {
            var error: String? = null
            var lock: String? = null
            var lockedSeen = false
            val page = try {
                WikApi.call(app, t.origin, "GET", "/rooms/" + Uri.encode(t.key))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "room page: ${e.code} ${e.error}")
                // A locked room refuses the read: the refusal is its lock.
                if (e.error == "room_locked") { lockedSeen = true; lock = "" } else error = WikErrors.text(e.error)
                null
            } catch (e: Exception) {
                Log.w(TAG, "room page: $e")
                error = tr(R.string.roompage_could_not_reach_format, RoomRegistry.hostOf(t.origin))
                null
            }
            val desc = page?.optJSONObject("room")
            if (desc != null) lock = RoomGeneric.lockText(desc)
            // A verdict that moved back to open lifts the lock on the rooms page too.
            val changed = RoomGeneric.noteDescriptor(t.origin, t.key, desc, lockedSeen)
            val room = RoomRegistry.ServerRoom.from(desc)
            val id = room?.id?.ifBlank { null } ?: t.key
            // A locked room shows nothing else, so nothing else is read for it.
            val open = room != null && lock == null
            val ladder = if (open) WikApi.hypeLadder(app, t.origin) else null
            val apps = if (!open) null else try {
                WikApps.roomApps(app, t.origin, id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "room page apps: $e")
                null
            }
            // The visit's quote is asked once per opening.
            val (abSeq, abQuote) = if (open && mAb.claimVisit(visit)) mAb.visitQuote(t.origin, id) else 0 to null
            val admin = desc?.let { FounderPower.of(it) }
            val treasury = if (desc == null) null else admin == true || WikReview.adminAt(app, t.origin)
            val flame = room?.let { Triple(it.id, it.abRank, it.abEndsElapsed) }
            withContext(Dispatchers.Main) {
                applyReload(t, page, ladder, apps, room, desc, FieldSave.storedString(desc, "website"), admin,
                    apps?.canManage == true, treasury, abQuote, abSeq, visit, error, lock, desc != null,
                    desc?.opt("credit"), flame, changed && lock == null)
            }
        }
    }

    /** Stars or unstars the room [id]; the answer lands in showFavouriteResult. */
    private fun setFavourite(id: String, on: Boolean) {
        val t = target ?: return
        val app = host.applicationContext
        host.lifecycleScope.launch(Dispatchers.IO) {
            val said = try {
                WikApi.setFavourite(app, t.origin, id, on)
                ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "favourite: $e")
                tr(R.string.roompage_could_not_reach_format, RoomRegistry.hostOf(t.origin))
            }
            withContext(Dispatchers.Main) {
                // The rooms page reads the same set, so the star shows there too.
                if (said.isBlank()) {
                    val held = host.favouriteRooms[t.origin].orEmpty()
                    host.favouriteRooms[t.origin] = if (on) held + id else held - id
                }
                showFavouriteResult(said)
            }
        }
    }

    /** Draws the page from what it holds. */
    fun draw() {
        val t = target ?: return
        if (host.isFinishing || host.isDestroyed) return
        content.removeAllViews()
        val fo = DisplayPrefs.getFontOffset(host.applicationContext)
        val room = mLinkRoom
        val members = room?.memberCount?.takeIf { it >= 0 }?.let { tr(R.string.roomsettings_in_the_room_format, it) }
        val sub = listOfNotNull(RoomRegistry.hostOf(t.origin), members).joinToString(" · ")
        RoomPageFrame.header(host, content, room?.name?.ifBlank { null } ?: t.key, sub, fo) { pic, px ->
            if (room != null) RoomPageFrame.roomFace(host, pic, px, t.origin, room.icon, 0)
        }
        val lock = mLock
        if (lock != null) {
            host.pageCard(content, "").addView(host.noteView(lock.ifBlank { tr(R.string.error_room_locked) }))
            return
        }
        val err = mError
        // A failed reload keeps what the page held, under the error.
        if (err != null) host.pageCard(content, "").addView(host.noteView(err))
        val desc = mDesc
        val text = FieldSave.storedString(desc, "description").orEmpty()
        if (mAwaitDesc || text.isNotBlank()) {
            host.pageCard(content, tr(R.string.common_description_label))
                .addView(host.noteView(if (mAwaitDesc) tr(R.string.common_loading_label) else text))
        }
        if (mPage == null || room == null) return
        drawRoom(t, room)
        val coins = coins(desc)
        drawHype(t, room, coins)
        if (room.id.isNotBlank()) mAb.add(t.origin, room.id, host.pageCard(content, ""), coins, payV2(t.origin))
        mApps?.let {
            if (mDishHeld) AppsSection(host).drawManage(content, t.origin, room.id, it) { reload() }
            else AppsSection(host).draw(content, t.origin, room.id, it, fo)
        }
        val credit = RoomGeneric.creditLine(mCredit)
        if (credit != null) {
            val source = RoomGeneric.creditSource(mCredit)
            host.actionRow(host.pageCard(content, ""), credit, chevron = false,
                onClick = source?.let { { WikLinks.toBrowser(host, it) { said -> host.toast(said) } } })
        }
    }

    /** The room card: open it, its address, its website, its treasury and the favourite star. */
    private fun drawRoom(t: Target, room: RoomRegistry.ServerRoom) {
        val card = host.pageCard(content, "")
        host.actionRow(card, tr(R.string.update_available_open_button), WikRoomLinks.handleShown(room.slug)) {
            WikRoomLinks.open(host, room.id, room.slug)
        }
        val address = WikRoomLinks.addressOf(t.origin, room.slug)
        if (address.isNotBlank()) host.actionRow(card, tr(R.string.wall_copy_link_label), address) { WikRoomLinks.copy(host, address) }
        val site = mWebsite
        if (site.isNotBlank()) {
            host.actionRow(card, tr(R.string.apps_open_link_label), WikApps.websiteHost(site).orEmpty()) {
                AppsSection(host).confirmWebsite(site)
            }
        }
        if (mViewerTreasury) host.actionRow(card, tr(R.string.w163c_treasury_label)) { TreasuryPage.open(host, t.origin, room.id, room.name) }
        if (room.id.isNotBlank()) {
            val on = host.favouriteRooms[t.origin]?.contains(room.id) == true
            host.actionRow(card, if (on) STAR_ON else STAR_OFF, chevron = false) { setFavourite(room.id, !on) }
        }
    }

    /** The Hype card: one row per mode the host sells, then the deposit toggle. */
    private fun drawHype(t: Target, room: RoomRegistry.ServerRoom, coins: List<String>) {
        val ladder = mHype ?: return
        if (room.id.isBlank() || coins.isEmpty() || !ladder.optBoolean("open", false)) return
        val card = host.pageCard(content, tr(R.string.roompage_hype_label))
        val v2 = ladder.optBoolean("v2", false)
        for (mode in HypeLine.ROOM_ORDER) {
            val steps = HypeLine.stepsOf(ladder, mode)
            if (steps.isEmpty()) continue
            HypeLine.add(host, card, t.origin, steps, mStep[mode] ?: 0, mode, mCurrency, coins, true,
                onStep = { mStep[mode] = it; draw() },
                onCurrency = { mCurrency = it; draw() },
                onButton = { item ->
                    host.buy(item.optString("key", ""), room.id, t.origin, mCurrency, v2,
                        HypeLine.depositIn(host, mDeposit, mCurrency, HypeLine.SURFACE_ROOM))
                })
        }
        mDeposit = HypeLine.depositRow(host, card, mCurrency, coins, HypeLine.SURFACE_ROOM, HypeLine.targetsOf(ladder))
    }

    /** The coins the room takes (the host's, less those the room switched off), the chosen one kept among them. */
    private fun coins(desc: JSONObject?): List<String> {
        val ladder = mHype ?: return listOf(mCurrency)
        val off = HypeLine.coinsOffOf(desc)
        val all = HypeLine.roomCurrenciesOf(ladder, off)
        if (mCurrency !in all) mCurrency = HypeLine.roomDefaultOf(ladder, off)
        return all
    }

    /** Whether the host's pay hub sells through the v2 shop. */
    private fun payV2(origin: String): Boolean = WikFeatures.isOn("payments_v2", PayHub.origin(host, origin))

    /** The Afterburner quote route of room [key]. */
    private fun abQuotePath(key: String): String = "/shop/api/afterburner/quote?room=" + Uri.encode(key)

    private companion object {
        const val TAG = "WikRooms"
        /** The favourite star, filled when the room is a favourite. */
        const val STAR_ON = "\u2605"
        const val STAR_OFF = "\u2606"
    }
}
