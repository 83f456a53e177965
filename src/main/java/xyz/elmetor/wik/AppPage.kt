/*
 * The page of one app room, drawn into the home screen's page over the tabs: the entry's head and
 * details, its download, update or open button, the update-notice switch, the Afterburner row, the
 * ratings with their paging, and a report. open() starts a visit and reload() reads the head, the
 * moderation lists for an admin viewer, the viewer's account, the hype ladder, the visit's
 * Afterburner quote and the first ratings page off the main thread. The answers land in the
 * extension files beside this one (reloadDone, moreDone, downloadDone, setUpdatesDone,
 * reportDone, resumePendingDone), which check that the page still shows the same room before
 * they write anything and then call draw().
 */
package xyz.elmetor.wik

import android.net.Uri
import android.util.Log
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The hosted page of one app ([appRoom] on [origin]), drawn into [content] on [host].
 */
class AppPage(internal val host: CrossroadsActivity, private val content: LinearLayout) {

    /** The server the page reads from; a refresh writes back the origin it read. */
    internal var origin = ""
    /** The app room shown; empty until [open]. Every late answer is checked against it. */
    internal var appRoom = ""
    /** Counts opens, so an answer asked for on an earlier opening is dropped. */
    internal var mOpens = 0

    /** The entry sheet; null until the first head arrives. */
    internal var mHead: WikApps.Head? = null
    /** The accounts banned from rating, and those on hold; read only for an admin viewer. */
    internal var mBans: Set<String> = emptySet()
    internal var mHolds: Set<String> = emptySet()
    /** The viewer's own account on [origin], "" when unknown. */
    internal var mMe = ""
    /** The host's hype ladder: the Afterburner row prices other coins through it. */
    internal var mHype: JSONObject? = null
    /** The error of the last refresh, or null when it went through. */
    internal var mError: String? = null

    /** The ratings shown, oldest page last, and the paging cursor for the next page. */
    internal val mRatings = ArrayList<WikApps.Rating>()
    internal var mMore = false
    internal var mBefore: Long? = null
    /** Bumped each time the ratings list is rebuilt, so a paging answer for the old list is dropped. */
    internal var mGen = 0
    internal var mLoadingMore = false

    /** True while a refresh runs; a reload asked for meanwhile sets [mReloadAgain] instead. */
    internal var mLoading = false
    internal var mReloadAgain = false

    /** The latest updates switch request, and whether one is in flight. */
    internal var mNotifyReq = 0
    internal var mNotifyBusy = false

    /**
     * What the entry's button does, filed under the entry id and version code: asking the
     * package manager on every draw would read the installed package again each time.
     */
    internal var mActionCache: Pair<String, WikApps.Action>? = null

    /** The coin the Afterburner row prices in. */
    private var mCurrency = "sol"

    /** The Afterburner row of this app room; its visit is renewed on every [open]. */
    internal val mAb = AfterburnerRow(
        host, HypeLine.SURFACE_AFTERBURNER, ::abQuotePath,
        coin = { mCurrency },
        onCurrency = { mCurrency = it; draw() },
        ladder = { mHype },
        redraw = { draw() },
        depositHold = null,
    )

    /** Shows app [appRoomId] of [origin]: the page starts empty and reads everything again. */
    fun open(origin: String, appRoomId: String) {
        this.origin = origin
        appRoom = appRoomId
        mOpens++
        mHead = null
        mBans = emptySet()
        mHolds = emptySet()
        mMe = ""
        mError = null
        mRatings.clear()
        mMore = false
        mBefore = null
        // A paging answer for the previous room must not land on this one.
        mGen++
        mLoadingMore = false
        mNotifyBusy = false
        mActionCache = null
        mAb.newVisit()
        // A refresh still running belongs to the previous room and is dropped when it lands, so
        // this opening starts its own.
        mLoading = false
        mReloadAgain = false
        Log.i(TAG, "app page open app=${appRoomId.take(8)} on=${RoomRegistry.hostOf(origin)}")
        draw()
        reload()
    }

