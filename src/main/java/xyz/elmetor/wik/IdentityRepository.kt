/*
 * Keeps process-wide presence, user names, the follow graph and own accounts, and turns them into
 * frame colors, accessibility words, tap actions and ownership checks. updatePresence replaces the
 * device and user lists, which personOf, the color and word methods and nextAgeingDelayMs then
 * read. setGraph, setMyAccounts and setMyAccountOn feed isFollowing, followsMe and isMine.
 * presenceLevel maps presence to a level, and levels map to theme colors or localized words.
 * forgetAccount clears presence and graph but leaves mMyAccounts untouched.
 */
package xyz.elmetor.wik

import android.util.Log

object IdentityRepository {

    /**
     * Result of tapOf: PAGE for a non-blank, non-bot account, DM for a non-agent bot allowed the
     * "dm" action, otherwise NOTHING.
     */
    enum class Tap { PAGE, DM, NOTHING }

    /**
     * Selects which comparison isMine applies.
     */
    enum class MineRule { ROOM, MERGED_SERVERS, REACTION, CLIPBOARD }

    /**
     * presenceLevel treats an away age under this as AWAY (orange), and under PRESENCE_RED_MS as
     * GONE.
     */
    const val PRESENCE_ORANGE_MS = 15 * 60 * 1000L

    const val PRESENCE_RED_MS = 60 * 60 * 1000L

    // Extra delay so the ageing tick lands just past a band boundary
    private const val AGEING_SLACK_MS = 500L

    /**
     * presenceLevel returns -1 outside these three levels; callers map -1 to null, red or the
     * offline word.
     */
    private const val LEVEL_ONLINE = 0

    private const val LEVEL_AWAY = 1

    private const val LEVEL_GONE = 2

    /**
     * Written by updatePresence with the current time for each online device label, cleared by
     * forgetAccount.
     */
    private val mLastOnlineTs = mutableMapOf<String, Long>()

    private const val PRESENCE_TAG = "WikWS"

    private var mPresence: List<WsMessage.PresenceDevice> = emptyList()

    /**
     * Falls back to one entry per device when updatePresence gets no users.
     */
    private var mUsers: List<WsMessage.PresenceUser> = emptyList()

    private var mFollowing: Set<String> = emptySet()

    /**
     * Null means followers are unknown, and followsMe is then false for every account.
     */
    private var mFollowers: Set<String>? = null

    @Volatile
    private var mMyAccounts: Map<String, String> = emptyMap()

    // Returns the accounts whose user name changed since the previous update
    fun updatePresence(
        devices: List<WsMessage.PresenceDevice>,
        users: List<WsMessage.PresenceUser> = emptyList()
    ): Set<String> {
        // Reference comparison: passing the same list instance again skips the receive log but
        // still refreshes timestamps.
        val recv = devices !== mPresence
        val now = System.currentTimeMillis()
        devices.forEach { if (it.online) mLastOnlineTs[it.label] = now }
        mPresence = devices
        // Snapshot of account to name taken before mUsers is replaced; blank accounts are left
        // out.
        val before = mUsers.filter { it.account.isNotBlank() }.associate { it.account to it.user }
        mUsers = users.ifEmpty { devices.map { WsMessage.PresenceUser.of(it) } }
        if (recv) logPresenceRecv()
        // Only accounts in both snapshots count, so a newly seen account is not a rename. Example:
        // before A→"ann", now A→"anna" returns {A}.
        val renamed = mUsers
            .filter { it.account.isNotBlank() && before.containsKey(it.account) && before[it.account] != it.user }
            .map { it.account }
            .toSet()
        if (renamed.isNotEmpty()) Log.i(PRESENCE_TAG, "renamed n=${renamed.size}")
        return renamed
    }

