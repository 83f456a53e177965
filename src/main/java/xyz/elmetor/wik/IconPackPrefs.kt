/*
 * Keeps two display choices, an emoji theme and a system-symbols theme, plus a recently-used emoji
 * list, all in one private preferences file. Setters write the raw theme string as given. Getters
 * map it back to the canonical spelling from the matching theme list, or fall back to the default.
 * The stage methods let a caller batch both themes into one editor. The recent list is read
 * through getLastUsed, which first runs a one-time key migration, so addLastUsed always builds on
 * the migrated data.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The user's chosen icon packs for the display-preference settings screen.
 *
 * One emoji theme and one system theme are chosen. They live under separate keys,
 * so setting one kind never clobbers the other. The lists are display-ordered.
 */
object IconPackPrefs {

    /**
     * Matching against these lists ignores case, so each entry is the spelling the getters return.
     */
    val EMOJI_THEMES = listOf("Fluent", "Noto", "Twemoji", "Openmoji", "Emojitwo")
    val SYSTEM_THEMES = listOf("Material", "Phosphor", "Tabler", "Lucide", "Remix", "Iconoir", "Pixelart")

    // The defaults: Noto emoji, Material symbols.
    const val EMOJI_THEME_DEFAULT = "Noto"
    const val SYSTEM_THEME_DEFAULT = "Material"

    private const val PREFS_NAME = "wik_display"
    private const val KEY_EMOJI_THEME = "emoji_theme"
    private const val KEY_SYSTEM_THEME = "system_theme"

    /**
     * A stored "fluent" comes back as "Fluent". A name not in EMOJI_THEMES, such as "Foo", yields
     * EMOJI_THEME_DEFAULT, so callers only ever see a listed theme.
     */
    fun getEmojiTheme(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_EMOJI_THEME, EMOJI_THEME_DEFAULT)
            ?.let { name -> EMOJI_THEMES.firstOrNull { it.equals(name, ignoreCase = true) } }
            ?: EMOJI_THEME_DEFAULT

    /** True once an emoji theme has been stored; the key is absent until one is saved. */
    fun isEmojiThemeStored(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_EMOJI_THEME)

    /** Whether a system-symbols theme was explicitly stored -- the counterpart of
     *  [isEmojiThemeStored]. */
    fun isSystemThemeStored(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_SYSTEM_THEME)

    fun setEmojiTheme(ctx: Context, theme: String) {
        // The edit block runs staging on the editor and then applies it, so stageEmojiTheme is the
        // only place that writes this key.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit { stageEmojiTheme(this, theme) }
    }

    /**
     * Mirrors getEmojiTheme against SYSTEM_THEMES: "PHOSPHOR" comes back as "Phosphor", and an
     * unknown name gives "Material".
     */
    fun getSystemTheme(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SYSTEM_THEME, SYSTEM_THEME_DEFAULT)
            ?.let { name -> SYSTEM_THEMES.firstOrNull { it.equals(name, ignoreCase = true) } }
            ?: SYSTEM_THEME_DEFAULT

    fun setSystemTheme(ctx: Context, theme: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit { stageSystemTheme(this, theme) }
    }

    /** Stage the emoji theme onto a caller-owned editor, never committing; the caller
     *  applies or commits it. */
    fun stageEmojiTheme(e: SharedPreferences.Editor, theme: String) {
        e.putString(KEY_EMOJI_THEME, theme)
    }

    /** Staging sibling of [stageEmojiTheme]. */
    fun stageSystemTheme(e: SharedPreferences.Editor, theme: String) {
        e.putString(KEY_SYSTEM_THEME, theme)
    }

    /**
     * Recently-used emoji, stored in the [PREFS_NAME] file as a comma-separated list.
     * Fed by [addLastUsed].
     */
    fun getLastUsed(ctx: Context): List<String> {
        // The migration only copies when the new key is missing, so a value already under the new
        // key is never overwritten.
        val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // One-time migration: move the old key's value to the new key.
        if (sp.contains("emoji_last_used") && !sp.contains("emoji_recently_used")) {
            // The copy and the remove go into one edit, so the old key is dropped in the same
            // write that fills the new one.
            sp.edit { putString("emoji_recently_used", sp.getString("emoji_last_used", "").orEmpty()).remove("emoji_last_used") }
        }
        return ChoiceList.RecentList.parse(sp.getString("emoji_recently_used", ""))
    }

    /** Pushes [cp] onto the recently-used list, capped at 24. */
    fun addLastUsed(ctx: Context, cp: String) {
        // Reading through getLastUsed means the migration has already run before the push, and the
        // result is cut to 24 entries.
        val updated = ChoiceList.RecentList.push(getLastUsed(ctx), cp, 24)
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putString("emoji_recently_used", updated.joinToString(",")) }
    }

}
