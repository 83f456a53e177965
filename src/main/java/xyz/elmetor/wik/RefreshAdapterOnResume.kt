/*
 * Rebinds every row through notifyDataSetChanged and, unlike the glyph prewarm, does no thread
 * switch.
 */
package xyz.elmetor.wik

/** Redraws the list once the adapter exists. */
internal fun MainActivity.refreshAdapterOnResume() {
    // mAdapter is lateinit; skip the redraw until it has been set up
    val adapter = try { mAdapter } catch (e: UninitializedPropertyAccessException) { null }
    adapter?.notifyDataSetChanged()
}