    private fun logPresenceRecv() {
        // Each account is cut to 8 characters, or "-" when empty, to keep the log line short.
        val sample = mUsers.joinToString(" ") { u ->
            val short = u.account.take(8).ifEmpty { "-" }
            "$short:${if (u.online) "on" else "off/${u.awayNow()}"}"
        }
        Log.i(PRESENCE_TAG, "presence recv online=${mUsers.count { it.online }} of ${mUsers.size} $sample")
    }

    /**
     * With a blank account the label finds a device and its account is used. A resolved id is
     * looked up only in mUsers, so this may return null even when a device matched. Without an id,
     * a device-only entry is built.
     */
    private fun personOf(account: String, label: String): WsMessage.PresenceUser? {
        val device = if (account.isBlank()) mPresence.firstOrNull { it.label == label } else null
        val id = account.ifBlank { device?.account ?: "" }
        if (id.isNotBlank()) return mUsers.firstOrNull { it.account == id }
        if (device != null) return WsMessage.PresenceUser.of(device)
        return null
    }

    /**
     * Red when frameColorOf gives null; null only when no person resolves.
     */
    fun personColor(account: String, label: String): Int? =
        personOf(account, label)?.let { frameColorOf(it) ?: ThemeModule.get().red() }

    fun getPresence(): List<WsMessage.PresenceDevice> = mPresence

    fun nameOf(account: String): String? {
        if (account.isBlank()) return null
        return mUsers.firstOrNull { it.account == account }?.user?.takeIf { it.isNotBlank() }
    }

    /**
     * Example: ("dev1", "") gives "dev1", and ("dev1", "ann") gives "ann".
     */
    fun displayName(label: String, user: String): String = if (user.isNotEmpty() && user != label) user else label

    fun ownDisplayName(serverUserLabel: String, localWalletLabel: String, deviceLabel: String): String =
        serverUserLabel.ifEmpty { localWalletLabel.ifEmpty { deviceLabel } }

    fun statusColor(label: String, account: String = ""): Int =
        statusFrameColor(label, account) ?: ThemeModule.get().red()

    fun frameColorOf(device: WsMessage.PresenceDevice): Int? =
        if (isAgentChip(device.account)) agentColor(device.online) else frameColor(device.online, device.awayNow())

    /**
     * Unlike the device overload, serverOnline also counts as online.
     */
    fun frameColorOf(user: WsMessage.PresenceUser): Int? =
        if (isAgentChip(user.account)) {
            agentColor(user.online || user.serverOnline)
        } else {
            frameColor(user.online || user.serverOnline, user.awayNow())
        }

    fun frameColorOnline(): Int? = frameColor(true, 0L)

    /**
     * Needs both the fixed agent account and the "agent_chip" feature flag.
     */
    fun isAgentChip(account: String): Boolean = isAgentAccount(account) && WikFeatures.isOn("agent_chip")

    fun isSafetyBot(account: String): Boolean = isSafetyBotAccount(account) && WikFeatures.isOn("apps")

    private fun isAgentAccount(account: String?): Boolean =
        account == "wik-agent"

    private fun isSafetyBotAccount(account: String): Boolean =
        account == "EP2ZhoYbA7qzvLaY2PDGrU1BxVziXDkkriZvDeSjKATo"

    fun isBot(account: String?): Boolean = isAgentAccount(account) || systemAccount(account) != null

    /**
     * Null when the account is blank, no config is served, or the account is not in it; otherwise
     * the entry's kind and actions.
     */
    fun systemAccount(account: String?): Pair<String, Set<String>>? {
        if (account.isNullOrBlank()) return null
        val sa = ConfigSets.Accounts.served()?.byAccount?.get(account) ?: return null
        return sa.kind to sa.actions
    }

    /**
     * System-account actions come first, the agent gets none, and any other account gets the
     * default set.
     */
    fun actionsOf(account: String?): Set<String> {
        systemAccount(account)?.let { return it.second }
        if (isAgentAccount(account)) return emptySet()
        return WikConstants.ACCOUNT_ACTIONS.toSet()
    }

