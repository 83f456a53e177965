/*
 * Hands each collected room event to onEvent along with the room it came from, for collectEvents.
 */
package xyz.elmetor.wik

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.flow.FlowCollector

internal class EventForwarder(
    private val air: WikAir,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) = air.onEvent(room, value)
}
