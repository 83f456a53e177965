package xyz.elmetor.wik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** The app's interface language, kept in step with the word pack it shows. After a switch
 *  the words are awaited for at most [L10N_SWITCH_WAIT_MS]; when they land in time the
 *  screen in front is rebuilt. */
object LanguageManager {
    /** One row of the language table. */
    class Language(
        val tag: String,
        /** The name of the word pack's set. */
        val set: String,
        val rtl: Boolean,
        /** A pseudo-locale; the system language never switches to it. */
        val pseudo: Boolean,
        /** System tags (and their regional forms) that pick this language. */
        val auto: List<String>,
        val name: String
    )

    /** The languages the app knows, parsed from [WikConstants.L10N_TABLE]. */
    val TABLE: List<Language> by lazy {
        WikConstants.L10N_TABLE.map { row ->
            val parts = row.split('|')
            Language(
                parts[0], parts[1], parts[2] == "1", parts[3] == "1",
                parts[4].split(',').filter { it.isNotEmpty() },
                parts[5]
            )
        }
    }

    /** English, then every language of the table whose pack is served. */
    val SUPPORTED: LinkedHashMap<String, String>
        get() {
            val served = ConfigSets.Languages.served().map { it.tag }.toSet()
            return linkedMapOf(DEFAULT_LOCALE to "English").also {
                for (lang in TABLE) if (lang.tag in served) it[lang.tag] = lang.name
            }
        }

    /** Language subtags mapped to the form our tags use. */
    private val ALIAS = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    /** The set name for a tag. */
    fun setNameOf(tag: String): String = "" + tag.lowercase(Locale.ROOT).replace('-', '_')

    const val DEFAULT_LOCALE = "en"

    @Volatile private var mCurrent = DEFAULT_LOCALE

    /** The language the app's screens are currently put together in. */
    fun current(): String = mCurrent

    fun initialize(app: Context) {
        ConfigSets.loadL10n(app)
        sync(app)
        // re-apply a stored choice so the app locale matches it
        val tag = DisplayPrefs.getLanguage(app)
        if (tag.isNotEmpty() && supported(tag) != null) apply(mCurrent)
    }

    /** Re-derives the effective language and binds the strings and the pack to it. */
    fun sync(app: Context) {
        mCurrent = resolve(app)
        WikStrings.bind(app, mCurrent)
        ConfigSets.ensurePack(app, mCurrent)
    }

    /** Switches to [code]; false when it is unknown or already in force. */
    fun setLocale(app: Context, code: String): Boolean {
        val tag = supported(code) ?: return false
        if (tag == mCurrent && DisplayPrefs.getLanguage(app) == tag) return false
        apply(tag)
        store(app, tag)
        sync(app)
        awaitWords(tag)
        return true
    }

    private const val L10N_SWITCH_WAIT_MS = 15_000L

    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** The tag whose words a switch is waiting for, and since when. */
    private var mAwaiting: String? = null
    private var mAwaitingSince = 0L

    /** Ends the wait once [L10N_SWITCH_WAIT_MS] has passed without the words. */
    private val mGiveUp = Runnable {
        val tag = mAwaiting ?: return@Runnable
        mAwaiting = null
        Log.i("WikStrings", "words " + tag + " not here after " + (SystemClock.elapsedRealtime() - mAwaitingSince)
            + " ms -- the screen stays as built; the pack shows at the next resume when it lands")
    }

    fun textsEpoch(): String = ConfigSets.textsToken()

    /** The texts changed; handled on the main thread. */
    fun textsMoved(by: String) {
        main.post { onTextsMoved(by) }
    }

    private fun onTextsMoved(by: String) {
        val tag = mAwaiting ?: return
        if (!wordsReady(tag)) return
        main.removeCallbacks(mGiveUp)
        mAwaiting = null
        val z = WikActivity.checkResumed("words:$tag")
        Log.i("WikStrings", "words " + tag + " arrived after " + (SystemClock.elapsedRealtime() - mAwaitingSince) + ""
            + by + " -- " + if (z) "the screen in front is rebuilt" else "the screen in front already had them")
    }

