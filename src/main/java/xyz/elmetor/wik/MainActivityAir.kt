/*
 * The room screen's On-Air control. The "On air" chip beside the open folder's chip opens the
 * folder's On-Air menu: go live (airSetLiveErr) or join the live session (airFetchFolder's state, then
 * WikAir.join); once in it, the microphone, the listener's mute, a camera or screen share (asked
 * of the server by WikAir.startShare), the camera switch, the shared video full screen
 * (AirViewerActivity), leaving, and ending the live. AirHook brings the session's notices to the
 * screen and redraws the chips when it ends.
 */
package xyz.elmetor.wik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The On-Air menu of folder [f] of room [entry] on [origin]: what fits the session's state now. */
internal fun MainActivity.airMenu(origin: String, entry: RoomEntry, f: WsMessage.FolderInfo) {
    val air = WikAir.get(this)
    val items = ArrayList<Pair<Int, () -> Unit>>()
    if (!air.active || air.folderId != f.id) {
        items += R.string.air_join_label to { airJoin(origin, entry, f, false) }
        items += R.string.air_go_live_label to { airJoin(origin, entry, f, true) }
    } else {
        if (air.speaker) items += (if (air.micOn) R.string.air_mic_off_label else R.string.air_mic_on_label) to {
            if (air.micOn) air.setMic(false) else withPermission(Manifest.permission.RECORD_AUDIO, WikDisclose::microphone) { air.setMic(true) }
        }
        items += (if (air.listenMuted) R.string.air_sound_on_label else R.string.air_sound_off_label) to { air.setListening(!air.listenMuted) }
        if (air.sharing.isEmpty()) {
            items += R.string.air_share_camera_label to {
                withPermission(Manifest.permission.CAMERA, WikDisclose::camera) { air.startShare("camera", null) }
            }
            items += R.string.air_share_screen_label to { airScreen(air) }
        } else items += R.string.notify_air_stop_share_button to { air.stopShare("user") }
        if (air.sharing == "camera") items += R.string.air_switch_camera_label to { air.switchCamera() }
        if (air.videoHolder().let { it.isNotBlank() && it != air.me })
            items += R.string.air_watch_label to { startActivity(Intent(this, AirViewerActivity::class.java)) }
        items += R.string.notify_air_leave_button to { air.leave("user") }
        items += R.string.air_end_label to { airEnd(origin, entry.serverRoomId, f) }
    }
    val d = AlertDialog.Builder(this)
        .setTitle(f.name)
        .setItems(items.map { tr(it.first) }.toTypedArray()) { _, i -> items[i].second() }
        .show()
    WikDialogs.dress(d)
}

/**
 * Joins the live session of folder [f], making it live first with [goLive]; the server's state
 * decides whether there is a session to join.
 */
private fun MainActivity.airJoin(origin: String, entry: RoomEntry, f: WsMessage.FolderInfo, goLive: Boolean) {
    val key = entry.serverRoomId
    lifecycleScope.launch {
        val err = if (goLive) withContext(Dispatchers.IO) { airSetLiveErr(origin, true, key, f) } else ""
        if (err.isNotEmpty()) { toast(WikErrors.text(err)); return@launch }
        val state = withContext(Dispatchers.IO) { airFetchFolder(origin, key, f.id) }?.let { WikAir.liveStateOf(it) }
        if (state?.live != true) { toast(WikErrors.text("not_live")); return@launch }
        val air = WikAir.get(this@airJoin)
        air.addListener(mAirHook)
        air.join(origin, key, f.id, entry.id, "${RoomRegistry.displayName(entry)} · ${f.name}", mMyAccount, state)
        rebuildFolderChips()
    }
}

/** Ends folder [f]'s live session at the server; its LIVE_STATE then ends the session here. */
private fun MainActivity.airEnd(origin: String, key: String, f: WsMessage.FolderInfo) {
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) { airSetLiveErr(origin, false, key, f) }
        if (err.isNotEmpty()) toast(WikErrors.text(err))
    }
}

/** Runs [then] once [permission] is held; without it, the disclosure comes first, then Android's ask. */
private fun MainActivity.withPermission(permission: String, disclose: (Activity, () -> Unit, () -> Unit) -> Unit, then: () -> Unit) {
    if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) then()
    else disclose(this, {
        var ask: ActivityResultLauncher<String>? = null
        ask = activityResultRegistry.register("air_permission", ActivityResultContracts.RequestPermission()) { granted ->
            ask?.unregister()
            if (granted) then()
        }
        ask.launch(permission)
    }, {})
}

/** Asks Android's consent to capture the screen, then the server for the share. */
private fun MainActivity.airScreen(air: WikAir) {
    var ask: ActivityResultLauncher<Intent>? = null
    ask = activityResultRegistry.register("air_screen", ActivityResultContracts.StartActivityForResult()) { r ->
        ask?.unregister()
        if (r.resultCode == Activity.RESULT_OK) air.startShare("screen", r.data)
    }
    ask.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
}

/** The room screen's ear on the On-Air session: its notices as toasts, its end redraws the chips. */
internal class AirHook(private val act: MainActivity) : WikAir.Callback {
    override fun onAirJoined(asSpeaker: Boolean) {}
    override fun onAirEnded(why: String) = act.rebuildFolderChips()
    override fun onAirLevels(levels: Map<String, Float>) {}
    override fun onAirPeople() {}
    override fun onAirNotice(code: String) = act.toast(WikErrors.text(code))
}
