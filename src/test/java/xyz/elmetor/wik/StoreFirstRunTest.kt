/*
 * Plain JUnit tests, run without Robolectric, of StoreFirstRun's pure decision functions, called
 * with literal arguments.
 */
package xyz.elmetor.wik

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreFirstRunTest {
    @Test
    fun shortcutOnlyOnAFreshHubStart() {
        assertTrue(StoreFirstRun.takesShortcut(true, -1, "", false, 0, "", ""))
        // Each false case below changes a single argument from the true call above it.
        assertFalse(StoreFirstRun.takesShortcut(false, -1, "", false, 0, "", ""))
        assertFalse(StoreFirstRun.takesShortcut(true, 2, "", false, 0, "", ""))
        assertFalse(StoreFirstRun.takesShortcut(true, -1, "https://a.example", false, 0, "", ""))
        assertFalse(StoreFirstRun.takesShortcut(true, -1, "", false, 0, "", "http://10.0.0.2"))
    }

    @Test
    fun gatewayAndBackOnlyWhileNotSignedInAndNotClosable() {
        assertTrue(StoreFirstRun.gateway(true, true, "", false, false, true))
        assertFalse(StoreFirstRun.gateway(true, true, "", false, false, false))
        assertFalse(StoreFirstRun.gateway(true, true, "", false, true, true))
        // A string of one space still gives true, while an address gives false.
        assertTrue(StoreFirstRun.backToGateway(true, true, " ", false, false))
        assertFalse(StoreFirstRun.backToGateway(true, true, "https://a.example", false, false))
        assertTrue(StoreFirstRun.showsOwnServerLink(true, true, "", false))
        // Only the last flag differs from the true call above it.
        assertFalse(StoreFirstRun.showsOwnServerLink(true, true, "", true))
    }
}
