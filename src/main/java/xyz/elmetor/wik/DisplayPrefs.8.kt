/*
 * Exposes each display setting as a pair of text functions, so a setting can be read and written
 * as a plain string. Each reader renders the stored value as text, such as "true", "40", a mode
 * word or "|"-joined ids. Each apply function turns the incoming string into a typed value, or
 * into null when the string is outside a fixed list or fails to parse, and hands that to writeIf
 * together with the setter to run. A few settings keep their own rules, such as accepting an empty
 * value or skipping a write that would change nothing.
 */
package xyz.elmetor.wik

import android.content.Context

object DisplayPrefs {

    // ── Snap-to-device: text readers and validating writers per setting. ────

    fun applyBoldMessages(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setBoldMessages(ctx, it) }
    fun fontsBoldText(ctx: Context): String = getFontsBold(ctx).toString()

    fun applyFontsBold(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setFontsBold(ctx, it) }
    fun chromeOpacityText(ctx: Context): String = getChromeOpacity(ctx).toString()

    /**
     * The fixed word lists below are the only strings their apply functions accept; membership is
     * exact and case-sensitive, so "Off" or " off" becomes null.
     */
    private val AUTOPLAY_MODES = listOf("off", "unmetered", "always")
    private val ACTIVE_STYLES = listOf("fill", "outline")
    private val THEME_COLORINGS = listOf("one", "two")
    private val GALLERY_POSITIONS = listOf("tl", "tc", "tr", "bl", "bc", "br")
    private val INDICATOR_STEPS = listOf("thin", "normal", "thick")
    /**
     * Video and picture resizing share this one list, so both apply functions accept exactly the
     * same words.
     */
    private val RESIZE_MODES = Rules.RESIZE_WORDS

    fun applyChromeOpacity(ctx: Context, v: String): Boolean =
        writeIf(v.toIntOrNull()) { setChromeOpacity(ctx, it) }
    fun buttonTransparencyText(ctx: Context): String = getButtonTransparency(ctx).toString()

    fun applyButtonTransparency(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setButtonTransparency(ctx, it) }
    fun activeStyleText(ctx: Context): String = getActiveStyle(ctx)

