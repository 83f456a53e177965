/*
 * Builds string tables for the in-app language and for English, and decides how format arguments
 * are bidi-wrapped. bind must run before any text is read, and resources() throws until it has.
 * The bound tag, the right-to-left flag and both tables are process-wide volatile fields.
 * textLocale(id) reports whether a string is really in the bound language, and bidiArgs uses that
 * answer to decide whether to wrap.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.BidiFormatter
import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * Holds the string table for the in-app language and an English one, and the bidi handling of
 * format arguments under a right-to-left language.
 */
object WikStrings {

    /** The bound language tag; empty until [bind]. */
    @Volatile private var mTag: String = ""

    /**
     * Set by bind from the tag's locale; it is the cheap first test in isRtl and in both bidi
     * methods.
     */
    @Volatile private var layoutRtl = false

    @Volatile private var mResources: Resources? = null

    @Volatile private var mEnglish: Resources? = null

    fun tag(): String = mTag

    /** Called once at app start, before any text is read. */
    internal fun bind(app: Context, tag: String) {
        // Binding the same tag again returns early; a different tag rebuilds the table and the
        // direction flag.
        if (tag == mTag && mResources != null) return
        // Falls back to the given context when applicationContext is null.
        val a = app.applicationContext ?: app
        // A copy, so the application's own configuration is left unchanged.
        val conf = Configuration(a.resources.configuration)
        conf.setLocale(Locale.forLanguageTag(tag))
        mResources = a.createConfigurationContext(conf).resources
        // layout direction of the chosen language
        layoutRtl = TextUtils.getLayoutDirectionFromLocale(Locale.forLanguageTag(tag)) ==
            View.LAYOUT_DIRECTION_RTL
        // The English table is built only on the first bind and kept afterward, because it does
        // not depend on the tag.
        if (mEnglish == null) {
            val enConf = Configuration(a.resources.configuration)
            enConf.setLocale(Locale.ENGLISH)
            mEnglish = a.createConfigurationContext(enConf).resources
        }
        // The tag is written last, so the early-return check cannot match until the table for that
        // tag is in place.
        mTag = tag
    }

    /** The in-app string table for this run's language. */
    internal fun resources(): Resources =
        checkNotNull(mResources) { "a text was asked for before LanguageManager.initialize (the first line of WikApplication.onCreate)" }

    /** The English string table; before [bind] has made it, the bound table. */
    internal fun english(): Resources = mEnglish ?: resources()

    /**
     * The locale the text is in: the bound one when the language is English or a loaded pack
     * matches it, otherwise English.
     */
    fun textLocale(): Locale {
        // getLocales(), not the deprecated configuration.locale
        val locale = resources().configuration.getLocales()[0]
        if (isEnglish(mTag)) return locale
        // a loaded pack for this language carries its translations
        val l10nTag = ConfigSets.l10nPack()?.tag
        // A pack for some other language does not count; only a pack whose tag equals the bound
        // tag keeps the bound locale.
        if (l10nTag != null && l10nTag == mTag) return locale
        return Locale.ENGLISH
    }

    /**
     * The locale of string [id]: the bound one when the language is English or the string has an
     * override or translation, otherwise English.
     */
    fun textLocale(id: Int): Locale {
        val locale = resources().configuration.getLocales()[0]
        if (isEnglish(mTag)) return locale
        // With tag "ar", a string found in neither store gives Locale.ENGLISH, which bidiArgs
        // treats as left to right and so does not wrap.
        if (StringOverrides.text(id) == null && L10n.text(id) == null) return Locale.ENGLISH
        return locale
    }

    /** Whether [tag] is empty or its base language is English. */
    private fun isEnglish(tag: String): Boolean =
        tag.isEmpty() || tag.substringBefore('-').equals("en", ignoreCase = true)

    /** Whether the bound language lays out right to left. */
    fun isRtl(): Boolean = layoutRtl

    /**
     * Under a right-to-left language, wraps the String arguments as isolated runs when the text
     * of [id] is itself right to left; otherwise returns [args] as they are.
     */
    internal fun bidiArgs(id: Int, args: Array<out Any?>): Array<out Any?> {
        // This fast path skips all lookups for left-to-right languages and for argument lists with
        // no String, such as only numbers.
        if (!layoutRtl || args.none { it is String }) return args
        // Wraps only when the string's own text is right to left, as judged by textLocale(id).
        return if (TextUtils.getLayoutDirectionFromLocale(textLocale(id)) == View.LAYOUT_DIRECTION_RTL) wrap(args) else args
    }

    /**
     * Under a right-to-left language, wraps the String arguments of a quantity string only when
     * the loaded pack for this language has its forms; otherwise returns [args] as they are.
     */
    internal fun bidiQtyArgs(id: Int, args: Array<out Any?>): Array<out Any?> {
        if (!layoutRtl || args.none { it is String }) return args
        val pack = ConfigSets.l10nPack()
        // Quantity strings are judged by the pack alone: the pack's tag must match and it must
        // carry forms for this id.
        return if (pack != null && pack.tag == mTag && pack.hasForms(id)) wrap(args) else args
    }

    /** Wrap every String argument's entire content as one directional run. */
    private fun wrap(args: Array<out Any?>): Array<Any?> {
        // The argument true gives a right-to-left context, so each run is judged against a
        // right-to-left paragraph.
        val f = BidiFormatter.getInstance(true)
        return Array<Any?>(args.size) { i ->
            val a = args[i]
            // Numbers and nulls pass through unchanged, so %d placeholders still receive their
            // numbers.
            if (a is String) f.unicodeWrap(a) else a
        }
    }
}
