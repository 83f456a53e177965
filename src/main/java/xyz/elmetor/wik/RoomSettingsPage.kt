/*
 * Lets the room-settings page change its room. sendPicture uploads a picture off the main thread
 * and checks that the account was not switched in the meantime. Only then does it write the new
 * icon into the room's registry entry and repaint. volumeRow builds a slider that feeds the anthem
 * volume. Both work through the host activity, which owns the coroutine scope, the toasts and the
 * room lists.
 */
package xyz.elmetor.wik

import android.util.Log
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ROOM_COIN_MINT_MAX = 44

/** The room-settings page shown over [host] for the room [mKey]. */
class RoomSettingsPage(
  private val host: CrossroadsActivity,
  private val mKey: String
) {

  /** Uploads [png] as the room's picture on [origin]. Back on the main thread the
   * returned icon is saved into the room's entry and the rooms are repainted;
   * otherwise the failure is toasted. */
  internal fun sendPicture(origin: String, png: ByteArray) {
    host.lifecycleScope.launch(Dispatchers.IO) {
      var said = ""
      var updated: RoomRegistry.ServerRoom? = null
      try {
        // The account generation is taken before the upload, so a sign-out or switch during the
        // request is caught afterwards and its answer is dropped.
        val gen = AccountScope.gen(origin)
        val answer = WikApi.uploadRoomIcon(host.applicationContext, origin, mKey, png)
        if (AccountScope.isStale(origin, gen, "room icon")) throw AccountScope.staleError()
        updated = RoomRegistry.ServerRoom.from(answer.optJSONObject("room"))
      } catch (e: ApiError) {
        said = pictureError(e.error, origin)
      } catch (e: Exception) {
        said = tr(R.string.roomsettings_that_picture_could_not_be_sent_toast)
      }
      withContext(Dispatchers.Main) {
        // The activity may be gone by the time the upload returns, and nothing is touched then.
        if (host.isFinishing || host.isDestroyed) return@withContext
        val room = updated
        if (room != null && room.icon.isNotBlank()) {
          entry()?.let {
            RoomRegistry.upsert(host.applicationContext, it.copy(icon = room.icon, iconBroken = false))
          }
          host.toast(tr(R.string.roomsettings_picture_saved_toast))
          host.renderRooms()
          host.refreshServers()
        } else if (said.isNotBlank()) {
          host.toast(said)
        }
      }
    }
  }

  /** Adds the anthem volume slider to [parent]; user drags set the volume. */
  internal fun volumeRow(parent: ViewGroup) {
    val ctx = parent.context
    val sb = SeekBar(ctx).apply {
      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(s: SeekBar, value: Int, fromUser: Boolean) {
          // Only drags change the volume; programmatic progress changes are ignored.
          if (fromUser) WikAnthem.setVolume(ctx, value)
        }
        override fun onStartTrackingTouch(s: SeekBar) {}
        override fun onStopTrackingTouch(s: SeekBar) {
          Log.i("WikAnthem", "volume set=${s.progress}")
        }
      })
    }
    parent.addView(sb)
  }
}
