/*
 * Closed message hierarchy whose only variant pairs an account string with a color string.
 */
package xyz.elmetor.wik

sealed class WsMessage {
    data class UserColor(val account: String, val color: String) : WsMessage()
}
