package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import org.json.JSONObject

/**
 * SharedPreferences wrapper — persists server addresses, routing mode, and app state.
 */
object WikPrefs {
    private const val PREFS_NAME = "wik_prefs"
    // States returned by sessionStateOf.
    const val SESSION_NONE = "none"
    const val SESSION_LIVE = "live"
    const val SESSION_EXPIRED = "expired"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // --- LAN Server ---

    fun getLanAddress(context: Context): String =
        prefs(context).getString("pref_server_lan_address", "") ?: ""

    fun setLanAddress(context: Context, value: String) =
        prefs(context).edit().putString("pref_server_lan_address", value).apply()

    /** Clear every configured address (LAN, external, VPS) that points at the server
     *  being reset; returns how many were cleared. */
    fun resetConfiguredServer(context: Context, origin: String): Int {
        val target = RoomRegistry.serverKey(origin)
        val editor = prefs(context).edit()
        var removed = 0
        if (matchesServer(target, getLanAddress(context))) {
            editor.putString("pref_server_lan_address", "")
            removed++
        }
        if (matchesServer(target, getExternalAddress(context))) {
            editor.putString("pref_server_external_address", "")
            removed++
        }
        if (matchesServer(target, getVpsAddress(context))) {
            editor.putString("pref_server_vps_address", "")
            removed++
        }
        if (removed > 0) {
            editor.apply()
            Log.i(
                "WikOrigin",
                "origin removed host=${RoomRegistry.hostOf(origin)} " +
                    "by=WikPrefs.resetConfiguredServer addresses=$removed")
        }
        return removed
    }

    private fun matchesServer(target: String, raw: String): Boolean =
        raw.isNotBlank() &&
            RoomRegistry.serverKey(
                RoomRegistry.normaliseUrl(raw.trim())
            ) == target

    // --- Migration flag ---

    fun isHubMigrated(context: Context): Boolean =
        prefs(context).getBoolean("pref_migrated_wiklol", false)

    fun setHubMigrated(context: Context) =
        prefs(context).edit().putBoolean("pref_migrated_wiklol", true).apply()

    // --- Version the user has been shown the changes for ---

    fun getUpdateNoticedCode(context: Context): Int =
        prefs(context).getInt("pref_update_noticed_code", 0)

    fun setUpdateNoticedCode(context: Context, code: Int) =
        prefs(context).edit().putInt("pref_update_noticed_code", code).apply()

    // --- Apps set aside for an update ---

    fun getPendingAppUpdate(context: Context): String =
        prefs(context).getString("pref_apps_pending_update", "") ?: ""

    fun setPendingAppUpdate(context: Context, value: String) =
        prefs(context).edit().putString("pref_apps_pending_update", value).apply()

    fun getExternalAddress(context: Context): String =
        prefs(context).getString("pref_server_external_address", "") ?: ""

    fun setExternalAddress(context: Context, value: String) =
        prefs(context).edit().putString("pref_server_external_address", value).apply()

    fun getVpsAddress(context: Context): String =
        prefs(context).getString("pref_server_vps_address", "") ?: ""

    fun setVpsAddress(context: Context, value: String) =
        prefs(context).edit().putString("pref_server_vps_address", value).apply()

    // --- Active server ---

    fun getActiveServerUrl(context: Context): String =
        prefs(context).getString("pref_active_server_url", "") ?: ""

    fun setActiveServerUrl(context: Context, value: String) =
        prefs(context).edit().putString("pref_active_server_url", value).apply()

    // --- Pinned preferred server ---

    fun getPinnedServerUrl(context: Context): String =
        prefs(context).getString("pref_pinned_server_url", "") ?: ""

    fun setPinnedServerUrl(context: Context, value: String) =
        prefs(context).edit().putString("pref_pinned_server_url", value).apply()

    // --- Server target (default "server_home") ---

    fun getServerTarget(context: Context): String =
        prefs(context).getString("pref_server_target", "server_home") ?: "server_home"

