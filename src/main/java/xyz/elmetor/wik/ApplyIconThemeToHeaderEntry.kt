package xyz.elmetor.wik

import android.content.res.ColorStateList
import android.widget.ImageButton

/**
 * One icon slot in the chat-screen header.
 * [svgName] is the canonical name in [IconPackManager.CHAT_ACTION_ICONS] that this slot maps to.
 */
data class ApplyIconThemeToHeaderEntry(
    val btn: ImageButton,
    val svgName: String,
    val size: Int,
    val tint: ColorStateList
)
