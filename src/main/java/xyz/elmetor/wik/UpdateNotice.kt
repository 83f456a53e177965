/*
 * The notice about Wik's own updates. The hub's /me answer carries a `release` object: the newest
 * build (version_code, version_name), its download link (url), the oldest build the hub still
 * takes (min_code) and the hub's Wik app room (app_room_id). maybeShow compares it with this
 * build: under the floor it shows "Update required" every time; a newer build is offered once per
 * version code (WikPrefs' noticed code). The floor may also come from the hub's socket, which
 * refuses an old build with app_update_required and its min_code (floorSaid); it is held in
 * memory until the next notice. A store build does not hand out apks (handsApks), so it shows
 * neither; the store updates it.
 */
package xyz.elmetor.wik

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/** Offers this app's own apk updates from the hub. */
object UpdateNotice {

    private const val TAG = "WikUpdate"

    /**
     * The hub's word on Wik builds, from `/me`'s `release`. Missing fields are 0 or "":
     * [code] and [name] the newest build, [url] its download link (may be a path on the hub),
     * [minCode] the oldest build the hub takes, [appRoom] the Wik app room on the hub.
     */
    data class Release(
        val code: Int,
        val name: String,
        val url: String,
        val minCode: Int,
        val appRoom: String,
    )

    /** The floor the hub's socket last named in an app_update_required refusal; 0 when none. */
    @Volatile
    private var saidFloor = 0

    /** True when this build hands out apks; a store build leaves updates to the store. */
    fun handsApks(): Boolean = !BuildConfig.STORE

    /** Notes the [minCode] the hub's socket named when it refused this build. */
    fun floorSaid(minCode: Int) {
        if (minCode <= 0) return
        saidFloor = minCode
        Log.i(TAG, "hub floor b$minCode (this build b${BuildConfig.VERSION_CODE})")
    }

    /** The `release` of a `/me` answer [me]; all empty when the hub sends none. */
    fun release(me: JSONObject): Release {
        val r = me.optJSONObject("release") ?: JSONObject()
        fun s(k: String) = if (r.isNull(k)) "" else r.optString(k, "")
        return Release(
            code = r.optInt("version_code", 0),
            name = s("version_name"),
            url = s("url"),
            minCode = r.optInt("min_code", 0),
            appRoom = s("app_room_id"),
        )
    }

    /**
     * Shows the update notice for the `/me` answer [me] from [origin] on [activity], if one is
     * due: "Update required" while this build is under the floor, else the offer of a newer
     * build not offered before. Main thread.
     */
    fun maybeShow(activity: CrossroadsActivity, origin: String, me: JSONObject) {
        if (!handsApks()) return
        val app = activity.applicationContext
        val r = release(me)
        val floor = maxOf(r.minCode, saidFloor)
        val own = BuildConfig.VERSION_CODE
        val b = AlertDialog.Builder(activity)
        if (floor > own) {
            // The release's name only when that build meets the floor; otherwise the bare code.
            val needed = if (r.code >= floor && r.name.isNotBlank()) r.name else floor.toString()
            Log.i(TAG, "notice: required b$floor, this build b$own")
            b.setTitle(tr(R.string.update_required_title))
                .setMessage(tr(R.string.update_required_body_format, needed))
        } else if (r.code > own && r.code > WikPrefs.getUpdateNoticedCode(app)) {
            val name = r.name.ifBlank { r.code.toString() }
            Log.i(TAG, "notice: offer b${r.code}, this build b$own")
            // Offered once: a later /me naming the same build stays quiet.
            WikPrefs.setUpdateNoticedCode(app, r.code)
            b.setTitle(tr(R.string.update_available_title_format, name))
                .setMessage(tr(R.string.update_available_body_format, name))
        } else {
            return
        }
        val link = when {
            r.url.startsWith("/") -> origin.trimEnd('/') + r.url
            else -> r.url
        }
        // A link off the hub names its host on the button, so the user sees where it leads.
        val host = if (link.isBlank()) "" else RoomRegistry.hostOf(link)
        val label = if (host.isBlank() || host == RoomRegistry.hostOf(origin)) tr(R.string.update_download_button)
            else tr(R.string.update_download_from_button_format, host)
        b.setPositiveButton(label) { _, _ -> download(activity, link) }
        // The app room's page downloads and checks the apk inside Wik.
        if (r.appRoom.isNotBlank()) {
            b.setNeutralButton(tr(R.string.update_available_open_button)) { _, _ ->
                activity.openAppPage(origin, r.appRoom)
            }
        }
        b.setNegativeButton(tr(R.string.update_later_button), null)
        WikDialogs.dress(b.show())
    }

    /** Opens [link] in the browser; a missing link or browser is said in a toast. */
    private fun download(activity: CrossroadsActivity, link: String) {
        if (link.isBlank()) {
            activity.toast(tr(R.string.update_no_link_toast))
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            activity.toast(tr(R.string.update_no_browser_toast))
        }
    }
}