    fun setServerTarget(context: Context, value: String) =
        prefs(context).edit().putString("pref_server_target", value).apply()

    // --- Routing mode (default "routing_lan") ---

    fun getRoutingMode(context: Context): String =
        prefs(context).getString("pref_routing_mode", "routing_lan") ?: "routing_lan"

    fun setRoutingMode(context: Context, value: String) =
        prefs(context).edit().putString("pref_routing_mode", value).apply()

    // --- Wallet connect ---

    fun getWalletAddress(context: Context): String =
        prefs(context).getString("pref_wallet_address", "") ?: ""

    fun setWalletAddress(context: Context, value: String) =
        prefs(context).edit().putString("pref_wallet_address", value).apply()

    fun getWalletLabel(context: Context): String =
        prefs(context).getString("pref_wallet_label", "") ?: ""

    fun setWalletLabel(context: Context, value: String) =
        prefs(context).edit().putString("pref_wallet_label", value).apply()

    // --- Auth token (app session) ---

    fun getJwtToken(context: Context): String =
        prefs(context).getString("pref_jwt_token", "") ?: ""

    fun setJwtToken(context: Context, value: String) =
        prefs(context).edit().putString("pref_jwt_token", value).apply()

    fun getJwtExpiry(context: Context): Long =
        prefs(context).getLong("pref_jwt_expiry", 0L)

    fun setJwtExpiry(context: Context, value: Long) =
        prefs(context).edit().putLong("pref_jwt_expiry", value).apply()