    /**
     * Reads the page again off the main thread and hands everything to reloadDone. A reload
     * asked for while one runs is queued, once.
     */
    fun reload() {
        if (appRoom.isBlank()) return
        if (mLoading) {
            mReloadAgain = true
            return
        }
        mLoading = true
        // The phone's copy may have moved (an install finished), so the button is asked again.
        mActionCache = null
        val key = appRoom
        val from = origin
        val visit = mAb.visit
        val app = host.applicationContext
        host.lifecycleScope.launch(Dispatchers.IO) {
            var error: String? = null
            val head = try {
                WikApps.head(app, from, key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "app page head: ${e.code} ${e.error}")
                error = if (e.code == 404) tr(R.string.apps_page_gone_label) else WikErrors.text(e.error)
                null
            } catch (e: Exception) {
                Log.w(TAG, "app page head: $e")
                error = tr(R.string.apps_not_reached_label)
                null
            }
            // The moderation lists are the host's, readable by its admins only.
            val admin = head?.viewerAdmin == true
            val bans = if (admin) listOrEmpty("bans") { WikApps.bans(app, from) } else emptySet()
            val holds = if (admin) listOrEmpty("holds") { WikApps.holds(app, from) } else emptySet()
            val me = if (head == null) "" else try {
                WikApi.myAccount(app, from)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "app page me: $e")
                ""
            }
            // null when the host sells nothing; the held ladder then stays.
            val ladder = WikApi.hypeLadder(app, from)
            // The visit's quote is asked once, and only when the host boosts this app at all.
            val (abSeq, abQuote) = if (head?.abPresent == true && mAb.claimVisit(visit)) {
                mAb.visitQuote(from, key)
            } else {
                0 to null
            }
            val page = if (head == null) null else try {
                WikApps.ratings(app, from, key, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "app page ratings: $e")
                null
            }
            withContext(Dispatchers.Main) {
                reloadDone(key, from, head, bans, holds, me, ladder, abQuote, abSeq, visit, page, error)
            }
        }
    }

    /** One moderation list, or none when it cannot be read. */
    private inline fun listOrEmpty(what: String, read: () -> Set<String>): Set<String> = try {
        read()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "app page $what: $e")
        emptySet()
    }

    /** What the entry's button does on this phone, read once per entry and version. */
    internal fun actionOf(e: WikApps.Entry): WikApps.Action {
        val key = "${e.id}|${e.versionCode}"
        mActionCache?.let { if (it.first == key) return it.second }
        return WikApps.actionFor(host, e).also { mActionCache = key to it }
    }

    /**
     * Hands entry [e] of [head] to the system's download manager; [install] asks for the
     * finished file to be verified and installed. The answer lands in downloadDone.
     */
    internal fun download(head: WikApps.Head, e: WikApps.Entry, install: Boolean) {
        val from = origin
        val app = host.applicationContext
        Log.i(TAG, "app page download entry=${e.id.take(8)} install=$install")
        host.lifecycleScope.launch(Dispatchers.IO) {
            var id = -1L
            val word = try {
                id = WikApps.fetch(app, from, head.hostId, e)
                tr(R.string.download_starting_label)
            } catch (x: CancellationException) {
                throw x
            } catch (x: ApiError) {
                Log.i(TAG, "download: ${x.code} ${x.error}")
                tr(R.string.common_not_done_format, WikErrors.text(x.error))
            } catch (x: WikApps.DownloadRefused) {
                Log.w(TAG, "download: $x")
                tr(R.string.chat_download_failed_toast_format, e.title)
            } catch (x: Exception) {
                Log.w(TAG, "download: $x")
                tr(R.string.apps_not_reached_label)
            }
            withContext(Dispatchers.Main) { downloadDone(word, id, e, install) }
        }
    }

    /** An update is installed only when the file can be checked against its checksum. */
    private fun update(head: WikApps.Head, e: WikApps.Entry) {
        if (e.sha256.isBlank() || e.size <= 0L) {
            host.toast(tr(R.string.apps_update_no_hash_format, e.title))
            return
        }
        download(head, e, install = true)
    }

    /** The next page of ratings, older than the ones shown; the answer lands in moreDone. */
    private fun loadMore() {
        if (mLoadingMore || !mMore) return
        mLoadingMore = true
        val key = appRoom
        val from = origin
        val gen = mGen
        val before = mBefore
        val app = host.applicationContext
        draw()
        host.lifecycleScope.launch(Dispatchers.IO) {
            val page = try {
                WikApps.ratings(app, from, key, before)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "more ratings: $e")
                null
            }
            withContext(Dispatchers.Main) { moreDone(key, gen, page) }
        }
    }

    /** Turns the update notices of this app [on] or off; the answer lands in setUpdatesDone. */
    private fun setUpdates(on: Boolean) {
        if (mNotifyBusy) return
        mNotifyBusy = true
        val req = ++mNotifyReq
        val opens = mOpens
        val room = appRoom
        val from = origin
        val app = host.applicationContext
        draw()
        host.lifecycleScope.launch(Dispatchers.IO) {
            var got: Boolean? = null
            val word = try {
                got = WikApps.setUpdates(app, from, room, on)
                ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError) {
                Log.i(TAG, "updates: ${e.code} ${e.error}")
                tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "updates: $e")
                tr(R.string.apps_not_reached_label)
            }
            withContext(Dispatchers.Main) { setUpdatesDone(room, opens, req, got, word) }
        }
    }

    /** Asks what is wrong with the app and sends it to the host (reportDone). */
    private fun askReport() {
        val title = tr(R.string.msgreport_reason_title_format, RoomRegistry.hostOf(origin))
        val from = origin
        val room = appRoom
        WikDialogs.askText(host, title, tr(R.string.common_description_label), "", REPORT_MAX,
            tr(R.string.msgreport_send_button)) { typed ->
            val text = typed.trim()
            // An empty report is the server's to refuse; it names what is missing.
            host.lifecycleScope.launch(Dispatchers.IO) { reportDone(from, room, text) }
        }
    }

    /** Draws the page from what it holds. */
    fun draw() {
        if (appRoom.isBlank() || host.isFinishing || host.isDestroyed) return
        content.removeAllViews()
        val fo = DisplayPrefs.getFontOffset(host.applicationContext)
        val head = mHead
        val e = head?.entry
        RoomPageFrame.header(host, content, e?.title.orEmpty(), head?.hostName.orEmpty(), fo) { pic, px ->
            if (e != null) WikApps.faceInto(host.lifecycleScope, pic, origin, e.icon, px, e.isDesktop)
        }
        val err = mError
        if (head == null || e == null) {
            val card = host.pageCard(content, "")
            card.addView(host.noteView(if (mLoading || err == null) tr(R.string.common_loading_label) else err))
            return
        }
        // A failed refresh keeps the held head on the page, under the error.
        if (err != null) host.pageCard(content, "").addView(host.noteView(err))
        drawDetails(head, e)
        if (head.abPresent) mAb.add(origin, appRoom, host.pageCard(content, ""), currencies(), payV2())
        drawRatings(head)
        val report = host.pageCard(content, "")
        host.actionRow(report, tr(R.string.msgreport_reason_title_format, RoomRegistry.hostOf(origin))) { askReport() }
    }

    /** The details card: facts, the button, the website and the update notices. */
    private fun drawDetails(head: WikApps.Head, e: WikApps.Entry) {
        val card = host.pageCard(content, "")
        val facts = listOfNotNull(
            WikApps.versionText(e),
            if (e.isHosted && e.size > 0L) WikApps.sizeText(host, e.size) else null,
            WikApps.categoryText(e.category, e.categorySub).ifBlank { null },
            if (e.isDesktop) WikApps.platformsText(WikApps.platformOrder(e.files)).ifBlank { null } else null,
        )
        if (facts.isNotEmpty()) card.addView(host.noteView(facts.joinToString(" · ")))
        if (e.description.isNotBlank()) card.addView(host.noteView(e.description))
        if (e.claimWarning.isNotBlank()) card.addView(host.noteView(e.claimWarning))
        // Only apks are installed on this phone; desktop builds and links have no button here.
        if (e.isApk) {
            when (actionOf(e)) {
                WikApps.Action.DOWNLOAD -> host.actionRow(card, tr(R.string.update_download_button)) {
                    download(head, e, install = false)
                }
                WikApps.Action.UPDATE -> host.actionRow(card, tr(R.string.apps_note_update_title),
                    WikApps.versionText(e).orEmpty()) { update(head, e) }
                WikApps.Action.OPEN -> host.actionRow(card, tr(R.string.update_available_open_button)) {
                    val launch = host.packageManager.getLaunchIntentForPackage(e.pkg)
                    if (launch != null) host.startActivity(launch)
                }
            }
        }
        if (e.website.isNotBlank()) {
            host.actionRow(card, tr(R.string.apps_open_link_label), WikApps.websiteHost(e.website).orEmpty()) {
                AppsSection(host).confirmWebsite(e.website)
            }
        }
        // A host that sends no reading of the switch does not offer it.
        val on = head.updateNotify
        if (on != null) {
            host.actionRow(card, tr(R.string.notify_row_label),
                tr(if (on) R.string.appearance_on_label else R.string.appearance_off_label),
                chevron = false, enabled = !mNotifyBusy) { setUpdates(!on) }
        }
    }

    /** The ratings card: the average over its count, each rating with its reply, and paging. */
    private fun drawRatings(head: WikApps.Head) {
        val avg = head.average?.takeUnless { it.isNaN() }
        val title = if (avg == null) {
            WikApps.starText(0, head.starsMax) + " · " + head.ratings
        } else {
            WikApps.starText(avg.roundToInt(), head.starsMax) + " " + "%.1f".format(avg) + " · " + head.ratings
        }
        val card = host.pageCard(content, title)
        for (r in mRatings) {
            val who = r.name.ifBlank { host.shortWallet(r.account) }
            val lines = ArrayList<String>()
            if (r.comment.isNotBlank()) lines.add(r.comment)
            r.reply?.let { rep -> lines.add("↳ " + rep.byName.ifBlank { host.shortWallet(rep.by) } + ": " + rep.text) }
            // The viewer's own rating is in the accent; for an admin, banned or held raters in red.
            val ink = when {
                r.account == mMe -> R.color.c_accent
                head.viewerAdmin && (r.account in mBans || r.account in mHolds) -> R.color.c_red
                else -> 0
            }
            host.actionRow(card, who + "  " + WikApps.starText(r.stars, head.starsMax),
                lines.joinToString("\n"), chevron = false, labelColor = ink)
        }
        if (mMore) {
            host.actionRow(card, tr(if (mLoadingMore) R.string.common_loading_label else R.string.wladmin_users_more_label),
                enabled = !mLoadingMore) { loadMore() }
        }
    }

    /** The coins the Afterburner row offers, with the chosen one kept among them. */
    private fun currencies(): List<String> {
        val ladder = mHype ?: return listOf(mCurrency)
        val all = HypeLine.currenciesOf(ladder)
        if (mCurrency !in all) mCurrency = HypeLine.defaultOf(ladder)
        return all
    }

    /** Whether the host's pay hub sells through the v2 shop. */
    private fun payV2(): Boolean = WikFeatures.isOn("payments_v2", PayHub.origin(host, origin))

    /** The Afterburner quote route of app room [key]. */
    private fun abQuotePath(key: String): String = "/shop/api/afterburner/quote?room=" + Uri.encode(key)

    private companion object {
        const val TAG = "WikApps"
        /** The longest report the dialog takes. */
        const val REPORT_MAX = 500
    }
}
