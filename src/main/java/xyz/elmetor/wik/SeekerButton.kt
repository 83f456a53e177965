/*
 * Puts a Compose SeekerConnectButton inside a ComposeView so View-based layouts can show it.
 * enabled is backed by Compose state, so setting it recomposes the button. The composition is
 * disposed when the view tree's lifecycle is destroyed.
 */
package xyz.elmetor.wik

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.talletec.seekerconnect.compose.SeekerConnectButton

internal class SeekerButton(
    ctx: Context,
    private val dark: Boolean,
    private val onClick: () -> Unit,
) {
    private var enabledState by mutableStateOf(true)

    val view: ComposeView = ComposeView(ctx).apply {
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
        )
        setContent {
            SeekerConnectButton(onClick = onClick, enabled = enabledState, darkTheme = dark)
        }
    }

    var enabled: Boolean
        get() = enabledState
        set(value) { enabledState = value }
}