    /** Sign-out: drop the app token, every per-server session and the wallet. */
    fun clearAuth(context: Context, why: String = "") {
        val cleared = serverTokens(context).keys().asSequence().toList()
        ServerSessionVerdict.log(
            context,
            "sessions cleared why=clearAuth by=${why.ifBlank { ServerSessionVerdict.callerOutside(WikPrefs::class.java.name) }} " +
                "dropped=${cleared.size} hosts [${cleared.joinToString(" ") {
                    RoomRegistry.hostOf(it)
                }}]")
        for (origin in cleared) {
            // Trace each removal: this bulk clear empties the pref directly
            // instead of going through removeServerToken.
            Log.i(
                "WikOrigin",
                "origin removed host=${RoomRegistry.hostOf(origin)} by=clearAuth")
        }
        prefs(context).edit()
            .remove("pref_jwt_token")
            .remove("pref_jwt_expiry")
            .remove("pref_server_tokens")
            .remove("pref_wallet_address")
            .remove("pref_wallet_label")
            .apply()
        WikApi.forgetSocialOrigin("sessions cleared")
    }

    fun isJwtValid(context: Context): Boolean {
        val token = getJwtToken(context)
        val expiry = getJwtExpiry(context)
        return token.isNotEmpty() && System.currentTimeMillis() < expiry
    }

    // --- Per-server session tokens: each server origin has its own token ---
    //
    // Stored as one JSON object keyed by normalised server origin:
    //   { "https://vps-b.example": { "token": "xxx", "expiry": 1234567890, "src": "..." }, ... }

    /** Reduce a server URL to its canonical origin ("scheme://host[:port]"), so that
     *  differently written URLs of the same server resolve to the same token. Falls back
     *  to the lowercased input when no scheme or host can be read. */
    fun serverOrigin(url: String): String {
        val u = url.trim()
        return try {
            val uri = Uri.parse(u)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            val port = uri.port
            if (scheme.isNullOrBlank() || host.isNullOrBlank()) u.lowercase()
            else if (port > 0) "$scheme://$host:$port" else "$scheme://$host"
        } catch (_: Exception) { u.lowercase() }
    }

    private fun serverTokens(context: Context): JSONObject = try {
        JSONObject(prefs(context).getString("pref_server_tokens", "") ?: "")
    } catch (_: Exception) { JSONObject() }

    /** Stored token for [url] if present and unexpired, else "". */
    fun getServerToken(context: Context, url: String): String {
        ServerSessionVerdict.boot(context)
        if (url.isBlank()) return ""
        val obj = serverTokens(context).optJSONObject(serverOrigin(url)) ?: return ""
        val token = obj.optString("token", "")
        val expiry = obj.optLong("expiry", 0L)
        return if (token.isNotBlank() && System.currentTimeMillis() < expiry) token else {
            // An entry exists but has expired: report the lapse.
            if (token.isNotBlank()) ServerSessionVerdict.lapsed(
                context, serverOrigin(url), obj)
            ""
        }
    }

    /** State of the stored session for [url]: [SESSION_NONE], [SESSION_LIVE] or
     *  [SESSION_EXPIRED]. Reads only. */
    fun sessionStateOf(context: Context, url: String): String {
        if (url.isBlank()) return SESSION_NONE
        val obj = serverTokens(context).optJSONObject(serverOrigin(url))
            ?: return SESSION_NONE
        if (obj.optString("token", "").isBlank()) return SESSION_NONE
        return if (System.currentTimeMillis() < obj.optLong("expiry", 0L))
            SESSION_LIVE else SESSION_EXPIRED
    }

    /** Server origins that have a stored session entry. */
    fun sessionOrigins(context: Context): List<String> =
        serverTokens(context).keys().asSequence().toList()

    /** Store a token for a specific server address (origin-keyed, NOT JWT-decoded). */
    fun setServerToken(context: Context, url: String, token: String, expiryMs: Long,
        by: String = "", source: String = "") {
        if (url.isBlank() || token.isBlank()) return
        val hadSigned = WikApi.isSignedLive(context, url)
        val obj = serverTokens(context)
        val entry = JSONObject()
        entry.put("token", token)
        entry.put("expiry", expiryMs)
        // Record who wrote the session and where its expiry came from.
        val witness = by.ifBlank { ServerSessionVerdict.callerOutside(WikPrefs::class.java.name) }
        val src = source.ifBlank { "unnamed" }
        entry.put("src", src)
        entry.put("by", witness)
        entry.put("at", System.currentTimeMillis())
        obj.put(serverOrigin(url), entry)
        prefs(context).edit().putString("pref_server_tokens", obj.toString()).apply()
        ServerSessionVerdict.log(context,
            "session written server=${RoomRegistry.hostOf(url)}" +
            "$witness expiry_source=$src " +
            "expiry=${ServerSessionVerdict.iso(expiryMs)} " +
            "app_session=${if (token == getJwtToken(context)) "same" else "other"}")
        ServerSessionVerdict.cleared(context, url, "session stored by $witness")
        // Forget the social origin only when the set of signed-in servers changed.
        val nowSigned = System.currentTimeMillis() < expiryMs
        if (SocialPick.signedSetChanged(hadSigned, nowSigned))
            WikApi.forgetSocialOrigin("token written")
    }

    // --- Server feature flags (JSON) ---
    fun getFeatures(context: Context): String =
        prefs(context).getString("pref_features", "") ?: ""

    fun setFeatures(context: Context, json: String) =
        prefs(context).edit().putString("pref_features", json).apply()

    // --- Per-server agreed Terms version. Map origin -> version, as a single
    // JSON object we rewrite whole. "" means no version recorded for that server.

    fun getTermsSeen(context: Context, url: String): String {
        return try {
            JSONObject(prefs(context).getString("pref_terms_seen", "") ?: "")
                .optString(serverOrigin(url), "")
        } catch (_: Exception) { "" }
    }

    fun setTermsSeen(context: Context, url: String, version: String) {
        if (url.isBlank() || version.isBlank()) return
        val obj = try {
            JSONObject(prefs(context).getString("pref_terms_seen", "") ?: "")
        } catch (_: Exception) { JSONObject() }
        obj.put(serverOrigin(url), version)
        prefs(context).edit().putString("pref_terms_seen", obj.toString()).apply()
    }

    /** Forget the agreed-Terms versions — all of them when [server] is blank, otherwise
     *  only [server]'s — and, when [appWide], the last-opened room and the parked
     *  message link. */
    fun forgetAccountData(context: Context, server: String, appWide: Boolean) {
        val ed = prefs(context).edit()
        if (server.isBlank()) {
            ed.remove("pref_terms_seen")
        } else {
            val obj = try {
                JSONObject(prefs(context).getString("pref_terms_seen", "") ?: "")
            } catch (_: Exception) { JSONObject() }
            obj.remove(serverOrigin(server))
            ed.putString("pref_terms_seen", obj.toString())
        }
        if (appWide) ed.remove("pref_last_room_id").remove("pref_pending_msg_link")
        ed.apply()
    }

    // --- Override of a server's non-platform content wording (strings). ""/"{}" = use shipped defaults. ---

    fun getStringOverrides(context: Context): String =
        prefs(context).getString("pref_string_overrides", "") ?: ""

    fun setStringOverrides(context: Context, json: String) =
        prefs(context).edit().putString("pref_string_overrides", json).apply()

    /** Remove the stored token for [url]. */
    fun removeServerToken(context: Context, url: String, why: String = "") {
        if (url.isBlank()) return
        val hadSigned = WikApi.isSignedLive(context, url)
        val obj = serverTokens(context)
        val had = obj.optJSONObject(serverOrigin(url))
        obj.remove(serverOrigin(url))
        prefs(context).edit().putString("pref_server_tokens", obj.toString()).apply()
        if (had != null)
            Log.i(
                "WikOrigin",
                "origin removed host=${RoomRegistry.hostOf(url)} by=removeServerToken")
        ServerSessionVerdict.log(context,
            "session removed server=${RoomRegistry.hostOf(url)} why=${why.ifBlank { "unnamed" }}" +
            "${ServerSessionVerdict.callerOutside(WikPrefs::class.java.name)} had=${had
                ?.let { "expiry ${ServerSessionVerdict.iso(it.optLong("expiry", 0L))} " +
                    "src ${it.optString("src", "").ifBlank { "unknown" }}" } ?: "none"}")
        // A removed token can only leave the signed set.
        if (SocialPick.signedSetChanged(hadSigned, false))
            WikApi.forgetSocialOrigin("token removed")
    }

    /** Drop a session the server refused: the stored token for [url] and/or the app
     *  token, whichever still equals [token]. */
    fun dropRefusedSession(context: Context, url: String, token: String, why: String) {
        if (url.isBlank() || token.isBlank()) return
        val stored = serverTokens(context).optJSONObject(serverOrigin(url))
            ?.optString("token", "") ?: ""
        if (stored == token) removeServerToken(context, url, why)
        if (getJwtToken(context) == token) {
            prefs(context).edit().remove("pref_jwt_token").remove("pref_jwt_expiry").apply()
            ServerSessionVerdict.log(context,
                "app session dropped server=${RoomRegistry.hostOf(url)} why=$why")
        }
    }

    fun tokenFor(context: Context, url: String): String =
        WikPrefs.getServerToken(context, url)
    // --- Sign-in server: where the auth WebView should point ---

    // Boolean-in-string flag: whether signing in here should return to Explore.
    // Packed as a suffix of the stored server value.
    private const val SIGN_IN_RETURN_EXPLORE = " explore"

    fun getSignInServer(context: Context): String {
        val raw = prefs(context).getString("pref_sign_in_server", "") ?: ""
        return raw.removeSuffix(SIGN_IN_RETURN_EXPLORE)
    }

    fun isSignInReturnExplore(context: Context): Boolean =
        (prefs(context).getString("pref_sign_in_server", "") ?: "")
            .endsWith(SIGN_IN_RETURN_EXPLORE)

    fun setSignInServer(context: Context, value: String, returnExplore: Boolean = false) =
        prefs(context).edit()
            .putString(
                "pref_sign_in_server",
                if (value.isNotBlank() && returnExplore) "$value$SIGN_IN_RETURN_EXPLORE" else value,
            )
            .apply()

    // --- Last message id already shown to the user (notification dedup) ---
    fun getLastSeenMessageId(context: Context): String {
        // A stored value of another type makes getString throw; drop it so the
        // cursor is seeded again.
        return try {
            prefs(context).getString("pref_last_seen_message_id", "") ?: ""
        } catch (_: ClassCastException) {
            prefs(context).edit().remove("pref_last_seen_message_id").apply()
            ""
        }
    }

    fun setLastSeenMessageId(context: Context, value: String) =
        prefs(context).edit().putString("pref_last_seen_message_id", value).apply()

    // --- Room creation mode (default "PERSONAL") ---

    fun getRoomMode(context: Context): String =
        prefs(context).getString("pref_room_mode", "PERSONAL") ?: "PERSONAL"

    fun setRoomMode(context: Context, value: String) =
        prefs(context).edit().putString("pref_room_mode", value).apply()

    // --- History view on/off ---

    fun isHistoryEnabled(context: Context): Boolean =
        prefs(context).getBoolean("pref_history_enabled", false)

    fun setHistoryEnabled(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("pref_history_enabled", value).apply()

    // --- Room registry (JSON) ---

    fun getRoomRegistryJson(context: Context): String =
        prefs(context).getString("pref_room_registry", "") ?: ""

    fun setRoomRegistryJson(context: Context, value: String) =
        prefs(context).edit().putString("pref_room_registry", value).apply()

    // --- Forgotten-rooms deny-list (JSON) ---

    fun getForgottenRoomsJson(context: Context): String =
        prefs(context).getString("pref_forgotten_rooms", "") ?: ""

    fun setForgottenRoomsJson(context: Context, value: String) =
        prefs(context).edit().putString("pref_forgotten_rooms", value).apply()

    // --- Last-opened room id ---

    fun getLastRoomId(context: Context): String =
        prefs(context).getString("pref_last_room_id", "") ?: ""

    fun setLastRoomId(context: Context, value: String) =
        prefs(context).edit().putString("pref_last_room_id", value).apply()

    // --- Bookmarks: ids only ---

    fun getBookmarkIdsJson(context: Context): String =
        prefs(context).getString("pref_bookmark_ids", "") ?: ""

    fun setBookmarkIdsJson(context: Context, value: String) =
        prefs(context).edit().putString("pref_bookmark_ids", value).apply()

    // --- A message deep link parked until it can be opened ---
    fun getPendingMsgLink(context: Context): String =
        prefs(context).getString("pref_pending_msg_link", "") ?: ""

    fun setPendingMsgLink(context: Context, value: String) =
        prefs(context).edit().putString("pref_pending_msg_link", value).apply()

    // --- Deposit into Seecat ---
    // Defaults to true; the default is written on first read so it is persisted.
    fun isHypeDepositSeecat(context: Context): Boolean =
        hypeDepositSeecatOf(prefs(context))

    internal fun hypeDepositSeecatOf(p: SharedPreferences): Boolean {
        if (!p.contains("pref_hype_deposit_seecat")) {
            p.edit().putBoolean("pref_hype_deposit_seecat", true).apply()
        }
        return p.getBoolean("pref_hype_deposit_seecat", true)
    }

    fun setHypeDepositSeecat(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("pref_hype_deposit_seecat", value).apply()

    // Whether the deposit flag has been stored yet (by the default or by a choice).
    fun hasHypeDepositSeecat(context: Context): Boolean =
        prefs(context).contains("pref_hype_deposit_seecat")

    // --- Setup wizard resume state ---

    fun isWizardComplete(context: Context): Boolean =
        prefs(context).getBoolean("pref_wizard_complete", false)

    fun setWizardComplete(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("pref_wizard_complete", value).apply()

    fun getWizardStep(context: Context): Int =
        prefs(context).getInt("pref_wizard_step", 0)

    fun setWizardStep(context: Context, value: Int) =
        prefs(context).edit().putInt("pref_wizard_step", value).apply()
}
