/*
 * Draws the connection dialogs from a SeekerConnectDialogState. When its shown value is a progress
 * state, a card with a rotating ring appears. When it is an error, the error code is mapped
 * through errorCopy to a title, a body and an icon choice. When it is null, nothing is composed.
 * Every variant goes through Card, which owns the dialog window, theme colours, text, Close button
 * and corner glyph, and receives the icon as a slot lambda that is given the theme's foreground
 * colour. Every dismissal route (back press, outside tap, Close button and corner glyph) calls the
 * state's dismiss method.
 */
package com.talletec.seekerconnect.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.BorderStroke

import com.talletec.seekerconnect.SeekerConnectException

/**
 * Shared by the background fill and the border so that both clip to the same 24dp corners;
 * changing one without the other would let the outline drift off the fill.
 */
private val CardShape = RoundedCornerShape(24.dp)

/**
 * Renders SeekerConnect's association dialogs based on [state].
 */
@Composable
public fun SeekerConnectDialogs(
    state: SeekerConnectDialogState,
    darkTheme: Boolean = isSystemInDarkTheme(),
) {
    // Reading shown once into a local lets the branches smart-cast it, so the Error branch can
    // read shown.code without a second read of state.shown that could return a different variant.
    when (val shown = state.shown) {
        is SeekerConnectDialogState.Shown.Progress ->
            Card(
                title = "Continue in your Seeker Wallet",
                body = "Accept the connection request in your wallet",
                darkTheme = darkTheme,
                onDismiss = remember(state) { state::dismiss },
            ) { foreground -> Spinner(foreground) }
        is SeekerConnectDialogState.Shown.Error -> {
            // The icon choice depends only on the declined flag: the two declined codes get the
            // declined icon, and every other code gets the globe icon.
            val copy = errorCopy(shown.code)
            // The icon's source rectangle spans 168..232 by 347..411, which is 64 by 64 units. It
            // is drawn into a 64dp box, so the units match dp one to one and the icon sits centred
            // inside Card's 124dp icon slot.
            Card(
                title = copy.title,
                body = copy.body,
                darkTheme = darkTheme,
                onDismiss = remember(state) { state::dismiss },
            ) { foreground ->
                BrandVector(
                    paths = if (copy.declined) DECLINED_ICON_PATHS else GLOBE_ICON_PATHS,
                    viewBox = Rect(168f, 347f, 232f, 411f),
                    color = foreground,
                    modifier = Modifier.size(64.dp),
                    strokeWidth = 5.33333f,
                )
            }
        }
        // With no shown value no Dialog is composed, so any dialog window from an earlier
        // recomposition leaves the composition and closes.
        null -> Unit
    }
}

/**
 * Display text for one error dialog, plus declined, which only selects the icon and does not
 * change the text.
 */
internal data class ErrorCopy(val title: String, val body: String, val declined: Boolean)

/**
 * Because this when is used as an expression, it must cover every code. Adding a code therefore
 * fails to compile until it gets a branch here. Several codes share one message, for example
 * CANCELLED and WALLET_ERROR both produce "Something went wrong".
 */
internal fun errorCopy(code: SeekerConnectException.Code): ErrorCopy = when (code) {
    SeekerConnectException.Code.ASSOCIATION_FAILED,
    SeekerConnectException.Code.NO_WALLET_FOUND ->
        ErrorCopy(
            title = "We can’t find your Seeker",
            body = "Make sure your Seeker Wallet is setup and try again.",
            declined = false,
        )
    /**
     * Only this code and REQUEST_DECLINED set declined to true, so they are the only ones that
     * show the declined icon.
     */
    SeekerConnectException.Code.AUTHORIZATION_DECLINED ->
        ErrorCopy("Connection declined", "You declined the connection in your Seeker Wallet.", true)
    SeekerConnectException.Code.REQUEST_DECLINED ->
        ErrorCopy("Request declined", "You declined the request in your Seeker Wallet.", true)
    SeekerConnectException.Code.SESSION_CLOSED ->
        ErrorCopy("Connection lost", "The connection to your Seeker Wallet was interrupted.", false)
    SeekerConnectException.Code.CANCELLED,
    SeekerConnectException.Code.WALLET_ERROR ->
        ErrorCopy("Something went wrong", "Your Seeker Wallet ran into an unexpected error.", false)
}

