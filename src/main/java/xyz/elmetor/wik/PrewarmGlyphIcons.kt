/*
 * Suspending, so it must be called from a coroutine. Icon work runs on the caller's dispatcher,
 * and only the redraw moves to Main.
 */
package xyz.elmetor.wik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prewarms the glyph icons for the given sizes, then redraws the list
 * on the main thread once the adapter exists.
 */
internal suspend fun MainActivity.prewarmGlyphIcons(glyphSizes: List<Int>) {
    SenderIconsHelper.prewarmGlyphs(applicationContext, glyphSizes)
    withContext(Dispatchers.Main) {
        // mAdapter is lateinit; skip the redraw until it has been set up
        val adapter = try { mAdapter } catch (e: UninitializedPropertyAccessException) { null }
        // notifyDataSetChanged rebinds every visible row, not a specific range.
        adapter?.notifyDataSetChanged()
    }
}
