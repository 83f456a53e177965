/*
 * Relays a room's event flow through an EventForwarder bound to that room.
 */
package xyz.elmetor.wik

import io.livekit.android.room.Room

/** Forwards room events to onEvent until the collecting scope is cancelled. */
internal suspend fun WikAir.collectEvents(room: Room) {
    room.events.events.collect(EventForwarder(this, room))
}
