/*
 * The settings page of one room, drawn into the home screen's page over the tabs. open() takes the
 * page and the room's registry entry, draws what the phone knows and starts reload(), which reads
 * the room from its server and hands it to applyReload (ApplyReload.kt); that starts the wallet,
 * sub-chat and app loads, whose answers land in applyLoadedWallets and applyLoadedApps. Every
 * answer is matched to the page by the registry id it was asked for, and draw() rebuilds the whole
 * page from the fields, so the views hold no state of their own.
 *
 * Lets the room-settings page change its room. sendPicture uploads a picture off the main thread
 * and checks that the account was not switched in the meantime. Only then does it write the new
 * icon into the room's registry entry and repaint. volumeRow builds a slider that feeds the anthem
 * volume. Both work through the host activity, which owns the coroutine scope, the toasts and the
 * room lists.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val ROOM_COIN_MINT_MAX = 44

/** The room-settings page shown over [host] for the room [mKey]. */
class RoomSettingsPage(
  internal val host: CrossroadsActivity,
  /** The room's key on its server (its id or its handle); reload replaces it with the one resolved. */
  internal var mKey: String
) {

  /** The wallets of the room's members, as the page lists them. */
  data class WalletList(val rows: List<Row>) {
    /** One member: the name shown and the wallet copied on tap. */
    data class Row(val name: String, val wallet: String)
  }

  /** The layout the page draws into; null until [open]. */
  private var mContent: LinearLayout? = null
  /** The header's picture slot drawn last; once another page clears the layout its bar has no parent and the page is closed. */
  private var mHead: View? = null

  /** The registry id of the room shown; empty until [open]. Answers for another id are dropped. */
  internal var mRoomId = ""
  /** True while a reload runs, so a second one is not started. */
  internal var mLoading = false
  /** The coins the room's host offers; kept when a reload brings none back. */
  internal var mCoinsOffered: List<String> = emptyList()
  /** The room object of GET /rooms/{key}; null until it arrives. */
  internal var mDesc: JSONObject? = null
  /** Why the last reload failed, or "". */
  internal var mNote = ""

  /** The room's sub-chats, bound to the loaded room by applyReload. */
  internal val mSubChats = RoomSubChats(host) { draw() }
  /** Bumped after each sub-chat load applyReload starts. */
  internal var mSubChatsEpoch = 0

  internal var mWallets = WalletList(emptyList())
  internal var mWalletsNote = ""
  /** The registry id whose wallets are being read, or "" when none are. */
  internal var mWalletsLoadingFor = ""

  internal var mApps: WikApps.RoomApps? = null
  internal var mAppsNote = ""

  /** Shows room [room] in [content]: the page starts from what the phone knows and reads the rest. */
  fun open(content: LinearLayout, room: RoomEntry) {
    mContent = content
    mHead = null
    mRoomId = room.id
    mLoading = false
    mDesc = null; mNote = ""
    mWallets = WalletList(emptyList()); mWalletsNote = ""; mWalletsLoadingFor = ""
    mApps = null; mAppsNote = ""
    Log.i(TAG, "room settings open id=${room.id.take(8)} on=${RoomRegistry.hostOf(room.primaryUrl)}")
    draw()
    reload()
  }

  /** Opened, and its views still on the host (no other page has cleared them). */
  fun isOpen(): Boolean {
    val content = mContent ?: return false
    val head = mHead
    return mRoomId.isNotBlank() && (head == null || (head.parent as? View)?.parent === content)
  }

  /** The room's registry entry as stored now; null once it was forgotten. */
  internal fun entry(): RoomEntry? =
    RoomRegistry.load(host.applicationContext).firstOrNull { it.id == mRoomId }

  /**
   * Reads the room and its host's coins off the main thread and hands them to applyReload. A
   * nearby room has no server to ask.
   */
  fun reload() {
    val room = entry() ?: return
    if (mLoading || room.isNearby) return
    mLoading = true
    val origin = RoomRegistry.normaliseUrl(room.primaryUrl)
    val app = host.applicationContext
    host.lifecycleScope.launch(Dispatchers.IO) {
      var key = mKey
      var note = ""
      val desc = try {
        key = mKey.ifBlank { host.resolveRoomKey(origin, room) }
        if (key.isBlank()) throw ApiError(404, "room_not_found")
        host.api(origin, "GET", "/rooms/" + Uri.encode(key)).optJSONObject("room")
      } catch (e: CancellationException) {
        throw e
      } catch (e: ApiError) {
        Log.i(TAG, "room settings: ${e.code} ${e.error}")
        note = WikErrors.text(e.error)
        null
      } catch (e: Exception) {
        Log.w(TAG, "room settings: $e")
        note = HubOnly.unreachableText(e, origin)
        null
      }
      // A failed ladder read gives null, so the coins already shown are kept.
      val offered = try {
        WikApi.hypeLadder(app, origin)?.let { HypeLine.coinsOffered(it) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
      withContext(Dispatchers.Main) { applyReload(room, desc, key, note, offered, origin) }
    }
  }

  /** Wallets are listed to the room's founder and moderators. */
  internal fun mayListWallets(d: JSONObject?): Boolean {
    val role = d?.optString("role", "") ?: return false
    return role == ROLE_FOUNDER || role == ROLE_MOD
  }

  /** Sub-chats are managed by the room's founder. */
  internal fun mayManageSubChats(d: JSONObject?): Boolean = FounderPower.of(d)

  /** Reads the wallets of room [roomId]'s members; the answer lands in applyLoadedWallets. */
  internal fun loadWallets(room: RoomEntry, origin: String, roomId: String) {
    if (roomId.isBlank() || mWalletsLoadingFor == room.id) return
    mWalletsLoadingFor = room.id
    host.lifecycleScope.launch(Dispatchers.IO) {
      var note = ""
      val got = try {
        val arr = host.api(origin, "GET", "/rooms/${Uri.encode(roomId)}/members").optJSONArray("members")
        WalletList((0 until (arr?.length() ?: 0)).mapNotNull { i ->
          val o = arr?.optJSONObject(i) ?: return@mapNotNull null
          val wallet = o.optString("account", "")
          if (wallet.isBlank()) null
          else WalletList.Row(o.optString("username", "").ifBlank { host.shortWallet(wallet) }, wallet)
        })
      } catch (e: CancellationException) {
        throw e
      } catch (e: ApiError) {
        note = WikErrors.text(e.error)
        null
      } catch (e: Exception) {
        note = HubOnly.unreachableText(e, origin)
        null
      }
      // A failed read keeps the list already shown, under the note.
      withContext(Dispatchers.Main) { applyLoadedWallets(room, got ?: mWallets, note) }
    }
  }

  /** Reads room [roomId]'s apps; the answer lands in applyLoadedApps. */
  internal fun loadApps(room: RoomEntry, origin: String, roomId: String) {
    host.lifecycleScope.launch(Dispatchers.IO) {
      var note = ""
      val got = try {
        WikApps.roomApps(host.applicationContext, origin, roomId)
      } catch (e: CancellationException) {
        throw e
      } catch (e: ApiError) {
        note = WikErrors.text(e.error)
        null
      } catch (e: Exception) {
        note = HubOnly.unreachableText(e, origin)
        null
      }
      withContext(Dispatchers.Main) { applyLoadedApps(room, got, note) }
    }
  }

  /** Draws the page from what it holds. */
  fun draw() {
    if (!isOpen() || host.isFinishing || host.isDestroyed) return
    val content = mContent ?: return
    val room = entry() ?: return
    content.removeAllViews()
    val ctx = host.applicationContext
    val fo = DisplayPrefs.getFontOffset(ctx)
    val origin = RoomRegistry.normaliseUrl(room.primaryUrl)
    val d = mDesc
    val server = RoomRegistry.ServerRoom.from(d)
    val founder = FounderPower.of(d)
    val role = d?.optString("role", "").orEmpty()
    val members = server?.memberCount ?: -1

    val where = if (room.isNearby) tr(R.string.common_nearby_room_label) else RoomRegistry.hostOf(origin)
    val sub = listOfNotNull(where, ROLE_WORD[role]).joinToString(" · ")
    mHead = RoomPageFrame.header(host, content, RoomRegistry.displayName(room), sub, fo) { pic, px ->
      RoomPageFrame.roomFace(host, pic, px, origin, room.icon, 0)
    }
    if (mNote.isNotBlank()) host.pageCard(content, "").addView(host.noteView(mNote))

    val card = host.pageCard(content, tr(R.string.common_the_room_label))
    PhoneRows.faceRows(host, card, room, founder)
    // Only the founder's picture is shown to everyone, so only the founder may upload one.
    if (founder) host.actionRow(card, tr(R.string.common_room_picture_label),
      tr(R.string.common_picture_upload_a_photo_label)) { pickPicture(origin) }
    PhoneRows.membersRow(host, card, room, members)
    val text = FieldSave.storedString(d, "description").orEmpty()
    if (d == null && mLoading) card.addView(host.noteView(tr(R.string.common_loading_label)))
    else if (text.isNotBlank()) host.actionRow(card, tr(R.string.common_description_label), text, chevron = false)
    val kind = d?.optString("kind", "").orEmpty().ifBlank { room.kind }
    if (kind in KINDS) host.actionRow(card, tr(R.string.common_who_can_enter_label),
      (KIND_TITLE[kind] ?: kind) + " · " + (KIND_SUB[kind] ?: ""), chevron = false)

    if (d != null && mCoinsOffered.isNotEmpty()) {
      val coins = host.pageCard(content, tr(R.string.w163c_coins_section_label))
      host.actionRow(coins, tr(R.string.w163c_coins_label),
        HypeLine.coinsSub(mCoinsOffered, HypeLine.coinsOffOf(d)), chevron = false)
    }

    if (mWallets.rows.isNotEmpty() || mWalletsNote.isNotBlank()) {
      val wallets = host.pageCard(content, tr(R.string.app_cat_wallets))
      for (w in mWallets.rows) host.actionRow(wallets, w.name, host.shortWallet(w.wallet)) {
        WikDialogs.copyText(host, "wallet", w.wallet, tr(R.string.roomsettings_wallets_copied_format, w.name))
      }
      if (mWalletsNote.isNotBlank()) wallets.addView(host.noteView(mWalletsNote))
    }
    mSubChats.draw(content)

    val rid = d?.optString("id", "").orEmpty()
    mApps?.let {
      if (it.canManage) AppsSection(host).drawManage(content, origin, rid, it) { reload() }
      else AppsSection(host).draw(content, origin, rid, it, fo)
    }
    if (mAppsNote.isNotBlank()) host.pageCard(content, "").addView(host.noteView(mAppsNote))

    if (!room.isNearby) {
      val anthem = host.pageCard(content, tr(R.string.roomsettings_anthem_section_label))
      volumeRow(anthem)
      if (founder && rid.isNotBlank()) {
        host.actionRow(anthem, tr(R.string.ringtone_add_own_label)) { pickAnthem(origin, rid) }
        host.actionRow(anthem, tr(R.string.common_remove_label)) { removeAnthem(origin, rid) }
      }
    }

    PhoneRows.draw(host, content, room, rid) { draw() }
    if (d != null) DeletedMessagesPage.drawEntry(host, content, room, d, origin)
    val leave = PhoneRows.drawLeave(host, content, room)
    // Only its founder deletes a room, on its server for everyone.
    if (founder && rid.isNotBlank()) host.actionRow(leave, tr(R.string.home_delete_this_room_label),
      tr(R.string.roomsettings_for_everyone_in_the_room_label), accentRes = R.color.c_red) { host.confirmDeleteRoom(entry() ?: room) }
  }

  /** Picks a photo, crops it square and sends it as the room's picture. */
  private fun pickPicture(origin: String) {
    host.pickPictureFor { uri ->
      if (uri == null) return@pickPictureFor
      PictureCrop.open(host, host.lifecycleScope, uri, ConfigSets.Limits.roomIconSidePx, tr(R.string.common_room_picture_label),
        { host.toast(tr(R.string.common_that_picture_could_not_be_read_toast)) }) { png, _ ->
        host.toast(tr(R.string.roomsettings_uploading_the_picture_toast))
        sendPicture(origin, png)
      }
    }
  }

  /** Picks a sound, probes it off the main thread and opens the trim dialog on it. */
  private fun pickAnthem(origin: String, sid: String) {
    host.pickAudioFor { uri ->
      if (uri != null) host.lifecycleScope.launch {
        val app = host.applicationContext
        val probe = withContext(Dispatchers.IO) { probeAnthem(app, uri) }
        if (host.isFinishing || host.isDestroyed) return@launch
        val (min, max) = RingTrim.limits()
        when (probe) {
          is RingTrim.Probe.NotAudio -> host.toast(tr(R.string.ringtone_not_audio_toast, probe.mime))
          is RingTrim.Probe.Unreadable -> host.toast(tr(R.string.ringtone_unreadable_toast))
          is RingTrim.Probe.Ok ->
            // The minimum is rounded up to whole seconds, so the toast never understates it.
            if (probe.durationMs < min) host.toast(trQty(R.plurals.ringtone_too_short_toast, (min + 999) / 1000))
            else trimAnthem(app, uri, probe.durationMs, min, max, origin, sid)
        }
      }
    }
  }

  /** The trim dialog; OK cuts the range on [RingTrim.work] and sends it (runAnthemCut). */
  private fun trimAnthem(app: Context, uri: Uri, totalMs: Int, min: Int, max: Int, origin: String, sid: String) {
    val fo = DisplayPrefs.getFontOffset(app)
    RingTrimDialog.open(host, uri, totalMs, min, max,
      tr(R.string.roomsettings_anthem_section_label), tr(R.string.ringtone_trim_ok_label),
      chip = { l -> SettingsSwitch.chip(host, fo, l, false, 64, 12) },
      row = { SettingsSwitch.row(host) },
      gapPx = SettingsSwitch.gapPx(host),
      onOk = { from, to ->
        val out = WikAnthem.uploadTemp(app)
        val ref = WeakReference(this)
        // Not on the host's scope, so closing the screen does not cancel the cut and the send.
        RingTrim.work.launch { runAnthemCut(app, uri, totalMs, from, to, out, ref, sid, origin) }
      })
  }

  /** Removes the room's anthem on the server; the answer is toasted and the page reloaded. */
  private fun removeAnthem(origin: String, sid: String) {
    val app = host.applicationContext
    host.lifecycleScope.launch {
      val word = withContext(Dispatchers.IO) {
        try {
          WikAnthem.remove(app, origin, sid)
          tr(R.string.roomsettings_anthem_removed_toast)
        } catch (e: CancellationException) {
          throw e
        } catch (e: ApiError) {
          tr(R.string.common_not_done_format, WikErrors.text(e.error))
        } catch (e: Exception) {
          HubOnly.unreachableText(e, origin)
        }
      }
      notifyAnthemRemoved(word)
    }
  }

  /**
   * Uploads [file] as the anthem of room [sid] on [origin], then shows the result and reloads
   * the page when it is still open. [dropFile] deletes the file afterwards (a trimmed temp copy).
   */
  internal suspend fun sendNow(
    pageRef: WeakReference<RoomSettingsPage>,
    ctx: Context,
    sid: String,
    origin: String,
    file: File,
    dropFile: Boolean
  ) {
    val word = withContext(Dispatchers.IO) {
      try {
        WikAnthem.upload(ctx, origin, sid, file)
        tr(R.string.roomsettings_anthem_saved_toast)
      } catch (e: CancellationException) {
        throw e
      } catch (e: ApiError) {
        tr(R.string.common_not_done_format, WikErrors.text(e.error))
      } catch (e: Exception) {
        HubOnly.unreachableText(e, origin)
      } finally {
        if (dropFile && file.exists() && !file.delete()) Log.w("WikAnthem", "could not delete ${file.name}")
      }
    }
    withContext(Dispatchers.Main) { showSendNowResult(ctx, word, pageRef) }
  }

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
            RoomRegistry.upsert(host.applicationContext, it.copy(icon = room.icon, customised = false))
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
      progress = DisplayPrefs.getAnthemVolume(ctx)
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

  companion object {
    private const val TAG = "WikRooms"
    private const val ROLE_FOUNDER = "founder"
    private const val ROLE_MOD = "mod"

    /** The kinds a room can be, in the order they are offered. */
    val KINDS = listOf("private", "public")

    /** The shown name of each kind; read at call time, so the in-app language applies. */
    val KIND_TITLE: Map<String, String>
      get() = mapOf(
        "private" to tr(R.string.roomsettings_kind_private_title),
        "public" to tr(R.string.roomsettings_kind_public_title))

    /** What each kind means for who can enter. */
    val KIND_SUB: Map<String, String>
      get() = mapOf(
        "private" to tr(R.string.roomsettings_kind_private_sub),
        "public" to tr(R.string.roomsettings_kind_public_sub))

    /** The shown word of a role the server gives an account in a room. */
    val ROLE_WORD: Map<String, String>
      get() = mapOf(
        ROLE_FOUNDER to tr(R.string.roomsettings_role_founder_word),
        ROLE_MOD to tr(R.string.roomsettings_role_mod_word))

    /**
     * The words for a refused room-picture upload on [origin]: a paid plan names the host, any
     * other refusal reads as its error text.
     */
    fun pictureError(code: String, origin: String): String = when (code) {
      "tier_required" -> tr(R.string.roomsettings_picture_needs_plan_format, RoomRegistry.hostOf(origin))
      else -> WikErrors.text(code)
    }
  }
}
