/*
 * Renders a Material 3 button whose colors are picked from the theme flag. Inside it, the Seeker
 * glyph is drawn through BrandVector, followed by the variant's label text. The size modifiers are
 * added after the caller's modifier, and the disabled look is the enabled colors at 40% alpha.
 */
package com.talletec.seekerconnect.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Seeker Connect button: the Seeker glyph followed by [variant]'s label, on a
 * rounded button up to 368dp wide and 56dp tall. It is white on black, or black on
 * white when [darkTheme] is set; the disabled colors are the same at 40% alpha.
 */
@Composable
public fun SeekerConnectButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: SeekerConnectButtonVariant = SeekerConnectButtonVariant.CONNECT,
    enabled: Boolean = true,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    // The colors invert between themes, and the content color is always the opposite of the
    // container.
    val container = if (darkTheme) Color.White else Color.Black
    val content = if (darkTheme) Color.Black else Color.White
    // Because widthIn comes before fillMaxWidth, the fill is capped: a 400dp parent gives 368dp,
    // and a 300dp parent gives 300dp.
    Button(
        onClick = onClick,
        modifier = modifier.widthIn(max = 368.dp).fillMaxWidth().height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.4f),
            disabledContentColor = content.copy(alpha = 0.4f),
        ),
    ) {
        // BrandVector paints with its own color argument and does not pick up the button's content
        // color. That is why the disabled 40% alpha is applied here by hand, to match
        // disabledContentColor.
        BrandVector(
            paths = S_GLYPH_MONO_PATHS,
            viewBox = Rect(88.4f, 449f, 106.6f, 473f),
            color = if (enabled) content else content.copy(alpha = 0.4f),
            modifier = Modifier.padding(end = 19.dp).size(18.2.dp, 24.dp),
        )
        // Text takes its color from the button's content color, so it dims when disabled.
        Text(
            text = variant.label,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
