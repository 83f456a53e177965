package xyz.elmetor.wik

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Owns Settings-related state & prefs.
 *
 * Holds the LAN / External / VPS server addresses plus the server target, routing
 * mode and room mode. Computes [RoomInfo] on demand and pushes changes via
 * [Callback.onServerConfigChanged].
 */
class SettingsModule(
    private val appCtx: Context,
    private val cb: Callback,
) {
    interface Callback {
        fun onServerConfigChanged(roomInfo: RoomInfo)
        fun onWizardComplete()
        fun onWizardStepChanged(step: Int)
    }

    private var mLanAddress: String = ""
    private var mExternalAddress: String = ""
    private var mVpsAddress: String = ""
    private var mServerTarget: String = "server_home"
    private var mRoutingMode: String = "routing_lan"
    private var mRoomMode: String = "PERSONAL"

    private companion object {
        /** Total wizard steps; reaching this index completes the wizard. */
        const val WIZARD_TOTAL_STEPS = 4
    }

    /** Call once during onCreate (or whenever SettingsModule has Context). */
    fun register() {}

    /** Call once during onDestroy. */
    fun unregister() {}

    fun loadPrefs() {
        mLanAddress = WikPrefs.getLanAddress(appCtx)
        mExternalAddress = WikPrefs.getExternalAddress(appCtx)
        mVpsAddress = WikPrefs.getVpsAddress(appCtx)
        mServerTarget = WikPrefs.getServerTarget(appCtx)
        mRoutingMode = WikPrefs.getRoutingMode(appCtx)
        mRoomMode = WikPrefs.getRoomMode(appCtx)
    }

    fun savePrefs() {
        WikPrefs.setLanAddress(appCtx, mLanAddress)
        WikPrefs.setExternalAddress(appCtx, mExternalAddress)
        WikPrefs.setVpsAddress(appCtx, mVpsAddress)
        WikPrefs.setServerTarget(appCtx, mServerTarget)
        WikPrefs.setRoutingMode(appCtx, mRoutingMode)
        WikPrefs.setRoomMode(appCtx, mRoomMode)
    }

    fun refresh() {
        val info = resolveRoomInfo() ?: return
        cb.onServerConfigChanged(info)
    }

    // ── Server tier helpers ──────────────────────────────────────────────────

    /** Returns the resolved RoomInfo from the current server-tier state, or null if no address is set. */
    fun resolveRoomInfo(): RoomInfo? {
        val serverUrls = resolveServerUrls()
        if (serverUrls.isEmpty()) return null
        return RoomInfo(
            serverUrls.first(), mRoomMode, mRoutingMode, serverUrls,
        )
    }

    /**
     * Update a single server-tier address. [tier] is one of routing_lan /
     * routing_lan_with_external / routing_external / server_vps; unknown tiers change
     * nothing. Persists immediately and pushes the new room.
     */
    fun setServerAddress(tier: String, address: String) {
        when (tier) {
            "routing_lan" -> mLanAddress = address
            "server_vps" -> mVpsAddress = address
            "routing_lan_with_external" -> mLanAddress = address
            "routing_external" -> mExternalAddress = address
        }
        savePrefs()
        val info = resolveRoomInfo() ?: return
        cb.onServerConfigChanged(info)
    }

    /** Server-tier toggle (e.g. server_home vs server_vps). */
    fun setServerTarget(target: String) {
        mServerTarget = target
        savePrefs()
        val info = resolveRoomInfo() ?: return
        cb.onServerConfigChanged(info)
    }

    /** Routing radio. */
    fun setRoutingMode(mode: String) {
        mRoutingMode = mode
        savePrefs()
        val info = resolveRoomInfo() ?: return
        cb.onServerConfigChanged(info)
    }

    // ── Setup wizard ──────────────────────────────────────────────────────────

    /** Advances the wizard to the next step, or fires [Callback.onWizardComplete] when done. */
    fun advanceWizard() {
        val next = WikPrefs.getWizardStep(appCtx) + 1
        if (next >= WIZARD_TOTAL_STEPS) {
            WikPrefs.setWizardComplete(appCtx, true)
            cb.onWizardComplete()
        } else {
            WikPrefs.setWizardStep(appCtx, next)
            cb.onWizardStepChanged(next)
        }
    }

    /** Jumps directly to a specific step. */
    fun setWizardStep(step: Int) {
        WikPrefs.setWizardStep(appCtx, step)
        cb.onWizardStepChanged(step)
    }

    fun isWizardComplete(): Boolean = WikPrefs.isWizardComplete(appCtx)

    /**
     * Whether a LAN (Wi-Fi / Ethernet) transport is currently available. Cellular is NOT a
     * LAN transport. A null active network or missing capabilities returns false. If the
     * [ConnectivityManager] is unavailable we fail open (return true).
     */
    fun isLanTransportAvailable(): Boolean {
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true // fail open
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * The configured server URLs for the current tier selection, BEFORE transport
     * filtering: trimmed, blanks dropped, duplicates removed.
     */
    fun configuredServerUrls(): List<String> =
        when {
            mServerTarget == "server_vps" -> listOf(mVpsAddress)
            mRoutingMode == "routing_external" ->
                listOf(mExternalAddress, mVpsAddress)
            mRoutingMode == "routing_lan_with_external" ->
                listOf(mLanAddress, mExternalAddress, mVpsAddress)
            else -> listOf(mLanAddress)
        }
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()

    /** The ordered, trimmed, transport-filtered server URLs for the current tier selection. */
    fun resolveServerUrls(): List<String> = filterByTransport(configuredServerUrls())

    /**
     * Strip LAN addresses from [cleaned] when no LAN transport is available, but never
     * return an empty list because of it: if every address is LAN we keep them.
     * Shared by [resolveRoomInfo] and [resolveRoomInfoFor].
     */
    fun filterByTransport(cleaned: List<String>): List<String> {
        if (!isLanTransportAvailable()) {
            val nonLan = cleaned.filterNot { RoomRegistry.isLanUrl(it) }
            if (nonLan.isNotEmpty()) return nonLan
        }
        return cleaned
    }

    /**
     * The [RoomInfo] for a single [room]'s own addresses.
     *
     * Transport-filters the room's list like [resolveRoomInfo]. Returns null only when
     * every address was blank.
     */
    fun resolveRoomInfoFor(room: RoomEntry): RoomInfo? {
        val urls = room.serverUrls
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
        val filtered = filterByTransport(urls)
        if (filtered.isEmpty()) return null
        return RoomInfo(
            serverBaseUrl = filtered.first(),
            mode = mRoomMode,
            routingTier = mRoutingMode,
            serverBaseUrls = filtered,
            roomId = room.id,
            serverRoomId = room.serverRoomId,
            serverRoomSlug = room.serverRoomSlug,
        )
    }
}