/** Arc that rotates one revolution per 1400ms, linear, infinite, around the static brand mark. */
@Composable
internal fun Spinner(foreground: Color) {
    // The transition lives as long as Spinner stays in the composition. It restarts from zero each
    // time the progress dialog is shown again.
    val transition = rememberInfiniteTransition("spinner")
    // The value climbs linearly from 0 to 360 every 1400ms and then jumps back to 0. Because 360
    // and 0 are the same angle, the restart is not visible. At 700ms the value is 180.
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "arc",
    )
    // The 124dp size matches both the 124-unit source rectangles below and the 124dp height of
    // Card's icon slot. The ring therefore fills the slot exactly, and both layers draw at one
    // unit per dp.
    Box(modifier = Modifier.size(124.dp)) {
        // This layer has no graphicsLayer, so it stays still while the layer drawn over it turns.
        BrandVector(
            paths = listOf("M184.119 390.802C184.603 394.026 186.08 396.661 188.575 398.71C191.324 400.978 194.886 402.114 199.253 402.114C203.08 402.114 206.175 401.311 208.534 399.699C208.882 399.46 209.416 399.067 209.499 398.984H209.505V409.051C206.396 410.205 202.947 410.781 199.149 410.781C194.18 410.781 189.822 409.898 186.048 408.144C182.28 406.39 179.344 403.895 177.26 400.677C175.343 397.733 174.26 394.411 174 390.714L184.119 390.802ZM187.187 359.694C186.147 361.05 185.63 362.623 185.63 364.711C185.63 366.799 186.277 368.414 187.559 369.542C188.84 370.679 190.564 371.57 192.711 372.223C194.866 372.884 197.917 373.564 201.858 374.278H201.947C206.013 374.993 209.512 375.92 212.438 377.057C215.365 378.196 217.777 379.951 219.661 382.34L219.644 382.331C221.527 384.72 222.473 387.85 222.473 391.729C222.473 393.988 222.089 396.109 221.318 398.087H210.318C211.488 396.67 212.079 394.907 212.079 392.816C212.079 390.726 211.414 389.061 210.106 387.809C208.789 386.557 207.056 385.629 204.9 385.029C202.745 384.43 199.606 383.751 195.486 382.975L195.035 382.886C191.146 382.233 187.768 381.306 184.895 380.107L184.892 380.104C182.019 378.915 179.703 377.125 177.943 374.736C176.175 372.356 175.301 369.253 175.301 365.435C175.301 363.394 175.61 361.481 176.222 359.694H187.187ZM197.642 347C201.947 347 206.134 347.82 209.659 349.462C213.188 351.101 215.972 353.396 218.004 356.349C219.823 358.988 220.875 361.95 221.161 365.236H210.977C210.389 362.561 209.019 360.37 206.878 358.675C204.43 356.735 201.347 355.767 197.642 355.767C193.936 355.767 191 356.541 188.854 358.094C188.548 358.311 188.265 358.546 188.003 358.793V348.55C190.917 347.516 194.131 347 197.642 347ZM188.003 358.796H188C188.001 358.795 188.002 358.794 188.003 358.793V358.796Z"),
            viewBox = Rect(138f, 317f, 262f, 441f),
            color = foreground,
            modifier = Modifier.fillMaxSize(),
        )
        // The animated value is read inside the graphicsLayer block, not during composition. Each
        // frame therefore only updates the layer's rotation instead of recomposing Spinner. The
        // rotation pivots on the layer's centre, which is the centre of the 124dp box.
        BrandVector(
            paths = listOf("M200 319C211.867 319 223.467 322.519 233.334 329.112C243.201 335.705 250.892 345.075 255.433 356.039C259.974 367.003 261.162 379.067 258.847 390.705C256.532 402.344 250.818 413.035 242.426 421.426C234.035 429.818 223.344 435.532 211.705 437.847C200.067 440.162 188.003 438.974 177.039 434.433C166.075 429.892 156.705 422.201 150.112 412.334C143.519 402.467 140 390.867 140 379"),
            viewBox = Rect(138f, 317f, 262f, 441f),
            color = foreground,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = sweep },
            strokeWidth = 3.99911f,
        )
    }
}

