package xyz.elmetor.wik

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ThemeModuleTest {
    private val theme = ThemeModule.get()

    private fun minuteNow(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    private fun settle() = ShadowLooper.idleMainLooper()

    @Test
    fun autoModeFollowsTheClockAndWrapsPastMidnight() {
        val now = minuteNow()
        theme.themeMode = "auto"
        // Day from an hour ago until an hour from now: light.
        theme.restoreMode((now - 60 + 1440) % 1440, (now + 60) % 1440, "auto")
        settle()
        assertTrue(theme.isLight())
        // Night from an hour ago until an hour from now, the day wrapping round the rest: dark.
        theme.restoreMode((now + 60) % 1440, (now - 60 + 1440) % 1440, "auto")
        settle()
        assertFalse(theme.isLight())
        assertEquals("dark", theme.modeWord())
    }

    @Test
    fun fixedModesResolveThePaletteOfTheirMode() {
        theme.themeMode = "light"
        settle()
        val day = theme.pageBg()
        assertTrue(theme.isLight())
        theme.themeMode = "dark"
        settle()
        assertFalse(theme.isLight())
        assertNotEquals(day, theme.pageBg())
        // Ink on a page is readable: the dark page takes the light ink and back.
        assertNotEquals(theme.inkOn(theme.pageBg()), theme.pageBg())
    }
}
