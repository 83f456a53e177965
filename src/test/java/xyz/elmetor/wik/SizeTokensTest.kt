package xyz.elmetor.wik

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SizeTokensTest {
    @Test
    fun textScalesByTheUsersOffset() {
        // Level 6 draws sizes as authored; each level up or down is one step of 1.125.
        assertEquals(16f, SizeTokens.text(16f, 6), 0.001f)
        assertEquals(18f, SizeTokens.text(16f, 7), 0.001f)
        assertEquals(16f / 1.125f, SizeTokens.text(16f, 5), 0.001f)
        val app = RuntimeEnvironment.getApplication()
        // The first read migrates older stored levels; a level chosen after it is read back as is.
        DisplayPrefs.getFontOffset(app)
        DisplayPrefs.setFontOffset(app, 8)
        assertEquals(SizeTokens.at(16f, 8), SizeTokens.at(16f, app), 0.001f)
    }
}
