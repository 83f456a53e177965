/*
 * Bridges ConnectionModule events to WikPush. The session comes from the given AuthModule and the
 * room info stays fixed. State changes update the shared WikPush.socketState, and auth-ok messages
 * record the account. Kicks, expired auth and refused rooms are posted to WikPush.failed on the
 * main handler, carrying the constructor's token.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

/** Socket callback: logs state changes and reports refusals to WikPush on the main thread. */
class WikPushStartSocketCallback(
    private val auth: AuthModule,
    private val info: RoomInfo,
    private val origin: String,
    private val app: Context,
    private val token: Any?,
) : ConnectionModule.Callback {
    override fun getSession(): AuthSession = auth.getSession()
    override fun getRoomInfo(): RoomInfo = info
    override fun onStateChanged(state: String) {
        // Log only transitions, not repeats of the current state.
        if (state == WikPush.socketState) return
        WikPush.socketState = state
        Log.i("WikPush", "socket state=$state server=${RoomRegistry.hostOf(origin)}")
    }
    override fun onMessageReceived(message: WsMessage) {
        if (message is WsMessage.AuthOk) WikPush.noteAccount(app, origin, message.account, "wake_auth_ok")
    }
    /**
     * Requests fast pings only when WikPush.socketForCall is false and WikCall.ringingIn() returns
     * true.
     */
    override fun fastPing(): Boolean = !WikPush.socketForCall &&
        WikCall.ringingIn()
    override fun onKicked(reason: String) {
        Log.w("WikPush", "socket kicked $reason")
        // Posting moves the WikPush.failed call off the socket callback and onto the main
        // handler's thread.
        WikPush.main.post { WikPush.failed(token, "kicked") }
    }
    override fun onAuthExpired(reason: String) {
        Log.w("WikPush", "socket auth refused $reason")
        WikPush.main.post { WikPush.failed(token, "auth_expired") }
    }
    override fun onRoomRefused(reason: String) {
        Log.w("WikPush", "socket room refused $reason")
        WikPush.main.post { WikPush.failed(token, "room_refused") }
    }
}
