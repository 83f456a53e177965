/*
 * Translates post and card text on the device with ML Kit, keeping a process-wide LRU cache of
 * results keyed by post, edit time, a hash of the text and the target. A request first checks that
 * cache, then identifies the source language (also cached, under the key without its target), then
 * makes sure both language models are present, and finally runs the translator, piece by piece
 * when names must stay untouched. The target comes from a stored choice or the phone locale. On a
 * metered network a model download needs consent from one dialog at a time. The right to show that
 * dialog belongs to one owner through armAsk, handOver, disarm and claimActivation. All of this
 * state lives in plain fields of the object, and forgetAll resets the caches, the consent and the
 * rights together.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

object WikTranslate {
    const val TAG = "WikTranslate"

    private const val PREFS = "wik_translate"
    private const val K_TARGET = "target"

    /** Characters of translations cached before the least used are dropped. */
    private const val CACHE_MAX_CHARS = 400_000

    private const val LANG_ID_MAX = 2000

    /**
     * Done carries the translation and the ML Kit source code; Same means the text is already in
     * the target; Declined means the metered download was refused; Unknown means identification
     * gave null or "und"; Failed gives a reason and, for UNSUPPORTED, the identified tag.
     */
    sealed class Outcome {
        data class Done(val text: String, val from: String) : Outcome()
        data class Same(val lang: String) : Outcome()
        object Declined : Outcome()
        object Unknown : Outcome()
        data class Failed(val why: Why, val lang: String = "") : Outcome()
    }

    enum class Why { UNAVAILABLE, UNSUPPORTED, NO_MODEL, OFFLINE }

    enum class Stage { WORKING, DOWNLOADING }

    /**
     * The source code is stored alongside the text so that a cache hit can still report which
     * language the text came from.
     */
    private class Cached(val text: String, val from: String)

    // container size = text length: maxSize in chars, not entry count
    private val mCache = object : LruCache<String, Cached>(CACHE_MAX_CHARS) {
        /**
         * Example: a 60-character key, a 1000-character translation and "de" count as 1062 units
         * against the 400,000 limit.
         */
        override fun sizeOf(key: String, value: Cached) =
            key.length + value.text.length + value.from.length
    }

    /**
     * Keyed by the cache key with its target stripped, holding the identifier's raw tag, "und"
     * included; this cache counts entries, up to LANG_ID_MAX.
     */
    private val mLangId = LruCache<String, String>(LANG_ID_MAX)
    /**
     * Created on the first identification and then reused for the rest of the process.
     */
    private var mIdentifier: LanguageIdentifier? = null

    /** Every language ML Kit can translate, built once. */
    private val mLangs: List<String> by lazy {
        TranslateLanguage.getAllLanguages().toList()
    }
    /**
     * Hash set used for the membership checks in target, setTarget and mlkitCode.
     */
    private val mLangSet by lazy { mLangs.toHashSet() }

    fun languages(): List<String> = mLangs

    /**
     * Cached target. Invalidated by setTarget and by a phone locale change.
     */
    @Volatile
    private var mTarget: String? = null
    @Volatile
    private var mTargetKnown = false

    /** Phone locale the cache was built for: locale flips re-resolve too. */
    @Volatile
    private var mTargetPhone = ""

    /**
     * The full tag of the first system locale, or "" when there is none; it only serves to notice
     * a locale change, so it keeps the region and script.
     */
    private fun phoneTag(): String =
        Resources.getSystem().configuration.locales.let {
            if (it.isEmpty) "" else it[0].toLanguageTag()
        }

    /**
     * The target: the chosen language once one was chosen, otherwise the phone
     * language. [ctx] only reaches the store, any context works.
     */
    fun target(ctx: Context): String? {
        val tag = phoneTag()
        // The cached value can be null, meaning the phone language cannot be translated; it is
        // returned as it is until the locale tag changes.
        if (mTargetKnown && tag == mTargetPhone) return mTarget
        val raw = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_TARGET, "").orEmpty()
        // A stored code that ML Kit no longer lists falls back to the phone language, exactly like
        // an empty one.
        val resolved = if (raw.isEmpty() || raw !in mLangSet) phoneLanguage() else raw
        mTarget = resolved
        mTargetPhone = tag
        // Written after mTarget and mTargetPhone, so the fast path only trusts a cache once it is
        // complete.
        mTargetKnown = true
        return resolved
    }

    /** Whether a target language has been stored. */
    fun isChosen(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_TARGET, "").orEmpty().isNotEmpty()

    fun setTarget(ctx: Context, code: String) {
        // Throws IllegalArgumentException for codes outside ML Kit's list, so only codes that
        // target would accept get stored.
        require(code in mLangSet) { "not an ML Kit language: $code" }
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(K_TARGET, code).apply()
        // The next target call re-reads the store; SharedPreferences updates its in-memory copy at
        // once even though apply writes to disk later.
        mTargetKnown = false
        Log.i(TAG, "target set to $code")
    }

    /** ML Kit code for the phone's first locale, or null when ML Kit cannot translate it. */
    fun phoneLanguage(): String? {
        val locales = Resources.getSystem().configuration.locales
        if (locales.isEmpty) return null
        // Only the language subtag is passed on, so "zh-Hant-TW" is looked up as "zh".
        return mlkitCode(locales[0].language)
    }

    /**
     * The ML Kit code for a language tag, or null when ML Kit cannot translate
     * it. When the tag itself is not known it shortens the tag to its language
     * and maps old or regional codes: in -> id, iw -> he, ji -> yi,
     * nb and nn -> no, fil -> tl.
     */
    private fun mlkitCode(lang: String): String? {
        if (lang.isEmpty()) return null
        // First tries the tag exactly as given, and accepts it only when ML Kit can translate that
        // language.
        TranslateLanguage.fromLanguageTag(lang)?.let { if (it in mLangSet) return it }

        // Example: "fil-PH" becomes "fil" and then "tl"; "nb-NO" becomes "nb" and then "no".
        val base = Locale.forLanguageTag(lang).language.lowercase(Locale.ROOT).let {
            when (it) {
                "in" -> "id" // Indonesian used to be coded in, it is now id
                "iw" -> "he" // Hebrew used to be coded iw, it is now he
                "ji" -> "yi" // Yiddish used to be coded ji, it is now yi
                "nb", "nn" -> "no" // Bokmål and Nynorsk map to plain no
                "fil" -> "tl" // Filipino maps to tl
                else -> it
            }
        }
        // Null when even the shortened, remapped code is not translatable.
        return TranslateLanguage.fromLanguageTag(base)?.takeIf { it in mLangSet }
    }

    /** Shown name of an ML Kit language code. */
    fun displayName(code: String) = ShownNames.language(code)

    /**
     * Choose the translation target from a list of all languages; the choice
     * is stored and then handed to [onPicked].
     */
    fun pickTarget(ctx: Context, onPicked: (String) -> Unit) {
        // Each entry pairs a code with its shown name; the current target, which may be null, is
        // the preselected item.
        val items = languages().map { ChoiceList.Entry(it, displayName(it)) }
        val spec = ChoiceList.Spec(
            "lang_translate",
            items,
            target(ctx),
            sort = ChoiceList.Sort.ALPHA,
        )
        // The choice is stored before onPicked runs, so target already returns the new code inside
        // that callback.
        WikDialogs.choose(ctx, tr(R.string.translate_to_title), spec) { code ->
            setTarget(ctx, code)
            onPicked(code)
            true
        }
    }

    // ---- Cache keys

    /**
     * One cache key: post, edit, words, target. A translation is tied to the
     * target it was made for, never reused across a target change.
     */
    private fun keyOf(postId: String, editedAt: Long?, source: String, target: String): String =
        postPartKey(postId, editedAt, source, target)

    /** Post and card keys hold a hash of the text, not the text itself. */
    fun postPartKey(postId: String, editedAt: Long?, source: String, target: String): String =
        "post|$postId|${editedAt ?: 0L}|${sha1(source)}|$target"
    /**
     * Same layout as the post key with the card link added; the target again comes last for
     * langKey.
     */
    fun cardPartKey(postId: String, cardLink: String, editedAt: Long?, words: String, target: String): String =
        "card|$postId|$cardLink|${editedAt ?: 0L}|${sha1(words)}|$target"

    /**
     * Returns 40 lowercase hex characters. Masking with 0xff turns a signed byte such as -1 into
     * 255, which prints "ff" rather than "ffffffff".
     */
    private fun sha1(s: String): String {
        val d = MessageDigest.getInstance("SHA-1")
            .digest(s.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }

    // ---- Translation

    /** Cached result for this part, or null. No copy of the text in the key. */
    fun cached(postId: String, editedAt: Long?, source: String, target: String): Outcome.Done? =
        cachedKey(keyOf(postId, editedAt, source, target))

    /**
     * LruCache.get also marks the entry as recently used, so entries that are read often survive
     * eviction longer.
     */
    fun cachedKey(key: String): Outcome.Done? =
        mCache.get(key)?.let { Outcome.Done(it.text, it.from) }

    /** The key without its target: the identified source language does not depend on it. */
    private fun langKey(key: String) = key.substringBeforeLast('|')

    /**
     * Drop every cached translation and the given consent: the next translate
     * re-identifies and, on metered, is asked the download again. For sign-out.
     * The language-id cache is dropped too: it holds per-part language ids.
     */
    fun forgetAll() {
        mCache.evictAll()
        mLangId.evictAll()
        // Emptying the accepted set means the next metered download asks again.
        mAskYes = emptySet()
        // With no arm and no kept rights, no asker may show a dialog until something arms one
        // again.
        mArm = null
        mRights.clear()
        // A dialog on screen could still be accepted after this: an accepted answer
        // would set mAskYes again. Decline and close it here.
        mAskOpen?.let {
            try {
                it.dialog?.dismiss()
            } catch (e: Exception) {
                Log.w(TAG, "ask dialog dismiss: $e")
            }
            // Declining answers every waiter with false and posts the queued retries; those
            // retries find no right and answer null.
            endFlight(it, accepted = false, why = "sign-out")
        }
        Log.i(TAG, "cache cleared")
    }

    // ---- Automatic translate setting

    /** Advances on every turn-on of automatic translation. */
    private var mEpoch = 0

    // Turning on arms the activation right unless told not to; turning off drops every arm and right.
    fun setAuto(ctx: Context, on: Boolean, armActivation: Boolean = true) {
        DisplayPrefs.setAutoTranslate(ctx.applicationContext, on)
        if (on) {
            mEpoch++
            if (armActivation) mArm = ARM_ACTIVATION
        } else {
            // Turning off does not close a dialog already on screen; it only keeps new ones from
            // being opened.
            mArm = null
            mRights.clear()
        }
        Log.i(TAG, "WikTr auto ${if (on) "on epoch=$mEpoch" else "off"}")
    }

    /** Number of times automatic translation has been turned on in this process. */
    fun activationEpoch() = mEpoch

    /**
     * The one owner currently allowed to ask for a metered download, or
     * [ARM_ACTIVATION] while the right waits for the first pass to claim it.
     */
    private var mArm: String? = null

    /** Marker for an arm not yet claimed by any pass. */
    private val ARM_ACTIVATION = "activation"
    /** Askers that kept their right while another ask was on screen. */
    private val mRights = HashSet<String>()

    /** Gives [owner] the right to ask. */
    fun armAsk(owner: String) {
        // Replaces any current arm, the unclaimed activation right included.
        mArm = owner
    }

    /** Turns the arm of [owner] (or any arm when null) back into the activation right. */
    fun handOver(owner: String?) {
        // Does nothing when the named owner neither holds the arm nor kept a right; otherwise any
        // kept right is consumed. A null owner always resets the arm.
        if (owner != null && mArm != owner && !mRights.remove(owner)) return
        mArm = ARM_ACTIVATION
        Log.i(TAG, "WikTr ask arm handed to the first settle pass")
    }

    /** The owner's pass finished without reaching its ask: its right expires. */
    fun disarm(owner: String) {
        // Clears both the arm and any kept right, and logs only when the owner actually held one
        // of them.
        val armed = mArm == owner
        if (armed) mArm = null
        if (!mRights.remove(owner) && !armed) return
        Log.i(TAG, "WikTr ask arm expired owner=${owner.take(24)}")
    }

    /**
     * The first pass to claim the activation right takes it over; false when
     * there is no unclaimed activation right.
     */
    fun claimActivation(pass: String): Boolean {
        // Only the unclaimed marker can be taken. After the claim, askOnce counts the pass string
        // as armed.
        if (mArm != ARM_ACTIVATION) return false
        mArm = pass
        return true
    }

    /** Online and not on a metered network. */
    fun canFetchFreely(ctx: Context) = !offline(ctx) && !isNetworkMetered(ctx)

    /**
     * Languages whose download was accepted in this process. Cleared by
     * [forgetAll].
     */
    private var mAskYes: Set<String> = emptySet()

    /** One ask in flight: who answers together with the dialog currently on screen. */
    private class AskFlight(
        val langs: List<String>,
        val waiters: ArrayList<(Boolean) -> Unit>,
        val after: ArrayList<() -> Unit>,
    ) {
        var dialog: Dialog? = null
        /** Set on the first of answer / death / failure: the others find it and stop. */
        var ended = false
    }

    /** The download ask currently on screen, if any. */
    private var mAskOpen: AskFlight? = null

    /**
     * answer receives true when accepted now or earlier, false when declined, and null when
     * nothing was asked. Example: while a dialog for [de, fr] is open, a request missing [fr]
     * joins its waiters, but one missing [ja] does not.
     */
    private fun askOnce(ctx: Context, missing: List<String>, asker: String, answer: (Boolean?) -> Unit) {
        // Accepted before: never asked again.
        if (mAskYes.containsAll(missing)) { answer(true); return }
        // An asker is armed when it holds the arm or a right it kept from an earlier queued tap.
        val armed = mArm == asker || asker in mRights
        // One dialog at a time. An asker wanting the same models waits for its
        // answer; a tap with a right asks again once it is over; anyone else is
        // not asked.
        mAskOpen?.let { open ->
            if (open.langs.containsAll(missing)) {
                open.waiters += { answer(it) }
            } else if (asker.startsWith("tap:") && armed) {
                // The right is kept for the retry after the current ask.
                if (mArm == asker) mArm = null
                mRights += asker
                open.after += { askOnce(ctx, missing, asker, answer) }
            } else {
                answer(null)
            }
            return
        }
        // Not armed: nothing is shown and the arm is left with its current owner.
        if (!armed) { answer(null); return }
        val host = activityOf(ctx)
        val lc = host as? LifecycleOwner
        // Requires an Activity reached through the context that is not finishing or destroyed and
        // whose window is attached; isAtLeast(INITIALIZED) fails only in the DESTROYED state.
        if (host == null || host.isFinishing || host.isDestroyed ||
            host.window?.decorView?.windowToken == null ||
            (lc != null && !lc.lifecycle.currentState.isAtLeast(
                Lifecycle.State.INITIALIZED)))
        {
            // No screen to show the dialog on: not asked, the arm stays.
            Log.i(TAG, "WikTr ask skipped: no live screen (not asked, arm kept)")
            answer(null)
            return
        }
        // The right is spent only here, once the dialog is about to be shown: both the arm and any
        // kept right are consumed.
        if (mArm == asker) mArm = null
        mRights -= asker
        // The asker's own callback becomes the first waiter.
        val flight = AskFlight(missing.toList(), arrayListOf<(Boolean) -> Unit>(answer), arrayListOf())
        mAskOpen = flight
        Log.i(TAG, "WikTr ask open models=${flight.langs}")
        // The screen going away under the dialog closes it and declines.
        val reg = lc
        val onClose = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) {
                try {
                    flight.dialog?.dismiss()
                } catch (e: Exception) {
                    Log.w(TAG, "ask dialog dismiss: $e")
                }
                endFlight(flight, accepted = false, why = "screen destroyed")
            }
        }
        // When the Activity is not a LifecycleOwner, reg is null and nothing closes the dialog on
        // destroy.
        reg?.lifecycle?.addObserver(onClose)
        try {
            // askMetered may return null; the dismiss calls then skip it. The observer is removed
            // before endFlight so a later destroy does nothing more.
            flight.dialog = askMetered(ctx, flight.langs) { ok ->
                reg?.lifecycle?.removeObserver(onClose)
                endFlight(flight, ok, "answered")
            }
        } catch (e: Exception) {
            Log.w(TAG, "ask dialog failed: $e")
            reg?.lifecycle?.removeObserver(onClose)
            // A dialog that cannot be shown counts as declined, so every waiter receives false.
            endFlight(flight, accepted = false, why = "no window")
        }
    }

    /** The Activity behind a context, unwrapping context wrappers, or null. */
    private fun activityOf(ctx: Context?): Activity? {
        // Example: a ContextThemeWrapper around an Activity yields that Activity; the application
        // context yields null because its chain of base contexts holds no Activity.
        var c = ctx
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Queued retries are posted to the main thread rather than run inline, so they start after
     * endFlight has cleared mAskOpen.
     */
    private val mMain = Handler(Looper.getMainLooper())

    private fun endFlight(flight: AskFlight, accepted: Boolean, why: String) {
        // The answer, the screen's destruction, a failure to show and forgetAll can all end the
        // same flight; only the first call takes effect.
        if (flight.ended) return
        flight.ended = true
        // The identity check keeps a late end of an older flight from clearing a newer dialog.
        if (mAskOpen === flight) mAskOpen = null
        if (accepted) mAskYes = mAskYes + flight.langs
        Log.i(TAG, "WikTr ask ${if (accepted) "accepted" else "declined"} ($why) waiters=${flight.waiters.size} queued=${flight.after.size}")
        for (w in flight.waiters) w(accepted)
        // Queued askers run again once this flight is over.
        for (a in flight.after) mMain.post(a)
    }

    /**
     * Translates a post's text into [target]. The tap marker "tap:post=<id>"
     * is the asker that may be asked about a metered model download.
     */
    fun translate(
        ctx: Context, postId: String, editedAt: Long?, source: String, target: String,
        onStage: (Stage) -> Unit, done: (Outcome) -> Unit,
    ) {
        // The label "post=<id>" appears only in the logs; the tap asker string is what may open
        // the dialog.
        translateKey(ctx, keyOf(postId, editedAt, source, target), "post=$postId",
            source, target, "tap:post=$postId", onStage, done)
    }

    /**
     * The shared engine: cache, identify, models, run. Cache keys and askers
     * are built by the caller. [names] are kept untranslated.
     */
    fun translateKey(
        ctx: Context, key: String, label: String, source: String, target: String,
        asker: String?, onStage: (Stage) -> Unit, done: (Outcome) -> Unit,
        names: List<String> = emptyList(),
    ) {
        // A cache hit answers at once, with no identification and no model check.
        cachedKey(key)?.let {
            Log.i(TAG, "cache hit $label")
            done(it)
            return
        }
        val lang = langKey(key)
        // A cached "und" goes straight to Unknown through identified, without calling the
        // identifier.
        mLangId[lang]?.let { identified(ctx, key, label, source, target, asker, onStage, done, it, names); return }
        val id = mIdentifier ?: LanguageIdentification.getClient().also { mIdentifier = it }
        id.identifyLanguage(source)
            .addOnSuccessListener {
                // "und" is cached too: it spares re-identifying the same text
                if (it != null) mLangId.put(lang, it)
                identified(ctx, key, label, source, target, asker, onStage, done, it, names)
            }
            .addOnFailureListener {
                // a failure is not cached: the next call retries
                Log.w(TAG, "identify failed $label: $it")
                done(Outcome.Failed(Why.UNAVAILABLE))
            }
    }

    private fun identified(
        ctx: Context, key: String, label: String, source: String, target: String,
        asker: String?, onStage: (Stage) -> Unit, done: (Outcome) -> Unit, tag: String?,
        names: List<String>,
    ) {
        // ML Kit's identifier reports "und" when it cannot tell the language.
        if (tag == null || tag == "und") {
            Log.i(TAG, "$label language undetermined")
            done(Outcome.Unknown)
            return
        }
        // Maps the identifier's tag to an ML Kit code, for example "iw" to "he".
        val from = mlkitCode(tag)
        when {
            from == null -> {
                Log.i(TAG, "$label identified $tag, not an ML Kit language")
                done(Outcome.Failed(Why.UNSUPPORTED, tag))
                return
            }
            from == target -> {
                Log.i(TAG, "$label already $target")
                done(Outcome.Same(target))
                return
            }
        }
        withModels(ctx, from, target, asker, onStage) { refusal ->
            if (refusal != null) done(refusal) else run(key, label, source, from, target, onStage, done, names)
        }
    }

    /** Null when both models are on the device, otherwise what to tell the user. */
    private fun withModels(
        ctx: Context, from: String, target: String,
        asker: String?, onStage: (Stage) -> Unit,
        go: (Outcome?) -> Unit,
    ) {
        // Checks both models at once; left counts the checks still outstanding, and the last one
        // to complete decides. Task listeners added without an executor run on the main thread.
        val mgr = RemoteModelManager.getInstance()
        val both = listOf(from, target).distinct()
        val missing = ArrayList<String>()
        var left = both.size
        var listFailed = false
        for (code in both) {
            mgr.isModelDownloaded(TranslateRemoteModel.Builder(code).build())
                .addOnCompleteListener { t ->
                    if (t.isSuccessful) {
                        // A false or null result counts the model as missing.
                        if (t.result != true) missing += code
                    } else {
                        Log.w(TAG, "isModelDownloaded($code): ${t.exception}")
                        listFailed = true
                    }
                    left--
                    if (left != 0) return@addOnCompleteListener
                    // Example: from "de" to "en" with only English present, on a metered network,
                    // for an armed "tap:post=7", this reaches the dialog asking about [de].
                    when {
                        // the models could not be checked: nothing is downloaded or asked
                        listFailed -> go(Outcome.Failed(Why.UNAVAILABLE))
                        missing.isEmpty() -> go(null)
                        offline(ctx) -> {
                            Log.i(TAG, "models $missing missing, offline")
                            go(Outcome.Failed(Why.OFFLINE))
                        }
                        !isNetworkMetered(ctx) -> {
                            Log.i(TAG, "models $missing missing, unmetered: downloading")
                            download(ctx, from, target, onStage, go)
                        }
                        asker == null -> {
                            // no tap behind this translate: no consent question
                            Log.i(TAG, "models $missing missing, metered, not asked (no tap)")
                            go(Outcome.Failed(Why.NO_MODEL))
                        }
                        else -> askOnce(ctx, missing, asker) { ask ->
                            when (ask) {
                                true -> {
                                    Log.i(TAG, "models $missing missing, metered, accepted")
                                    download(ctx, from, target, onStage, go)
                                }
                                false -> {
                                    Log.i(TAG, "models $missing missing, metered, declined")
                                    go(Outcome.Declined)
                                }
                                // not asked: no right to ask or no live screen
                                null -> {
                                    Log.i(TAG, "models $missing missing, metered, not asked (spent)")
                                    go(Outcome.Failed(Why.NO_MODEL))
                                }
                            }
                        }
                    }
                }
        }
    }

    private fun download(
        ctx: Context, from: String, target: String,
        onStage: (Stage) -> Unit, go: (Outcome?) -> Unit,
    ) {
        // downloadModelIfNeeded fetches whatever this pair needs; conditions built with no
        // requirements allow any network.
        onStage(Stage.DOWNLOADING)
        val tl = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(from).setTargetLanguage(target).build(),
        )
        tl.downloadModelIfNeeded(DownloadConditions.Builder().build())
            .addOnSuccessListener {
                Log.i(TAG, "models $from/$target downloaded")
                // The client only served the download; run opens its own.
                tl.close()
                go(null)
            }.addOnFailureListener { e ->
                Log.w(TAG, "download $from/$target failed: $e")
                tl.close()
                // Offline now means the connection was lost during the download.
                go(Outcome.Failed(if (offline(ctx)) Why.OFFLINE else Why.NO_MODEL))
            }
    }

    // ---- Running the translation

    private fun run(
        key: String, label: String, source: String, from: String, target: String,
        onStage: (Stage) -> Unit, done: (Outcome) -> Unit,
        names: List<String>,
    ) {
        onStage(Stage.WORKING)
        val tl = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(from).setTargetLanguage(target).build(),
        )
        // usernames in the text and the given names stay as they are
        val copy = WikUsernames.scan(source, emptyList()).map { it.start until it.end }
        val parts = NameGuard.split(source, names, copy)
        val inert = parts.count { it.inert }
        if (inert > 0) Log.i(TAG, "$label names kept n=$inert segments=${parts.size}")
        // Nothing inert: one run over the original text.
        translateSegs(tl, if (inert > 0) parts else listOf(NameGuard.Seg(source, false)),
            0, StringBuilder(), whole = inert == 0,
            fail = { e ->
                tl.close()
                Log.w(TAG, "translate $label failed: $e")
                done(Outcome.Failed(Why.UNAVAILABLE))
            },
            ok = { result ->
                tl.close()
                when {
                    // A blank result is reported as a failure and is not cached.
                    result.isBlank() -> done(Outcome.Failed(Why.UNAVAILABLE))
                    else -> {
                        // LruCache.put evicts until the total fits, so a single entry above
                        // 400,000 units evicts itself and the get below returns null.
                        mCache.put(key, Cached(result, from))
                        // an entry larger than the whole cache is dropped at once
                        if (mCache.get(key) == null) {
                            Log.w(TAG, "$label translation (${result.length} chars) larger than the cache: not shown")
                            done(Outcome.Failed(Why.UNAVAILABLE))
                        } else {
                            Log.i(TAG, "$label translated $from->$target chars=${source.length}->${result.length}")
                            done(Outcome.Done(result, from))
                        }
                    }
                }
            })
    }

    /** Shared by the guarded and unguarded runs, keyed by [whole]. */
    private fun translateSegs(
        t: Translator, segs: List<NameGuard.Seg>, at: Int, out: StringBuilder,
        whole: Boolean, fail: (Exception) -> Unit, ok: (String) -> Unit,
    ) {
        // Segments run one after another, each started from the previous success listener, so out
        // is built in segment order.
        if (at == segs.size) { ok(out.toString()); return }
        val seg = segs[at]
        // The guarded path copies kept names and segments without a letter as they are.
        if (!whole && (seg.inert || seg.text.none { it.isLetter() })) {
            out.append(seg.text)
            translateSegs(t, segs, at + 1, out, whole, fail, ok)
            return
        }
        // Guarded segments are translated trimmed and their surrounding whitespace is put back.
        val text = seg.text
        // Example: "  hello world \n" is sent as "hello world", with "  " kept in front and " \n"
        // kept after. On the guarded path raw always holds a letter, so it is never empty.
        val raw = if (whole) text else text.trim()
        val lead = if (whole) "" else text.substring(0, text.indexOf(raw))
        val trail = if (whole) "" else text.substring(lead.length + raw.length)
        t.translate(raw)
            .addOnSuccessListener {
                // A null translation contributes nothing, but the kept whitespace is still
                // appended.
                out.append(lead).append(it ?: "").append(trail)
                translateSegs(t, segs, at + 1, out, whole, fail, ok)
            }
            .addOnFailureListener(fail)
    }

    /**
     * Asks before downloading models on a metered network, showing the
     * languages (English left out unless it is the only one) and the size.
     */
    private fun askMetered(ctx: Context, langs: List<String>, answer: (Boolean) -> Unit): Dialog? {
        val bytes = downloadBytes(ctx, langs)
        val size = if (bytes != null && bytes > 0)
            // Rounds up to whole megabytes: 1 byte shows 1 and 25,000,001 bytes show 26.
            tr(R.string.translate_size_mb_format, ((bytes + 999_999) / 1_000_000).toInt())
        else
            tr(R.string.translate_size_unknown_label)
        // Example: ["en", "de"] shows only the name of "de", while ["en"] alone still shows
        // English.
        val names = langs.filter { it != "en" }.ifEmpty { langs }.joinToString(", ") { displayName(it) }
        return MeteredAsk.ask(ctx, tr(R.string.translate_download_title),
            tr(R.string.translate_download_metered_msg_format, names, size),
            tr(R.string.translate_download_anyway_button), answer)
    }

    /** Null when one of the sizes is unknown: partial sums would mislead. */
    fun downloadBytes(ctx: Context, langs: List<String>): Long? {
        // The table is read once and then kept for the rest of the process.
        val sizes = mSizes ?: readSizes(ctx).also { mSizes = it }
        var sum = 0L
        for (lang in langs) {
            if (lang == "en") continue // the table holds English pairs keyed by the other side
            // The table may use the legacy ids of these languages.
            val size = sizes[lang] ?: sizes[when (lang) {
                "he" -> "iw"
                "id" -> "in"
                else -> lang
            }] ?: return null
            sum += size
        }
        return sum
    }

    private var mSizes: Map<String, Long>? = null

    // Download sizes of the English pairs in the bundled model table, keyed by the other language.
    private fun readSizes(ctx: Context): Map<String, Long> {
        // Returns an empty map when the table is missing or unreadable, so downloadBytes then
        // gives null for every language except English.
        val out = HashMap<String, Long>()
        try {
            val res = ctx.applicationContext.resources
            val id = res.getIdentifier("translate_models_metadata", "raw", ctx.applicationContext.packageName)
            if (id == 0) { Log.i(TAG, "model table absent: sizes unknown"); return out }
            val root = res.openRawResource(id).bufferedReader().use { it.readText() }
            val high = JSONObject(root).optJSONObject("PKG_HIGH") ?: return out
            val keys = high.keys()
            while (keys.hasNext()) {
                val key = keys.next() // "<src>_<tgt>"
                // Entries without a positive DL_SZ are skipped.
                val dl = high.optJSONObject(key)?.optLong("DL_SZ", 0) ?: 0
                if (dl <= 0) continue
                // Example: "en_de" and "de_en" both record "de", the later one read overwriting
                // the other; "de_fr" records nothing.
                val p = key.split('_')
                if (p.size != 2) continue
                val other = when {
                    p[0] == "en" -> p[1]
                    p[1] == "en" -> p[0]
                    else -> null
                }
                if (other != null) out[other] = dl
            }
            Log.i(TAG, "model table read: ${out.size} languages")
        } catch (e: Exception) {
            Log.w(TAG, "model table unreadable: $e")
        }
        return out
    }

    /**
     * True when there is no active network. A missing service or a failed
     * reading counts as online.
     */
    private fun offline(ctx: Context): Boolean {
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        return try {
            // Only the presence of an active network is checked, not whether it actually reaches
            // the internet.
            cm.activeNetwork == null
        } catch (e: Exception) {
            false
        }
    }

    // ---- Model manager

    /** Downloaded languages, sorted, minus English. */
    fun downloaded(done: (List<String>) -> Unit) {
        // English is filtered out; a failure yields an empty list, just as when no models are
        // downloaded.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                done(ShownNames.languagesSorted(models.map { it.language }.filter { it != "en" }))
            }
            .addOnFailureListener {
                Log.w(TAG, "getDownloadedModels failed: $it")
                done(emptyList())
            }
    }

    /** Deletes the downloaded model of [lang]; [done] tells whether it worked. */
    fun delete(lang: String, done: (Boolean) -> Unit) {
        RemoteModelManager.getInstance().deleteDownloadedModel(TranslateRemoteModel.Builder(lang).build())
            .addOnSuccessListener {
                Log.i(TAG, "model $lang deleted")
                done(true)
            }
            .addOnFailureListener {
                Log.w(TAG, "delete $lang failed: $it")
                done(false)
            }
    }

    /**
     * Only UNSUPPORTED uses the lang field, which holds the tag as the identifier returned it.
     */
    fun failureText(o: Outcome.Failed): String = when (o.why) {
        Why.NO_MODEL -> tr(R.string.translate_no_model_toast)
        Why.OFFLINE -> tr(R.string.translate_offline_toast)
        Why.UNSUPPORTED -> tr(R.string.translate_unsupported_toast_format, displayName(o.lang))
        Why.UNAVAILABLE -> tr(R.string.translate_unavailable_toast)
    }
}