    fun applyActiveStyle(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in ACTIVE_STYLES }) { setActiveStyle(ctx, it) }
    fun themeColoringText(ctx: Context): String = getThemeColoring(ctx)

    fun applyThemeColoring(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in THEME_COLORINGS }) { setThemeColoring(ctx, it) }
    fun indicatorThicknessText(ctx: Context): String = getIndicatorThickness(ctx)

    fun applyIndicatorThickness(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in INDICATOR_STEPS }) { setIndicatorThickness(ctx, it) }
    fun galleryControlsText(ctx: Context): String = getGalleryControls(ctx)

    fun applyGalleryControls(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in GALLERY_POSITIONS }) { setGalleryControls(ctx, it) }
    fun myFoldersInlineText(ctx: Context): String = getMyFoldersInline(ctx).toString()

    fun applyMyFoldersInline(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setMyFoldersInline(ctx, it) }
    fun showUsersText(ctx: Context): String = getShowUsers(ctx).toString()

    fun applyShowUsers(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowUsers(ctx, it) }
    fun showDeviceDetailsText(ctx: Context): String = getShowDeviceDetails(ctx).toString()

    fun applyShowDeviceDetails(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowDeviceDetails(ctx, it) }
    fun showFolderNamesText(ctx: Context): String = getShowFolderNames(ctx).toString()

    fun applyShowFolderNames(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setShowFolderNames(ctx, it) }
    fun reduceMotionText(ctx: Context): String = getReduceMotion(ctx).toString()

    fun applyReduceMotion(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setReduceMotion(ctx, it) }
    fun hideUsersAloneText(ctx: Context): String = getHideUsersAlone(ctx).toString()

    fun applyHideUsersAlone(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setHideUsersAlone(ctx, it) }
    fun allowRotationText(ctx: Context): String = getAllowRotation(ctx).toString()

    fun applyAllowRotation(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setAllowRotation(ctx, it) }
    fun autoRotateMenusText(ctx: Context): String = getAutoRotateMenus(ctx).toString()

    fun applyAutoRotateMenus(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setAutoRotateMenus(ctx, it) }
    fun autoplayVideosText(ctx: Context): String = getAutoplayVideos(ctx)

    fun applyAutoplayVideos(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in AUTOPLAY_MODES }) { setAutoplayVideos(ctx, it) }
    fun resizeVideosText(ctx: Context): String = getResizeVideos(ctx)

    fun applyResizeVideos(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in RESIZE_MODES }) { setResizeVideos(ctx, it) }
    fun resizePicturesText(ctx: Context): String = getResizePictures(ctx)

    fun applyResizePictures(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in RESIZE_MODES }) { setResizePictures(ctx, it) }
    fun ringtoneText(ctx: Context): String = getRingtone(ctx)

    /** An empty value picks the first built-in tone; any other value must be "custom"
     *  or the id of a built-in tone. */
    fun applyRingtone(ctx: Context, v: String): Boolean {
        // An empty string becomes the id of the first built-in tone, so it always passes the check
        // below.
        val id = v.ifEmpty { Ringtones.BUILT_IN[0].id }
        // "custom" is accepted without a list lookup; any other id must match a built-in tone, or
        // it becomes null below.
        val ok = id == "custom" || Ringtones.BUILT_IN.any { it.id == id }
        return writeIf(id.takeIf { ok }) { setRingtone(ctx, it) }
    }
    // read-echo "true"/"false"; setAuto is only called when the value actually changes.
    fun autoTranslateText(ctx: Context): String = getAutoTranslate(ctx).toString()

    /**
     * The current value is read first, so sending "true" when it is already on makes no setAuto
     * call.
     */
    fun applyAutoTranslate(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { if (getAutoTranslate(ctx) != it) WikTranslate.setAuto(ctx, it) }
    /** The target language reads as empty until the user has picked one
     *  ([WikTranslate.isChosen]). An empty value is accepted without a write. */
    fun translateTargetText(ctx: Context): String =
        if (WikTranslate.isChosen(ctx)) WikTranslate.target(ctx).orEmpty() else ""
    /**
     * An empty value short-circuits to true and never reaches writeIf; a non-empty value must be
     * one of WikTranslate.languages().
     */
    fun applyTranslateTarget(ctx: Context, v: String): Boolean =
        v.isEmpty() || writeIf(v.takeIf { it in WikTranslate.languages() }) { WikTranslate.setTarget(ctx, it) }
    // bars_order: "|"-joined page ids; an empty value is rejected.
    fun barsOrderText(ctx: Context): String = getBarsOrder(ctx).joinToString("|")
    /**
     * "a|b|c" is stored as ["a", "b", "c"]; unlike bars_hidden, empty pieces are not filtered, so
     * "a||b" keeps an empty id.
     */
    fun applyBarsOrder(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it.isNotEmpty() }) { setBarsOrder(ctx, it.split("|")) }
    fun barsRailText(ctx: Context): String =
        ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).getBoolean("bars_rail", false).toString()
    fun applyBarsRail(ctx: Context, v: String): Boolean =
        writeIf(boolOf(v)) { setBarsRail(ctx, it) }
    // bars_hidden: a "|"-joined set of hidden page ids. The empty set is a real value
    // (nothing hidden), so the echo may be "" and an empty value clears the set.
    fun barsHiddenText(ctx: Context): String = getBarsHidden(ctx).sorted().joinToString("|")
    fun applyBarsHidden(ctx: Context, v: String): Boolean {
        // "b||a|" gives the set {"b", "a"} and "" gives the empty set; duplicates collapse in
        // toSet, and this setter never rejects a value.
        val ids = v.split("|").filter { it.isNotEmpty() }.toSet()
        setBarsHidden(ctx, ids); return true
    }
    /**
     * The mode is echoed in its stored form; applyRoomsOrder parses that same form back with
     * ofStored, and folders use the same pair under the "folders" key.
     */
    fun roomsOrderText(ctx: Context): String = getOrderMode(ctx, "rooms").stored
    fun applyRoomsOrder(ctx: Context, v: String): Boolean =
        writeIf(RoomOrder.Mode.ofStored(v)) { setOrderMode(ctx, "rooms", it) }
    fun foldersOrderText(ctx: Context): String = getOrderMode(ctx, "folders").stored
    fun applyFoldersOrder(ctx: Context, v: String): Boolean =
        writeIf(RoomOrder.Mode.ofStored(v)) { setOrderMode(ctx, "folders", it) }
    // notify_dm_default: the global DM-notification default, one of WikNotify.LEVELS.
    // The level is staged on a "wik_display" editor, which is then applied.
    fun notifyDmDefaultText(ctx: Context): String = getNotifyDmDefault(ctx)
    fun applyNotifyDmDefault(ctx: Context, v: String): Boolean =
        writeIf(v.takeIf { it in WikNotify.LEVELS }) { staged ->
            ctx.getSharedPreferences("wik_display", Context.MODE_PRIVATE).edit()
                .also { stageNotifyDmDefault(it, staged) }.apply()
        }
    /**
     * The day, night and theme readers take their values from the ThemeModule singleton and ignore
     * ctx; no apply functions for them are defined in this object.
     */
    fun dayStartText(ctx: Context): String = ThemeModule.get().dayStart().toString()
    fun nightStartText(ctx: Context): String = ThemeModule.get().nightStart().toString()
    fun themeModeText(ctx: Context): String = ThemeModule.get().themeMode()
    // An empty value or the current language is accepted as is. A different language is
    // refused while callLive() holds; otherwise LanguageManager applies it to the
    // application context and its result is returned.
    fun languageText(ctx: Context): String = getLanguage(ctx)
    /**
     * The check for an unchanged value comes before callLive(), so sending the current language
     * still succeeds during a call.
     */
    fun applyLanguage(ctx: Context, v: String): Boolean = when {
        v.isEmpty() || v == getLanguage(ctx) -> true
        callLive() -> false
        else -> LanguageManager.setLocale(ctx.applicationContext, v)
    }
}
