package xyz.elmetor.wik

/**
 * Redraws the identity glyphs after a theme change.
 */
internal fun applyThemeRedraw(activity: MainActivity) = activity.redrawIdentityGlyphs()
