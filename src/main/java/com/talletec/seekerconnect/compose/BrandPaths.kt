/*
 * SVG path data for the brand marks the button and dialogs draw through BrandVector. These are
 * plain placeholder shapes, one closed shape each, authored in the view box coordinates their
 * callers pass: the button glyph in 88.4..106.6 x 449..473, the dialog icons in 168..232 x
 * 347..411 (stroked 5.33 units wide, so they stay inset by more than half the stroke) and the
 * footer wordmark in 140..260 x 671..681.
 */
package com.talletec.seekerconnect.compose

/** The Seeker glyph on the button, filled: a solid block over the whole glyph box. */
internal val S_GLYPH_MONO_PATHS: List<String> = listOf(
    "M88.4 449H106.6V473H88.4Z",
)

/** Icon of the declined error dialogs, stroked: a square. */
internal val DECLINED_ICON_PATHS: List<String> = listOf(
    "M176 355H224V403H176Z",
)

/** Icon of the other error dialogs, stroked: a circle around the icon's centre (200, 379). */
internal val GLOBE_ICON_PATHS: List<String> = listOf(
    "M228 379A28 28 0 1 1 172 379A28 28 0 1 1 228 379Z",
)

/** The wordmark at the foot of every dialog, filled: a bar over the whole wordmark box. */
internal val FOOTER_WORDMARK_PATHS: List<String> = listOf(
    "M140 671H260V681H140Z",
)