/**
 * Shared frame for every dialog variant. The caller supplies the text, the dismiss callback and an
 * icon slot, and Card supplies the layout, theme colours and every route to dismissal.
 */
@Composable
private fun Card(
    title: String,
    body: String,
    darkTheme: Boolean,
    onDismiss: () -> Unit,
    icon: @Composable (foreground: Color) -> Unit,
) {
    // Computed outside the Dialog content so the same value reaches the icon slot, the title, the
    // button outline and the corner glyph. The body text and the footer mark use fixed colours
    // instead.
    val foreground = if (darkTheme) Color.White else Color.Black
    // The same onDismiss handles back press and outside taps through onDismissRequest, as well as
    // the Close button and the corner glyph, so every way out goes through one callback.
    Dialog(onDismissRequest = onDismiss) {
        val background = if (darkTheme) Color(0xFF0E0E0E) else Color(0xFFF5F6F6)
        val border = if (darkTheme) Color(0xFF2D2D2D) else Color(0xFFABACAC)

        // The card width is capped at 352dp, but no minimum is set, so on narrow screens it
        // shrinks to the window. The title becomes the accessibility description for the whole
        // card.
        Box(
            modifier = Modifier
                .widthIn(max = 352.dp)
                .background(background, CardShape)
                .border(1.dp, border, CardShape)
                .semantics { contentDescription = title },
        ) {
            // The column scrolls so the 69dp top padding, 124dp icon slot, text, button and footer
            // can still be reached on short screens. The corner glyph sits outside the column and
            // does not scroll away.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The height is fixed at 124dp, so the 64dp error icon and the 124dp spinner take
                // the same vertical space. Titles therefore line up across variants.
                Box(
                    modifier = Modifier.padding(top = 69.dp).height(124.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    icon(foreground)
                }
                // The title has 24dp side padding, while the body below uses 32dp, so the body
                // wraps narrower than the title.
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 24.dp, top = 40.dp, end = 24.dp),
                    color = foreground,
                    style = TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 26.sp,
                    ),
                )
                // The body colour is the same in both themes, unlike the foreground-based title.
                Text(
                    text = body,
                    modifier = Modifier.padding(start = 32.dp, top = 12.dp, end = 32.dp),
                    color = Color(0xFF6C6C6C),
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    ),
                )
                // The minimum size keeps the button at least 160 by 42dp even though its only
                // label is the short word "Close".
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .padding(top = 40.dp)
                        .sizeIn(minWidth = 160.dp, minHeight = 42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, foreground),
                ) {
                    // The label repeats the foreground colour explicitly so it matches the 1dp
                    // outline in both themes.
                    Text("Close", color = foreground, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
                // The Solana Mobile wordmark at the bottom of the card.
                Spacer(modifier = Modifier.height(41.dp))
                // The 120 by 10 unit source rectangle is drawn into a 120 by 10dp box, so the mark
                // renders at one unit per dp.
                BrandVector(
                    paths = FOOTER_WORDMARK_PATHS,
                    viewBox = Rect(140f, 671f, 260f, 681f),
                    color = Color(0xFFB4B4B4),
                    modifier = Modifier
                        .width(120.dp)
                        .height(10.dp)
                        .semantics { contentDescription = "Solana Mobile" },
                )
            }
            // This glyph is declared after the Column inside the same Box, so it draws above the
            // scrolling content and receives taps in that corner first. Its 16.334-unit source
            // rectangle fits into the 17dp left after removing 5.5dp of padding on each side of
            // the 28dp target.
            BrandVector(
                paths = listOf("M339.467 285.167L337.833 283.533L344.367 277L337.833 270.467L339.467 268.833L346 275.367L352.533 268.833L354.167 270.467L347.633 277L354.167 283.533L352.533 285.167L346 278.633L339.467 285.167Z"),
                viewBox = Rect(337.833f, 268.833f, 354.167f, 285.167f),
                color = foreground,
                // 28dp touch target pinned top-end; the close glyph is inset by 5.5dp inside it.
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 15.dp, end = 15.dp)
                    .size(28.dp)
                    .clickable(
                        onClickLabel = "Close",
                        role = Role.Button,
                        onClick = onDismiss,
                    )
                    .padding(5.5.dp)
                    .semantics { contentDescription = "Close" },
            )
        }
    }
}