    fun mayDraw(account: String?, action: String): Boolean = action in actionsOf(account)

    fun opensUserPage(account: String?): Boolean = !account.isNullOrBlank() && !isBot(account)

    fun opensDm(account: String?): Boolean =
        isBot(account) && !isAgentAccount(account) && mayDraw(account, "dm")

    /**
     * Order matters: bots never pass opensUserPage, so only they can reach the DM check.
     */
    fun tapOf(account: String?): Tap = when {
        opensUserPage(account) -> Tap.PAGE
        opensDm(account) -> Tap.DM
        else -> Tap.NOTHING
    }

    fun isPostBot(account: String?): Boolean = isBot(account) && !isAgentAccount(account)

    private fun agentColor(online: Boolean): Int {
        val t = ThemeModule.get()
        return if (online) t.green() else t.red()
    }

    /**
     * Null when presenceLevel returns -1.
     */
    private fun frameColor(online: Boolean, away: Long): Int? {
        val t = ThemeModule.get()
        return when (presenceLevel(online, away)) {
            LEVEL_ONLINE -> t.green()
            LEVEL_AWAY -> t.orange()
            LEVEL_GONE -> t.red()
            else -> null
        }
    }

    /**
     * Agent chips have only two states and never show AWAY.
     */
    private fun levelOf(user: WsMessage.PresenceUser): Int =
        if (isAgentChip(user.account)) {
            if (user.online || user.serverOnline) LEVEL_ONLINE else LEVEL_GONE
        } else {
            presenceLevel(user.online || user.serverOnline, user.awayNow())
        }

    private fun wordOf(level: Int): String = when (level) {
        LEVEL_ONLINE -> tr(R.string.a11y_presence_online_state)
        LEVEL_AWAY -> tr(R.string.a11y_presence_away_state)
        else -> tr(R.string.a11y_presence_offline_state)
    }

    fun presenceWord(user: WsMessage.PresenceUser): String? {
        val level = levelOf(user)
        return if (level == -1) null else wordOf(level)
    }

    /**
     * Falls back to the offline word when no person resolves or the level is -1.
     */
    fun statusWord(label: String, account: String = ""): String {
        val person = personOf(account, label)
        val level = person?.let { levelOf(it).takeUnless { l -> l == -1 } } ?: LEVEL_GONE
        return wordOf(level)
    }

    /**
     * Like statusWord, but null when no person resolves.
     */
    fun personWord(account: String, label: String): String? =
        personOf(account, label)?.let { wordOf(levelOf(it).takeUnless { l -> l == -1 } ?: LEVEL_GONE) }

    fun ownPresenceWord(): String = wordOf(LEVEL_ONLINE)

    // Time until the next offline user crosses a presence band, or null if none will
    fun nextAgeingDelayMs(): Long? {
        var best: Long? = null
        for (user in mUsers) {
            // Online users and agent chips do not age through bands, so they set no timer.
            if (user.online || user.serverOnline || isAgentChip(user.account)) continue
            val age = user.awayNow()
            val threshold = when {
                // A negative age or one already past PRESENCE_RED_MS has no further band to cross.
                age < 0 -> null
                age < PRESENCE_ORANGE_MS -> PRESENCE_ORANGE_MS
                age < PRESENCE_RED_MS -> PRESENCE_RED_MS
                else -> null
            } ?: continue
            // Example: age 10 min gives 15 min − 10 min + 500 = 300500 ms.
            val delay = threshold - age + AGEING_SLACK_MS
            if (best == null || delay < best) best = delay
        }
        return best
    }

    fun statusFrameColor(label: String, account: String = ""): Int? =
        personOf(account, label)?.let { frameColorOf(it) }

    fun ownStatusColor(): Int = ThemeModule.get().green()

    /**
     * mMyAccounts is not reset here.
     */
    fun forgetAccount() {
        mPresence = emptyList()
        mLastOnlineTs.clear()
        mUsers = emptyList()
        mFollowing = emptySet()
        mFollowers = null
    }

