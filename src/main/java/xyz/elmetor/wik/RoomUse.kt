/*
 * Holds a room key with a byte count and an opened-at time.
 */
package xyz.elmetor.wik

data class RoomUse(val key: RoomKey, val bytes: Long, val openedAt: Long)
