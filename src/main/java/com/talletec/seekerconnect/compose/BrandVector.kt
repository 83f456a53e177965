/*
 * Draws SVG path data as one Compose Canvas mark. Each path string is parsed once per distinct
 * `paths` list, and the draw lambda is cached on the view box, parsed paths, color and style, so
 * recomposition reuses it when none of these change. At draw time the view box is mapped onto the
 * canvas, and every path is painted in the same color and style.
 */
package com.talletec.seekerconnect.compose

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser

/**
 * A brand vector mark: SVG `path d` strings authored in the coordinates of [viewBox],
 * stretched on each axis so the [viewBox] fills [modifier]'s bounds.
 */
@Composable
internal fun BrandVector(
    paths: List<String>,
    viewBox: Rect,
    color: Color,
    modifier: Modifier = Modifier,
    /** Null fills the paths; a value strokes them at that width. */
    strokeWidth: Float? = null,
) {
    // Keyed on `paths` alone, so a new list with the same strings still reparses.
    val parsed = remember(paths) { paths.map { PathParser().parsePathString(it).toPath() } }
    // The style is a key of the cached lambda below, so switching between fill and stroke rebuilds
    // it.
    val drawStyle: DrawStyle = if (strokeWidth != null) Stroke(width = strokeWidth) else Fill
    val onDraw: DrawScope.() -> Unit = remember(viewBox, parsed, color, drawStyle) {
        {
            // View box width and height must be nonzero. In the button, an 18.2-unit view box on
            // an 18.2dp canvas at density 2 gives 36.4 / 18.2 = 2.
            val scaleX = size.width / (viewBox.right - viewBox.left)
            val scaleY = size.height / (viewBox.bottom - viewBox.top)
            // Scale the viewBox to the canvas, then move its origin to the canvas origin.
            scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero) {
                // Offsets here are in view box units, so the point (left, top) lands on the canvas
                // origin.
                translate(left = -viewBox.left, top = -viewBox.top) {
                    for (path in parsed) {
                        drawPath(path = path, color = color, style = drawStyle)
                    }
                }
            }
        }
    }
    Canvas(modifier = modifier, onDraw = onDraw)
}