    /**
     * Blank entries are dropped before comparing. Returns true only on a change, and null
     * followers differ from an empty set.
     */
    fun setGraph(following: Collection<String>, followers: Collection<String>?): Boolean {
        val newFollowing = following.filter { it.isNotBlank() }.toSet()
        val newFollowers = followers?.filter { it.isNotBlank() }?.toSet()
        if (newFollowing == mFollowing && newFollowers == mFollowers) return false
        mFollowing = newFollowing
        mFollowers = newFollowers
        return true
    }

    fun isFollowing(account: String): Boolean = account.isNotBlank() && account in mFollowing

    fun followsMe(account: String): Boolean =
        account.isNotBlank() && mFollowers?.contains(account) == true

    /**
     * Matches a device with this label whose non-empty user equals myUserLabel.
     */
    fun isOwnDeviceLabel(label: String, myUserLabel: String): Boolean {
        if (myUserLabel.isEmpty()) return false
        return mPresence.any { it.label == label && it.user.isNotEmpty() && it.user == myUserLabel }
    }

    fun setMyAccounts(byOrigin: Map<String, String>): Boolean {
        val cleaned = byOrigin.filterKeys { it.isNotBlank() }.filterValues { it.isNotBlank() }
        if (cleaned == mMyAccounts) return false
        mMyAccounts = cleaned
        return true
    }

    /**
     * Copies the map so the published one is never mutated. A blank account removes the origin,
     * and setMyAccounts decides whether anything changed.
     */
    fun setMyAccountOn(origin: String, account: String): Boolean {
        if (origin.isBlank()) return false
        val next = HashMap(mMyAccounts)
        if (account.isBlank()) next.remove(origin) else next[origin] = account
        return setMyAccounts(next)
    }

    fun myAccounts(): Map<String, String> = mMyAccounts

    /**
     * True for the own account or any non-blank match in mine; a blank account is never merged.
     */
    fun isMyAccountMerged(account: String, myAccount: String, mine: Collection<String>): Boolean {
        if (account.isBlank()) return false
        return isMyAccount(account, myAccount) || mine.any { it.isNotBlank() && it == account }
    }

    fun isMine(
        rule: MineRule,
        account: String,
        label: String,
        user: String,
        myAccount: String,
        myLabel: String,
        myUser: String
    ): Boolean = when (rule) {
        MineRule.MERGED_SERVERS ->
            isMyAccountMerged(account, myAccount, mMyAccounts.values)

        // When both accounts are known only they decide. Otherwise a match on label, non-empty
        // user or an own device label is enough.
        MineRule.ROOM ->
            if (account.isNotBlank() && myAccount.isNotBlank()) account == myAccount
            else label == myLabel ||
                (myUser.isNotEmpty() && user.isNotEmpty() && user == myUser) ||
                isOwnDeviceLabel(label, myUser)

        // Without both accounts, only the label decides.
        MineRule.REACTION ->
            if (account.isNotBlank() && myAccount.isNotBlank()) account == myAccount
            else label == myLabel

        // Without both accounts, a non-blank myUser must equal user.
        MineRule.CLIPBOARD ->
            if (myAccount.isNotBlank() && account.isNotBlank()) account == myAccount
            else myUser.isNotBlank() && user == myUser
    }

    fun isMyAccount(account: String, myAccount: String): Boolean =
        myAccount.isNotBlank() && account.isNotBlank() && account == myAccount

    /**
     * Example: away 20 min gives GONE. Anything negative or at least 60 min gives -1, just like an
     * age under 15 min gives AWAY.
     */
    private fun presenceLevel(online: Boolean, away: Long): Int = when {
        online -> LEVEL_ONLINE
        away < 0L -> -1
        away < PRESENCE_ORANGE_MS -> LEVEL_AWAY
        away < PRESENCE_RED_MS -> LEVEL_GONE
        else -> -1
    }
}
