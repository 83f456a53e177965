/*
 * Checks the store behind nearby rooms, taken from the application: a new room and its roles,
 * sessions that expire, and freezing. One test runs in order. It creates a room, mints session
 * tokens on either side of their expiry, and freezes then unfreezes the room around insertMessage.
 */
package xyz.elmetor.wik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NearbyStoreTest {
    private val store = NearbyStore.get(RuntimeEnvironment.getApplication())

    @Test
    fun roomSessionsAndFreeze() {
        val room = store.createRoom("Garden", "🌱", "HostWallet")
        assertEquals("Garden", store.getRoom(room.id)?.name)
        // The wallet that creates the room is its founder.
        assertEquals(NearbyStore.ROLE_FOUNDER, store.roleOf(room.id, "HostWallet"))
        store.addMember(room.id, "HostWallet", NearbyStore.ROLE_MEMBER)
        // Adding the founder again as a member leaves them founder.
        assertEquals(NearbyStore.ROLE_FOUNDER, store.roleOf(room.id, "HostWallet"))
        // A new room's port lies between 42000 and 48999 inclusive.
        assertTrue(room.port in 42000..48999)

        // One token expires a minute ahead, the other 1 ms in the past.
        val live = store.mintSession("Guest", System.currentTimeMillis() + 60_000)
        val dead = store.mintSession("Guest", System.currentTimeMillis() - 1)
        assertEquals("Guest", store.walletForToken(live))
        assertNull(store.walletForToken(dead))
        // A blank token belongs to no wallet.
        assertNull(store.walletForToken(" "))

        store.freeze(room.id)
        try {
            // While frozen, insertMessage must throw RoomFrozen; fail is reached only if it
            // returns.
            store.insertMessage("m1", room.id, "Guest", "G", "seeker", "hi", 1L, null, null, null)
            fail("a frozen room takes no post")
        } catch (_: NearbyStore.RoomFrozen) {
        }
        store.unfreeze(room.id)
        // The same message id is taken once the room is unfrozen.
        store.insertMessage("m1", room.id, "Guest", "G", "seeker", "hi", 1L, null, null, null)
        assertEquals("Guest", store.senderOf(room.id, "m1"))
    }
}
