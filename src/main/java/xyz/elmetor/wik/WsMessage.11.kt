/*
 * Defines the messages the server sends over the websocket, as one sealed hierarchy that callers
 * can match exhaustively with `when`. Presence messages carry devices and users. Each of these
 * stores an away time together with the `elapsedRealtime` moment it was received, so `awayNow` can
 * work the figure out again later through `agedAway`.
 */
package xyz.elmetor.wik

import android.os.SystemClock

// Сообщения, приходящие от сервера по websocket.
sealed class WsMessage {

    /** Обновление присутствия: устройства и пользователи. */
    data class PresenceUpdate(
        val devices: List<PresenceDevice>,
        val users: List<PresenceUser> = emptyList(),
    ) : WsMessage()

    /** Сообщение [id] отмечено звездой или звезда снята ([starred]). */
    data class MsgStarred(val id: String, val starred: Boolean) : WsMessage()

    /** Снятие звезды с сообщения [id]. */
    data class MsgUnstar(val id: String) : WsMessage()

    /** Ожидание в помещении [roomName]. */
    data class NearbyWaiting(val roomName: String) : WsMessage()

    /** Рассылка настроек от сервера. */
    data class PrefBroadcast(val prefs: Map<String, String>) : WsMessage()

    /** Обновление настроек. */
    data class PrefUpdate(val prefs: Map<String, String>) : WsMessage()

    /**
     * `receivedAt` defaults to the clock reading taken when the instance is built. `copy()` passes
     * the current value along, so a copied device keeps its original timestamp. `awayMs` of -1 and
     * empty strings are the defaults when the server omits a field.
     */
    data class PresenceDevice(
        val label: String,
        val user: String = "",
        val walletType: String = "",
        val online: Boolean,
        val avatar: String = "",
        /** Время отсутствия в мс на момент [receivedAt]; по умолчанию -1. */
        val awayMs: Long = -1,
        /** Аккаунт владельца устройства; пусто, если не пришёл. */
        val account: String = "",
        /** Момент приёма по SystemClock.elapsedRealtime(). */
        val receivedAt: Long = SystemClock.elapsedRealtime(),
    ) {
        /** Текущее время отсутствия, пересчитанное от [receivedAt]. */
        fun awayNow(): Long = agedAway(awayMs, receivedAt)
    }

    /**
     * Пользователь в присутствии вместе с его устройствами [devices].
     * [role] может отсутствовать.
     */
    data class PresenceUser(
        val account: String,
        val user: String = "",
        val avatar: String = "",
        val online: Boolean,
        val awayMs: Long = -1,
        val devices: List<PresenceDevice> = emptyList(),
        val receivedAt: Long = SystemClock.elapsedRealtime(),
        val role: String? = null,
        /** Флаг онлайна на сервере; по умолчанию false. */
        val serverOnline: Boolean = false,
    ) {
        /** Текущее время отсутствия, пересчитанное от [receivedAt]. */
        fun awayNow(): Long = agedAway(awayMs, receivedAt)
        companion object {
            // Wraps one device as a user whose `devices` list holds only that device. It reuses
            // the device's `receivedAt`, so both report the same `awayNow`. `role` stays null and
            // `serverOnline` stays false.
            fun of(d: PresenceDevice) = PresenceUser(d.account, d.user, d.avatar, d.online, d.awayMs, listOf(d), d.receivedAt)
        }
    }

}
