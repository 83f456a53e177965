/*
 * Hosts one Nearby room from a foreground service. start() sends an intent, and onStartCommand
 * checks the room and the wallet, opens the room server and mints the host's own session. It then
 * creates a Wi-Fi Direct group, advertises it over DNS-SD, and keeps peer discovery repeating so
 * the phone stays visible. Join requests from the server go into a shared pending list, then to
 * the registered Listener or to a notification whose buttons return as ALLOW or DENY intents. All
 * hosting state lives in the companion, so the UI can read it without binding. teardown() undoes
 * every step and blanks hostingRoomId, which makes late Wi-Fi callbacks give up.
 */
package xyz.elmetor.wik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Foreground service that hosts a Nearby room: it runs the room server,
 * brings up a Wi-Fi Direct group, advertises it and passes join requests on.
 *
 * Only one room is hosted at a time: starting a different room ends the
 * current one's network first.
 */
class NearbyHostService : Service() {

  /**
   * Both are set only once a Wi-Fi Direct channel opens, and teardown nulls both so the discovery
   * loop stops using them.
   */
  private var manager: WifiP2pManager? = null
  private var channel: WifiP2pManager.Channel? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> {
        // The service is launched with startForegroundService, so it must call startForeground
        // promptly, even when the request then turns out to be unusable.
        goForeground(tr(R.string.nearby_starting_the_nearby_room_label))
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        if (roomId.isBlank()) {
          stopHosting()
          return START_NOT_STICKY
        }
        // Asking for the same room again restarts nothing; the notification text is refreshed only
        // if the server is already up.
        if (roomId == hostingRoomId) {
          if (server != null) goForeground(hostingText())
        } else {
          // A different room: end the old network before the new one starts.
          teardown()
          begin(roomId)
        }
      }
      ACTION_STOP -> {
        stopHosting()
        return START_NOT_STICKY
      }
      ACTION_ALLOW, ACTION_DENY -> {
        val wallet = intent.getStringExtra(EXTRA_WALLET).orEmpty()
        if (wallet.isNotBlank()) decide(this, wallet, intent.action == ACTION_ALLOW)
        // A notification button can start this service while nothing is hosted, so it stops itself
        // after answering rather than linger.
        if (hostingRoomId.isBlank()) stopSelf()
      }
      else -> if (hostingRoomId.isBlank()) stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    teardown()
    super.onDestroy()
  }

  /**
   * The checks run in order: the room exists, a wallet is signed in, and that wallet owns the
   * room. Any miss goes to fail(), which records the reason and stops the service.
   */
  private fun begin(roomId: String) {
    val store = NearbyStore.get(this)
    val room = store.getRoom(roomId) ?: return fail(roomId, tr(R.string.nearby_that_nearby_room_is_no_longer_label))
    val wallet = WikPrefs.getWalletAddress(this)
    if (wallet.isBlank()) return fail(roomId, tr(R.string.nearby_sign_in_with_your_wallet_first_label))
    if (wallet != room.hostWallet) return fail(roomId, tr(R.string.nearby_this_nearby_room_belongs_to_label))

    val open = NearbyServer(
      this,
      store,
      room,
      { w, l -> onJoinRequest(room, w, l) },
      { w -> withdraw(w) },
    )
    // If open() throws, the half-opened server is closed before the failure is reported, and
    // server is never assigned.
    try {
      open.open()
    } catch (e: Exception) {
      open.close()
      return fail(roomId, tr(R.string.nearby_could_not_open_port_format, room.port, e.message))
    }
    server = open

    // The host's own session against the room server on this phone.
    val exp = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
    // The session lasts 30 days from now (30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms) and is
    // stored under the loopback URL for this room's port.
    WikPrefs.setServerToken(this, localUrl(room.port), store.mintSession(wallet, exp), exp)

    // Set before startGroup because createGroup and advertise compare against it to notice a stop.
    hostingRoomId = room.id
    goForeground(hostingText())
    startGroup(room)
    // startGroup can fail synchronously, and fail() then blanks hostingRoomId and posts its own
    // error; this check keeps a success notice from following that error.
    if (hostingRoomId == room.id) main.post { listener?.onHostingChanged(room.id, null) }
  }

  private fun startGroup(room: NearbyStore.Room) {
    val m = getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    if (m == null) return fail(room.id, tr(R.string.nearby_this_phone_has_no_wi_fi_label))
    // Callbacks for this channel run on the main looper, the same thread that main posts to.
    val c = m.initialize(this, mainLooper, null)
      ?: return fail(room.id, tr(R.string.nearby_wi_fi_direct_is_not_available_label))
    manager = m
    channel = c

    // The 2.4 GHz config is required, and hosting ends if it cannot be built. The auto-band
    // fallback is optional: if building it throws, only the preferred band is tried.
    val config = try {
      bandConfig(room, WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
    } catch (e: Exception) {
      return fail(room.id, tr(R.string.nearby_wi_fi_direct_refused_the_room_format, e.message))
    }
    val fallback = try {
      bandConfig(room, WifiP2pConfig.GROUP_OWNER_BAND_AUTO)
    } catch (e: Exception) {
      null
    }

    try {
      // Any leftover group is removed first, and then() starts createGroup whether that removal
      // succeeded or failed.
      m.removeGroup(c, then { createGroup(m, c, config, fallback, room, retries = 2) })
    } catch (e: SecurityException) {
      fail(room.id, tr(R.string.nearby_wik_needs_the_nearby_devices_label))
    }
  }

  /**
   * Attempts are 1.5 s apart. With a fallback, the order is 2.4 GHz once, then the auto band with
   * retries at 2, 1 and 0, so four tries before fail(). Without a fallback, the 2.4 GHz config is
   * tried three times.
   */
  private fun createGroup(
    m: WifiP2pManager,
    c: WifiP2pManager.Channel,
    config: WifiP2pConfig,
    fallback: WifiP2pConfig?,
    room: NearbyStore.Room,
    retries: Int,
  ) {
    if (hostingRoomId != room.id) return // the host stopped us while Android was asking
    try {
      m.createGroup(c, config, object : WifiP2pManager.ActionListener {
        // Only a group that was actually created gets advertised.
        override fun onSuccess() = advertise(m, c, room)
        override fun onFailure(reason: Int) {
          if (fallback != null) {
            // The preferred band did not work; try again on any band.
            main.postDelayed({ createGroup(m, c, fallback, null, room, retries) }, 1500)
          } else if (retries > 0) {
            main.postDelayed({ createGroup(m, c, config, null, room, retries - 1) }, 1500)
          } else {
            fail(room.id, tr(R.string.nearby_wi_fi_direct_would_not_start_format, reasonText(reason)))
          }
        }
      })
    } catch (e: SecurityException) {
      fail(room.id, tr(R.string.nearby_wik_needs_the_nearby_devices_label))
    }
  }

  /**
   * This can run after a delay, so it first confirms the room is still the hosted one. DNS-SD TXT
   * entries are key=value pairs, so '=' in the name and icon becomes a space, and each is cut to
   * 24 characters.
   */
  private fun advertise(m: WifiP2pManager, c: WifiP2pManager.Channel, room: NearbyStore.Room) {
    if (hostingRoomId != room.id) return
    // Keys and values stay short to keep the DNS-SD record small.
    val record = WifiP2pDnsSdServiceInfo.newInstance(
      "Wik",
      "_wik._tcp",
      mapOf(
        "v" to "1",
        "n" to room.name.replace('=', ' ').take(24),
        "i" to room.icon.replace('=', ' ').take(24),
        "p" to room.port.toString(),
        "s" to room.netName,
        "k" to room.passphrase,
        // Only the first few letters of the host wallet, not the whole address.
        "h" to room.hostWallet.take(5),
      ),
    )
    // Old local services are cleared before the new record is added, and the add runs whatever the
    // clear reports.
    m.clearLocalServices(c, then {
      try {
        m.addLocalService(c, record, quiet())
      } catch (e: SecurityException) {
        // The group still runs; only the listing is missing.
      }
    })
    // Removing before posting keeps a single discovery loop, even when advertise runs more than
    // once.
    main.removeCallbacks(keepDiscoverable)
    main.post(keepDiscoverable)
  }

  /**
   * Reposts itself every 20 seconds for as long as it runs, even while manager or channel is null;
   * only removeCallbacks in teardown ends it.
   */
  private val keepDiscoverable = object : Runnable {
    override fun run() {
      val m = manager
      val c = channel
      if (m != null && c != null) {
        try {
          m.discoverPeers(c, quiet())
        } catch (e: SecurityException) {
          // Permission went away; try again next round.
        }
      }
      main.postDelayed(this, DISCOVERABLE_EVERY_MS)
    }
  }

  /**
   * Steps run in this order: stop the discovery loop, close the server, withdraw the
   * advertisement, then remove the group. The channel closes once removal answers, or at once if
   * removeGroup throws. Every step checks for null, so it also runs when nothing is hosted.
   */
  private fun teardown() {
    main.removeCallbacks(keepDiscoverable)
    server?.close()
    server = null
    val m = manager
    val c = channel
    if (m != null && c != null) {
      try {
        m.clearLocalServices(c, quiet())
      } catch (e: Exception) {
        // best effort
      }
      try {
        m.removeGroup(c, then { try { c.close() } catch (e: Exception) { } })
      } catch (e: Exception) {
        try { c.close() } catch (e2: Exception) { }
      }
    }
    manager = null
    channel = null
    // Pending knocks die with the door they were knocking on.
    val notifications = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
    // Only requests still pending have notifications to cancel, so this runs before the list is
    // cleared.
    pending.forEach { notifications?.cancel(joinNotificationId(it.wallet)) }
    pending.clear()
    hostingRoomId = ""
  }

  private fun stopHosting() {
    // The id is read first because teardown blanks hostingRoomId.
    val id = hostingRoomId
    teardown()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    if (id.isNotBlank()) main.post { listener?.onHostingChanged(id, null) }
  }

  /**
   * lastFailure stays until the next start() clears it, so the UI can show why the last attempt
   * ended even when no listener was set.
   */
  private fun fail(roomId: String, message: String) {
    Log.w(TAG, "host $roomId: $message")
    lastFailure = roomId to message
    teardown()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    main.post { listener?.onHostingChanged(roomId, message) }
  }

  private fun onJoinRequest(room: NearbyStore.Room, wallet: String, label: String) {
    val r = JoinRequest(room.id, room.name, wallet, label)
    // A repeat knock from the same wallet replaces its earlier entry, so each wallet has at most
    // one pending request.
    pending.removeIf { it.wallet == wallet }
    pending.add(r)
    // Hand it to the open list if there is one, otherwise post a notification.
    main.post {
      val l = listener
      if (l != null) l.onJoinRequest(r) else notifyJoin(r)
    }
  }

  /**
   * Called when the server reports that a knocker left, so the card for a request nobody can
   * answer goes away.
   */
  private fun withdraw(wallet: String) {
    pending.removeIf { it.wallet == wallet }
    (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(joinNotificationId(wallet))
  }

  private fun notifyJoin(r: JoinRequest) {
    val nm = getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(
      NotificationChannel(JOIN_CHANNEL, tr(R.string.nearby_join_requests_channel_name), NotificationManager.IMPORTANCE_HIGH)
    )
    // The buttons use request codes id*2 and id*2+1, so each knocker's two intents differ from
    // each other and from other knockers'. With FLAG_UPDATE_CURRENT, a shared code would overwrite
    // the wallet extra; id 2005, for example, gives 4010 and 4011.
    val id = joinNotificationId(r.wallet)
    val notification = Notification.Builder(this, JOIN_CHANNEL)
      .setSmallIcon(R.drawable.ic_link_24)
      .setContentTitle(tr(R.string.nearby_wants_to_join_title_format, NearbyDirect.who(r.label, r.wallet)))
      .setContentText(tr(R.string.nearby_nearby_room_body_format, r.roomName))
      .setContentIntent(openRoomList())
      .setAutoCancel(true)
      .addAction(Notification.Action.Builder(null, tr(R.string.nearby_let_in_label), answerIntent(this, r, ACTION_ALLOW, id * 2)).build())
      .addAction(Notification.Action.Builder(null, tr(R.string.nearby_refuse_label), answerIntent(this, r, ACTION_DENY, id * 2 + 1)).build())
      .build()
    nm.notify(id, notification)
  }

  private fun hostingText(): String {
    // Falls back to the generic label when nothing is hosted or the room is gone from the store.
    val room = if (hostingRoomId.isBlank()) null else NearbyStore.get(this).getRoom(hostingRoomId)
    return room?.let { tr(R.string.nearby_hosting_nearby_format, it.name) }
      ?: tr(R.string.common_nearby_room_label)
  }

  private fun goForeground(text: String) {
    val nm = getSystemService(NotificationManager::class.java)
    nm?.createNotificationChannel(
      NotificationChannel(CHANNEL, tr(R.string.common_nearby_room_label), NotificationManager.IMPORTANCE_LOW)
    )
    // Tapping Stop delivers ACTION_STOP back to this service, which runs stopHosting.
    val stop = PendingIntent.getService(
      this, 1,
      Intent(this, NearbyHostService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_link_24)
      .setContentTitle("Wik")
      .setContentText(text)
      .setOngoing(true)
      .setContentIntent(openRoomList())
      .addAction(Notification.Action.Builder(null, tr(R.string.nearby_stop_label), stop).build())
      .build()
    // Called again on each status change; the same notification id means the text is replaced, not
    // stacked.
    startForeground(NOTIF_HOSTING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
  }

  private fun openRoomList(): PendingIntent = PendingIntent.getActivity(
    this,
    0,
    Intent(this, CrossroadsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  /**
   * Turns a WifiP2pManager failure code into text for the failure message; codes not named here
   * are shown by number.
   */
  private fun reasonText(reason: Int): String = when (reason) {
    WifiP2pManager.P2P_UNSUPPORTED -> tr(R.string.nearby_not_supported_on_this_phone_label)
    WifiP2pManager.BUSY -> "busy"
    else -> "error $reason"
  }

  // Runs the block whether the system call succeeded or failed.
  private fun then(block: () -> Unit) = object : WifiP2pManager.ActionListener {
    override fun onSuccess() = block()
    override fun onFailure(reason: Int) = block()
  }

  /**
   * Used where the outcome of a system call does not change what happens next.
   */
  private fun quiet() = then { }

  /**
   * The wallet is the key for one pending knock: replacing, withdrawing, deciding and the
   * notification id all go by it.
   */
  data class JoinRequest(val roomId: String, val roomName: String, val wallet: String, val label: String)

  /**
   * Knocks that arrive while somebody is looking at the list belong in the
   * list, not three drawers down.
   */
  interface Listener {
    fun onHostingChanged(roomId: String, error: String?)
    fun onJoinRequest(request: JoinRequest)
  }

  companion object {

    private const val TAG = "WikNearby"

    // How often peer discovery is restarted while hosting.
    private const val DISCOVERABLE_EVERY_MS = 20_000L

    private const val NOTIF_HOSTING = 1901
    private const val CHANNEL = "wik_nearby"
    private const val JOIN_CHANNEL = "wik_nearby_join"

    private const val ACTION_START = "xyz.elmetor.wik.NEARBY_START"
    private const val ACTION_STOP = "xyz.elmetor.wik.NEARBY_STOP"
    private const val ACTION_ALLOW = "xyz.elmetor.wik.NEARBY_ALLOW"
    private const val ACTION_DENY = "xyz.elmetor.wik.NEARBY_DENY"

    private const val EXTRA_ROOM_ID = "xyz.elmetor.wik.EXTRA_NEARBY_ROOM_ID"
    private const val EXTRA_WALLET = "xyz.elmetor.wik.EXTRA_NEARBY_WALLET"

    /** The one room this phone is the mayor of, or "" when nothing is hosted. */
    @Volatile var hostingRoomId: String = ""
      private set

    /** Why the last hosting attempt did not come up, and which room it was. */
    @Volatile var lastFailure: Pair<String, String>? = null
      private set

    /**
     * Iteration in setListener and teardown works on a snapshot, so removals made meanwhile do not
     * disturb it.
     */
    private val pending = CopyOnWriteArrayList<JoinRequest>()

    /**
     * Read by decide and announceMove, which the UI calls from outside the service.
     */
    @Volatile private var server: NearbyServer? = null
    @Volatile private var listener: Listener? = null

    /**
     * Listener calls are posted here so they always run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Address of the room server on this phone. */
    fun localUrl(port: Int): String = "http://127.0.0.1:$port"

    fun start(context: Context, roomId: String) {
      // Cleared so that an old error is not shown against the new attempt.
      lastFailure = null
      context.startForegroundService(
        Intent(context, NearbyHostService::class.java)
          .setAction(ACTION_START)
          .putExtra(EXTRA_ROOM_ID, roomId)
      )
    }

    fun stop(context: Context) {
      // Does nothing when no room is hosted, so it never launches the service only to stop it.
      if (hostingRoomId.isBlank()) return
      context.startService(Intent(context, NearbyHostService::class.java).setAction(ACTION_STOP))
    }

    fun setListener(l: Listener?) {
      listener = l
      // Requests that arrived while no listener was set are replayed to the new one. They stay in
      // pending until they are decided, withdrawn or torn down.
      if (l != null) pending.forEach { r -> main.post { l.onJoinRequest(r) } }
    }

    /** Let the knocker in, or turn them away. */
    fun decide(context: Context, wallet: String, allow: Boolean) {
      // Used both by the UI and by the notification buttons through onStartCommand. It tells the
      // server only if one is open, and the card is cancelled either way.
      pending.removeIf { it.wallet == wallet }
      server?.decide(wallet, allow)
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      nm?.cancel(joinNotificationId(wallet))
    }

    /**
     * Passes the move on to the server of the hosted room.
     * Returns false when this room is not the one this phone is hosting.
     */
    fun announceMove(roomId: String, where: JSONObject): Boolean {
      val s = server ?: return false
      // A blank id never matches, even when nothing is hosted and hostingRoomId is also blank.
      if (roomId.isBlank() || hostingRoomId != roomId) return false
      s.announceMove(where)
      return true
    }

    /**
     * One notification id per knocker: two people waiting at the same time
     * means two cards to answer, not whichever knocked last.
     */
    private fun joinNotificationId(wallet: String): Int = 2000 + (wallet.hashCode() and 0xFFFF)

    /**
     * Builds a non-persistent group with the room's own network name and passphrase. build() can
     * throw, which is why both callers catch it.
     */
    private fun bandConfig(room: NearbyStore.Room, band: Int): WifiP2pConfig =
      WifiP2pConfig.Builder()
        .setNetworkName(room.netName)
        .setPassphrase(room.passphrase)
        .setGroupOperatingBand(band)
        .enablePersistentMode(false)
        .build()

    /** The let-in and refuse buttons on a join notification. */
    private fun answerIntent(
      service: NearbyHostService,
      r: JoinRequest,
      action: String,
      requestCode: Int,
    ): PendingIntent = PendingIntent.getService(
      service,
      requestCode,
      Intent(service, NearbyHostService::class.java)
        .setAction(action)
        .putExtra(EXTRA_WALLET, r.wallet),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }
}
