/*
 * Looks up each header slot's icon definition by name (first match wins) and renders it in the
 * caller's coroutine context. It then switches to the main thread once to hand all results to
 * applyIconThemeToHeaderResults.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Render the chat-header icons (one render per slot) and produce the results list, then hop to
 * the main thread to write them. Slots whose [ApplyIconThemeToHeaderEntry.svgName] has no match in
 * [IconPackManager.CHAT_ACTION_ICONS] get a null bitmap.
 */
internal suspend fun applyIconThemeToHeaderIcons(
    entries: List<ApplyIconThemeToHeaderEntry>,
    activity: MainActivity,
    theme: String,
    rtlAt: List<Boolean>
) {
    // rtlAt is read by slot position, so it needs at least as many items as entries.
    val renders: List<Pair<ApplyIconThemeToHeaderEntry, Bitmap?>> = entries.mapIndexed { i, e ->
        val def = IconPackManager.CHAT_ACTION_ICONS.firstOrNull { it.svgName == e.svgName }
        val bmp = def?.let {
            IconPackManager.renderSystemIcon(activity.applicationContext, it, theme, e.size, rtlAt[i])
        }
        e to bmp
    }
    withContext(Dispatchers.Main) {
        activity.applyIconThemeToHeaderResults(renders)
    }
}