    /** True when the words for [tag] need no pack or its pack is installed. */
    private fun wordsReady(tag: String): Boolean {
        if (tag.substringBefore('-').equals(DEFAULT_LOCALE, ignoreCase = true)
            && TABLE.none { it.tag == tag && it.pseudo }) return true
        return ConfigSets.l10nPack()?.tag == tag
    }

    private fun awaitWords(tag: String) {
        main.removeCallbacks(mGiveUp)
        if (wordsReady(tag)) {
            mAwaiting = null
            return
        }
        mAwaiting = tag
        mAwaitingSince = SystemClock.elapsedRealtime()
        main.postDelayed(mGiveUp, L10N_SWITCH_WAIT_MS)
        Log.i("WikStrings", "words $tag awaited (pack not installed yet) -- at most $L10N_SWITCH_WAIT_MS ms")
    }

    private fun store(app: Context, tag: String) {
        DisplayPrefs.setLanguage(app, tag)
    }

    /** The app locale, then the stored choice, then the system language, else the default. */
    private fun resolve(app: Context): String {
        val chosen = AppCompatDelegate.getApplicationLocales().let { if (it.isEmpty) null else it[0] }
        val fromChosen = chosen?.let { supported(it.toLanguageTag()) }
        val fromChosenOrPresentTongue: String? = fromChosen
        if (fromChosenOrPresentTongue != null) {
            if (DisplayPrefs.getLanguage(app) != fromChosenOrPresentTongue)
                store(app, fromChosenOrPresentTongue)
            return fromChosenOrPresentTongue
        }
        val fallback = supported(DisplayPrefs.getLanguage(app))
        if (fallback != null) return fallback
        val sys = supported(Locale.getDefault().toLanguageTag(), system = true)
        return sys ?: DEFAULT_LOCALE
    }

    /** Our tag the given one would switch to, or null when none fits. For the system
     *  language pseudo-locales are skipped. */
    private fun supported(code: String, system: Boolean = false): String? {
        if (code.isEmpty()) return null
        val known = SUPPORTED
        val canon = canonical(code)
        val tag = known.keys.firstOrNull {
            it.equals(canon, ignoreCase = true)
                && (!system || TABLE.none { lang -> lang.tag == it && lang.pseudo })
        }
        if (tag != null) return tag
        if (canon.substringBefore('-').equals(DEFAULT_LOCALE, ignoreCase = true)) return DEFAULT_LOCALE
        val lower = canon.lowercase(Locale.ROOT)
        // otherwise a served language whose auto tags match exactly or as a prefix
        for (lang in TABLE) {
            if (!known.containsKey(lang.tag)) continue
            for (auto in lang.auto) {
                val autoLower = auto.lowercase(Locale.ROOT)
                if (lower == autoLower || lower.startsWith("$autoLower-")) return lang.tag
            }
        }
        return null
    }

    /** The tag with `-` separators and its language subtag lowercased and de-aliased. */
    private fun canonical(code: String): String {
        val parts = code.replace('_', '-').split('-')
        val language = parts[0].lowercase(Locale.ROOT)
        return (listOf(ALIAS[language] ?: language) + parts.drop(1)).joinToString("-")
    }

    /** Sets the app locale to [tag] unless the current locales already amount to it. */
    private fun apply(tag: String) {
        val locales = AppCompatDelegate.getApplicationLocales()
        val tongue = Locale.forLanguageTag(tag).language
        if (locales.toLanguageTags() == tag) return
        // a plain language tag keeps an unsupported regional form of the same language
        if (!locales.isEmpty && !tag.contains('-')
            && locales[0]?.language == tongue && !SUPPORTED.containsKey(locales.toLanguageTags())) return
        if (!locales.isEmpty || Locale.getDefault().language != tongue)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
