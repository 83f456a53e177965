package com.talletec.seekerconnect.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Spinner content drawn in the given foreground color.
internal val SpinnerLambda: @Composable (Color) -> Unit = { foreground -> Spinner(foreground) }
