/*
 * Checks under Robolectric that tr and trQty fill resource strings with arguments and pick plural
 * forms for one and for three.
 */
package xyz.elmetor.wik

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun formatsStringsAndPluralsAsTheCallersDo() {
        assertEquals("Step 2 of 5", tr(R.string.a11y_step_format, 2, 5))
        assertEquals("1 room", trQty(R.plurals.common_rooms, 1))
        assertEquals("3 rooms", trQty(R.plurals.common_rooms, 3))
    }
}
