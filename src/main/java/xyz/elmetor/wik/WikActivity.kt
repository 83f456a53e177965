/*
 * A base activity for every app screen that keeps sizing, the app lock hooks, and the match
 * between this screen's resources and the mode ThemeModule resolved in step. onCreate snapshots
 * the theme and prepares fonts, the inflater factory and size tokens before super, then adds the
 * screen to a weak live list that modeMoved walks when the mode changes. Drift means the night
 * bits or a probe string of drawable file names and colours differ between this screen's resources
 * and the resolved ones. meetMode and checkLook then repair the configuration, rebuild in place,
 * defer to AppCompat, recreate under a time guard, or mark the repair owed for the next start or
 * resume. A pre-draw listener dresses text again after each layout pass and may hold a bounded
 * number of frames.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.LayoutInflaterCompat

import java.lang.ref.WeakReference

/**
 * Shared base for the app's own activities: sizing, the app lock, and keeping each
 * screen's resources and look in step with the theme mode the app resolved.
 */
abstract class WikActivity : AppCompatActivity() {

    /**
     * The steps before super.onCreate run on the bare activity. The theme snapshot must come
     * before anything touches the theme. installWords must run before AppCompat's onCreate, which
     * installs its own inflater factory when none is set. installWords backs off whenever a
     * factory already exists, so running it later would leave layout words untranslated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The frozen theme base, taken FIRST: relookTheme rebases onto it later.
        mBaseTheme = resources.newTheme().also { it.setTo(theme) }
        // The family's faces on the activity theme, before any screen builds.
        WikFonts.applyTo(this)
        // The words factory before anything inflates.
        installWords()
        // Sizes before anything inflates, every time the screen is born or reborn.
        calibrateSizes("create")
        Log.i("WikSize", "${javaClass.simpleName} text=${DisplayPrefs.getFontOffset(applicationContext)} " +
            "icon=${DisplayPrefs.iconLevel()} iconStored=${DisplayPrefs.getIconOffset(applicationContext)} " +
            "chip=${SizeTokens.iconChipDp()}dp")
        super.onCreate(savedInstanceState)
        // applyRotationLock returns early when requestedOrientation already matches, so this call
        // and the one in onResume only write when the preference changed.
        applyRotationLock()
        Log.i(LOOK_TAG, "created ${javaClass.simpleName} config=${if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"}")
        LanguageManager.sync(applicationContext)
        // Records the current look signature, so lookMoved stays false until DisplayPrefs reports
        // a different one. The "create" trigger is not logged.
        lookApplied("create")
        paintPage()
        // No slide between screens, either way.
        noPageTransition()
        // Weak references keep the companion list from holding a destroyed screen alive. Cleared
        // entries are pruned in onDestroy and liveCount, and modeMoved skips them through
        // mapNotNull.
        sLive.add(WeakReference(this))
        BiometricGate.attach(this)
        Log.i(LOOK_TAG,
            "surface ${surfaceName()} created resNight=${nightOf(resources.configuration)} " +
                "resolvedNight=${!ThemeModule.get().isLight()} sig=${sigWord()} live=${liveCount()}"
        )
    }

    /** True when the app lock leaves this screen alone: the call screens. */
    fun lockExempt(): Boolean = isCallScreen()

    override fun onDestroy() {
        BiometricGate.screenGone(this)
        // Drops this screen's entry and any entry whose screen was already collected, so the list
        // does not grow as screens come and go.
        sLive.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        IconManifest.onRefresh()
        // t0 is taken before drifted(), so the logged ms covers the probe cost. It is also passed
        // into meetMode, whose own log then measures from the start of this check.
        val t0 = SystemClock.uptimeMillis()
        val drift = drifted()
        Log.i(LOOK_TAG, "drift-check ${surfaceName()} at=start drift=$drift owed=$mModeOwed " +
            "ms=${SystemClock.uptimeMillis() - t0}")
        // mModeOwed, set by modeMoved while the screen was stopped, forces this even without
        // drift. "start" is the only trigger for which meetMode may recreate, so a drifted screen
        // that cannot rebuild in place is recreated here, subject to the guard.
        if (mModeOwed || drift) meetMode("start", flips = false, t0)
        BiometricGate.coverIfLocked(this, isCallScreen())
    }

    /**
     * Both launch overrides report the target before handing off. The intent itself is passed on
     * unchanged.
     */
    override fun startActivity(intent: Intent, options: Bundle?) {
        noteOutbound(intent)
        super.startActivity(intent, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        noteOutbound(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    @Throws(IntentSender.SendIntentException::class)
    override fun startIntentSenderForResult(
        intent: IntentSender, requestCode: Int, fillInIntent: Intent?, flagsMask: Int,
        flagsValues: Int, extraFlags: Int, options: Bundle?
    ) {
        // An IntentSender gives no package to compare, so every intent-sender launch is reported
        // as leaving the app.
        BiometricGate.markOutbound("intent sender")
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options)
    }

    /** Tell the lock when a launch leaves this app, so coming back is not taken for a fresh open. */
    private fun noteOutbound(intent: Intent) {
        // The component's package wins over the intent's package. An implicit intent with neither
        // yields null, which never equals packageName, so it counts as outbound. The reason is its
        // action, or "explicit ?" when it has no action either.
        val target = intent.component?.packageName ?: intent.`package`
        if (target != packageName) {
            BiometricGate.markOutbound(intent.action ?: "explicit ${target ?: "?"}")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val t0 = SystemClock.uptimeMillis()
        // Here a mismatch is only logged. The repair is posted to the decor view, so it runs after
        // the current message, once subclass overrides that called super first have finished their
        // own handling.
        if (nightOf(newConfig) != !ThemeModule.get().isLight()) {
            Log.i(LOOK_TAG, "config ${surfaceName()} handed night=${nightOf(newConfig)} " +
                "resolvedNight=${!ThemeModule.get().isLight()} -- checked after the screen's own handling")
        }
        // Checked after the screen's own handling of the change has run.
        window.decorView.post { if (drifted()) meetMode("config", flips = false, t0) }
    }

    private fun noPageTransition() {
        // overrideActivityTransition, from API 34, sets the open and close animations for the
        // activity as a whole. Older releases only override the next pending transition, which is
        // why the finish paths call noCloseTransition again.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        Log.i("WikMotion", "page transition none: ${javaClass.simpleName} sdk=${Build.VERSION.SDK_INT}")
    }

    private fun noCloseTransition() {
        // On API 34 and later, the close override set in onCreate already covers finishing. Older
        // releases need the pending override right after each finish call.
        if (Build.VERSION.SDK_INT < 34) {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun finish() {
        super.finish()
        noCloseTransition()
    }

    override fun finishAffinity() {
        super.finishAffinity()
        noCloseTransition()
    }

    override fun finishAndRemoveTask() {
        super.finishAndRemoveTask()
        noCloseTransition()
    }

    /** True for a call screen; handed to the app lock when it covers or relocks the screen. */
    protected open fun isCallScreen(): Boolean = false

    /** True while this screen holds its look: a moved look or drift then leaves it alone. */
    protected open fun holdsLook(): Boolean = false

    /**
     * Rebuild this screen onto the theme now in effect, without recreating it. True when it did;
     * [by] names the trigger.
     */
    protected open fun rebuildInPlace(by: String): Boolean = false

    /**
     * The theme this screen was built on, taken first thing in [onCreate]. See [relookTheme].
     */
    private var mBaseTheme: Resources.Theme? = null

    /**
     * Re-derive this screen's theme from its frozen base and whatever the mode is NOW, then
     * refresh fonts, sizes, language, the look signature and the page background.
     *
     * @throws IllegalStateException If called before [onCreate] had a chance to snapshot [mBaseTheme].
     */
    protected fun relookTheme(by: String) {
        // A null base means onCreate has not run yet. Throwing here stops a rebuild on an
        // unsnapshotted theme.
        val base = mBaseTheme
            ?: throw IllegalStateException("relookTheme before onCreate")
        // Mode first: art is selected by resource qualifiers, and configuration.uiMode is what
        // they read.
        syncResolvedNight(by)
        // Copying the snapshot back discards any styles applied to the live theme since onCreate.
        // WikFonts.applyTo then runs again on the restored theme.
        theme.setTo(base)
        // rebase re-resolves the theme's attributes against the resources as they stand after
        // syncResolvedNight updated the configuration, so values with day and night variants pick
        // the current mode.
        theme.rebase()
        WikFonts.applyTo(this)
        calibrateSizes("relook")
        LanguageManager.sync(applicationContext)
        lookApplied("relook:$by")
        // Repaint the background as well as the ink.
        paintPage()
    }

    /**
     * Paint the page background with the theme module's page colour for the mode now in effect.
     */
    protected fun paintPage() {
        // Reads the colour fresh on each call, so calling it after a mode change picks up the new
        // page colour.
        window.setBackgroundDrawable(ColorDrawable(ThemeModule.get().pageBg()))
    }

    /**
     * Bring this screen's resources into agreement with the resolved mode. When the night flag or
     * the probed art disagree, the configuration is updated through the other night mode first and
     * then to the wanted one; the outcome is logged either way.
     */
    private fun syncResolvedNight(by: String) {
        // want is true for night. wantProbe is what the resolved resources bind to, and it is the
        // target the comparison aims at.
        val want = ThemeModule.get().isLight().not()
        val wantProbe = artProbe(ThemeModule.get().resolvedResources())
        val before = artProbe(resources)
        val wasNight = nightOf(resources.configuration)
        // Either a night-bit mismatch or differing probe strings counts as drift. Agreeing bits
        // with stale art still trigger the two updates.
        val drifted = wasNight != want || before != wantProbe
        var after = before
        var afterNight = wasNight
        if (drifted) {
            // Go through the OTHER night first, then home: an update to the mode already in
            // effect would change nothing.
            val flip = android.content.res.Configuration(resources.configuration)
            // Only the night bits of uiMode are replaced, and the UI mode type bits are kept.
            // Example, wanting night from 0x11 (type normal 0x01, night-no 0x10, mask 0x30): the
            // first write gives 0x11 and the second gives 0x21. Starting from 0x21 with stale art,
            // the writes give 0x11 and then 0x21, so the second update is a real change.
            flip.uiMode = (flip.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (!want) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO
            @Suppress("DEPRECATION")
            resources.updateConfiguration(flip, resources.displayMetrics)
            flip.uiMode = (flip.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (want) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO
            @Suppress("DEPRECATION")
            resources.updateConfiguration(flip, resources.displayMetrics)
            // The probes are read again, so the log shows whether both updates took effect.
            after = artProbe(resources)
            afterNight = nightOf(resources.configuration)
        }
        // "still=stale" means the art or the night flag still disagree after both updates. The
        // result is only logged here, and callers use drifted() to decide further steps.
        Log.i(LOOK_TAG, "art ${javaClass.simpleName} by=$by resolvedNight=$want resNight=$wasNight " +
            "res=$before want=$wantProbe repaired=$drifted" +
            if (drifted) " resNightAfter=$afterNight after=$after still=${
                if (after == wantProbe && afterNight == want) "ok" else "stale"}" else "")
    }

    /** The art file and night flag each art probe resolves to in [res], then each probe ink. */
    private fun artProbe(res: android.content.res.Resources): String {
        // One TypedValue is reused across probes. getValue with resolveRefs true follows
        // references down to the final value.
        val tv = android.util.TypedValue()
        return ART_PROBES.joinToString(",") { id ->
            try {
                res.getValue(id, tv, true)
                // For a file-backed drawable, tv.string holds its path. A path such as
                // res/drawable-night-hdpi/a.xml becomes "a.xml@true". An id that is not found
                // becomes "none", and the ink part after "|" lists colours in hex, so two equal
                // strings mean the same art and inks.
                val path = tv.string?.toString()?.substringAfterLast('/') ?: "?"
                "$path@${tv.string?.toString()?.contains("-night") == true}"
            } catch (e: android.content.res.Resources.NotFoundException) {
                "none"
            }
        } + "|" + INK_PROBES.joinToString(",") { id ->
            try { Integer.toHexString(res.getColor(id, null)) } catch (e: android.content.res.Resources.NotFoundException) { "none" }
        }
    }

    /** Short side, in dp, that the size tokens were last calibrated from. */
    private var mCalibratedFromDp = 0f

    /** Calibrate the size tokens to the display's short side; true when that side moved since the last call. */
    protected fun calibrateSizes(by: String): Boolean {
        val density = resources.displayMetrics.density
        // Example: a 1080 px short side at density 2.625 gives about 411.43 dp.
        val shortDp = displayShortSidePx(this) / density
        // Floats are compared exactly. The field starts at 0, so the first call with a real
        // display reports moved.
        val moved = shortDp != mCalibratedFromDp
        mCalibratedFromDp = shortDp
        SizeTokens.calibrate(shortDp)
        Log.i("WikSize", "calibrate by=$by shortSide=${shortDp}dp moved=$moved " +
            "window=${resources.displayMetrics.widthPixels}px activity=${javaClass.simpleName}")
        return moved
    }

    override fun setContentView(layoutResID: Int) {
        // Runs after super has inflated the layout into android.R.id.content. Each of the four
        // walks receives that content root.
        super.setContentView(layoutResID)
        // Words, sizes, chip capsules and card drawables for every layout a screen sets.
        WikText.words(findViewById(android.R.id.content)!!)
        WikText.sizes(findViewById(android.R.id.content)!!)
        applyChipCapsules(findViewById(android.R.id.content)!!)
        applyCardDrawables(findViewById(android.R.id.content)!!)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // After the view exists. Once now; every layout from here on dresses itself as it draws.
        val root = window.decorView
        WikText.dress(root)
        // Each layout pass owes one dress walk, taken before the next draw.
        root.viewTreeObserver.addOnGlobalLayoutListener { mDressOwed = true }
        root.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Frames drawn without a layout since the last walk pass straight through, with no
                // tree walk.
                if (!mDressOwed) return true
                mDressOwed = false
                mDressWalks++
                val wrote = WikText.dressCounted(root)
                // Returning false from onPreDraw cancels the frame and schedules another. A frame
                // is held only when the walk wrote something, so the shown frame carries those
                // writes.
                if (wrote == 0) { mDressCancels = 0; return true }
                // The walk wrote something: hold this frame, but never more than
                // DRESS_MAX_CANCELS in a row.
                if (mDressCancels >= DRESS_MAX_CANCELS) {
                    Log.i(LOOK_TAG, "dress held $mDressCancels frames, drawn now wrote=$wrote")
                    mDressCancels = 0
                    return true
                }
                mDressCancels++
                mDressHeld++
                if (mDressHeld <= DRESS_LOG_FIRST) {
                    Log.i(LOOK_TAG, "dress wrote=$wrote -- frame held ($mDressHeld) walks=$mDressWalks screen=${this@WikActivity.javaClass.simpleName}")
                }
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        applyRotationLock()
        ThemeModule.get().applyMode("resume")
        // The screen checkResumed asks.
        sResumed = WeakReference(this)
        // A look edited while we were away, or a mode repair still owed.
        checkLook("resume")
        WikPush.repairIfDue(this)
        BiometricGate.uncoverIfUnlocked(this)
    }

    override fun onPause() {
        // Cleared only while it still points here, so an older screen pausing late cannot erase a
        // newer screen's entry.
        if (sResumed?.get() === this) sResumed = null
        // The recents cover goes on before super.
        BiometricGate.coverForRecents(this, isCallScreen())
        super.onPause()
    }

    /** The look signature this screen was created against, renewed by [lookApplied]. */
    private var mLookAtCreate = ""

    // Dress frame state for the pre-draw listener in onPostCreate.
    private var mDressCancels = 0
    private var mDressWalks = 0
    private var mDressHeld = 0

    private var mDressOwed = true
    private var mModeOwed = false

    /**
     * Called from onCreate and relookTheme. After this call, lookMoved compares against the
     * signature current at this moment.
     */
    protected fun lookApplied(by: String) {
        val now = DisplayPrefs.lookSignature(applicationContext)
        mLookAtCreate = now
        if (by != "create") Log.i(LOOK_TAG, "look applied ${javaClass.simpleName} by=$by")
    }

    /** True once the look signature moved away from the one this screen last applied. */
    protected fun lookMoved(): Boolean = DisplayPrefs.lookSignature(applicationContext) != mLookAtCreate

    /**
     * Meet a moved look or an owed mode repair. True when the screen was repaired, rebuilt or
     * recreated.
     */
    private fun checkLook(by: String): Boolean {
        // The order of decisions is: mode repair, then held, then rebuild in place, then the
        // "theme:" prefix, then AppCompat, then recreate. A "theme:" trigger that cannot rebuild
        // in place returns false without recreating.
        if (!lookMoved()) {
            // No look change: repair only when a mode repair is owed or the resources drifted.
            if (!mModeOwed && !drifted()) return false
            meetMode("check:$by", flips = false, SystemClock.uptimeMillis())
            return true
        }
        // Returns false without touching mLookAtCreate, so lookMoved stays true and a later check
        // tries again.
        if (holdsLook()) {
            Log.i(LOOK_TAG, "recreate ${javaClass.simpleName} held by=$by (this screen holds its look now)")
            return false
        }
        if (rebuildInPlace(by)) return true
        if (by.startsWith("theme:")) return false
        // AppCompat recreates on its own when the theme mode moved.
        if (ThemeModule.get().nightDiffers(resources.configuration)) {
            Log.i(LOOK_TAG, "recreate ${javaClass.simpleName} left to AppCompat (the theme mode moved)")
            return false
        }
        Log.i(LOOK_TAG, "recreate ${javaClass.simpleName} by=$by (the look moved)")
        recreate()
        return true
    }

    private fun applyRotationLock() {
        val allow = DisplayPrefs.getAllowRotation(applicationContext)
        // SCREEN_ORIENTATION_USER follows the sensor within the user's rotation setting. Otherwise
        // the screen is fixed to portrait.
        val orientation = if (allow) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (requestedOrientation == orientation) return
        requestedOrientation = orientation
        Log.i(LOOK_TAG, "orientation=${if (allow) "sensor" else "portrait"} allow=$allow " +
            "tablet=${DisplayPrefs.isTablet(applicationContext)} activity=${javaClass.simpleName}")
    }

    /** True when this screen's resources disagree with the resolved mode, by night flag or by probed art. */
    private fun drifted(): Boolean {
        // A screen that is finishing or destroyed reports no drift, so no repair or recreate is
        // attempted on it.
        if (isFinishing || isDestroyed) return false
        val want = !ThemeModule.get().isLight()
        // The cheap night-bit check comes first. Both resource sets are probed only when the bits
        // agree.
        if (nightOf(resources.configuration) != want) return true
        return artProbe(resources) != artProbe(ThemeModule.get().resolvedResources())
    }

    /**
     * Meet the resolved mode: repair the resources, then rebuild in place, leave it to AppCompat
     * when [flips], recreate on start (at most once per screen, mode and signature within
     * [RECREATE_GUARD_MS]), or mark the repair owed.
     */
    private fun meetMode(by: String, flips: Boolean, t0: Long) {
        if (isFinishing || isDestroyed) return
        val applied = lookMoved()
        val wrong = drifted()
        // Nothing moved and nothing drifted: any owed repair is settled.
        val kind = if (!applied && !wrong) {
            mModeOwed = false
            "none"
        } else if (holdsLook()) {
            // A held screen keeps the repair owed, so its next onStart or checkLook tries again.
            mModeOwed = true
            "held"
        } else {
            if (wrong) Log.i(LOOK_TAG, "drift ${surfaceName()} by=$by " +
                "resNight=${nightOf(resources.configuration)} resolvedNight=${!ThemeModule.get().isLight()} " +
                "res=${artProbe(resources)} want=${artProbe(ThemeModule.get().resolvedResources())}")
            // The resources are repaired before any rebuild, so rebuildInPlace inflates against
            // the corrected configuration.
            syncResolvedNight("meet:$by")
            if (rebuildInPlace("meet:$by")) {
                mModeOwed = false
                // The audit is posted so it runs after the current message, when the rebuild has
                // had a chance to lay out.
                window.decorView.post { inkAudit("meet:$by") }
                "inplace"
            } else if (flips) {
                // With flips, AppCompat's own handling is left to act. The mark stays set in case
                // it does not.
                mModeOwed = true
                "appcompat"
            } else if (by == "start") {
                // One recreate per screen class, mode and signature within the guard window.
                val cube = javaClass.name + "|" + ThemeModule.get().modeWord() + "|" + sigWord()
                val now = SystemClock.uptimeMillis()
                // Example: a recreate recorded at 10000 ms refuses a start at 13000 ms (3000 <
                // 5000) but allows one at 15500 ms. A refusal still clears mModeOwed, so the
                // screen stays as it is until something else moves.
                if (sRecreatedFor[cube]?.let { now - it < RECREATE_GUARD_MS } == true) {
                    mModeOwed = false
                    "recreate-refused still=${if (drifted()) "stale" else "ok"}"
                } else {
                    sRecreatedFor[cube] = now
                    // LinkedHashMap keeps insertion order, so the first key is the earliest
                    // inserted. Removing it caps the map at 32 entries.
                    if (sRecreatedFor.size > 32) sRecreatedFor.keys.firstOrNull()?.let { sRecreatedFor.remove(it) }
                    mModeOwed = false
                    recreate()
                    "recreate"
                }
            } else {
                // Non-start triggers that cannot rebuild leave the repair owed for the next
                // onStart or checkLook.
                mModeOwed = true
                "owed"
            }
        }
        Log.i(LOOK_TAG, "surface ${surfaceName()} by=$by did=$kind moved=$applied drift=$wrong " +
            "resNight=${nightOf(resources.configuration)} resolvedNight=${!ThemeModule.get().isLight()} " +
            "sig=${sigWord()} ms=${SystemClock.uptimeMillis() - t0}")
    }

    /** Repair this screen's resources when they drifted from the resolved mode. */
    internal fun meetResources(by: String) { if (drifted()) { Log.i(LOOK_TAG, "drift ${surfaceName()} by=guard:$by resNight=${nightOf(resources.configuration)} resolvedNight=${!ThemeModule.get().isLight()}"); syncResolvedNight("guard:$by") } }

    /**
     * Audit text colours after the pending layout has run. Calls before then coalesce into one
     * audit under the latest [by].
     */
    internal fun auditInkSoon(by: String) {
        // Calls made before the posted audit runs only overwrite the trigger. Example: "a" then
        // "b" within one message gives a single audit under "b".
        mInkAuditBy = by
        if (mInkAuditPending) return
        mInkAuditPending = true
        window.decorView.post { mInkAuditPending = false; inkAudit(mInkAuditBy) }
    }

    private var mInkAuditPending = false
    private var mInkAuditBy = ""

    /**
     * Count the visible texts painted in this mode's probe inks, in inks only the other mode
     * uses, or in neither, naming up to three that wear the other mode's.
     */
    private fun inkAudit(by: String) {
        if (isFinishing || isDestroyed) return
        val light = ThemeModule.get().isLight()
        val thisMode = HashSet<Int>()
        val otherMode = HashSet<Int>()
        // The argument is the current light flag, passed as the dark parameter. A light screen is
        // therefore compared with night resources, and a night screen with day ones.
        val other = modeResources(light)
        for (id in INK_PROBES) {
            // A missing probe is logged and skipped. The remaining probes still fill both sets.
            try {
                thisMode.add(ThemeModule.get().resolvedResources().getColor(id, null))
                otherMode.add(other.getColor(id, null))
            } catch (e: Resources.NotFoundException) {
                Log.w(LOOK_TAG, "ink audit: probe colour missing (${e.message})")
            }
        }
        // Inks both modes share say nothing about the mode.
        otherMode.removeAll(thisMode)
        var texts = 0
        var inThisMode = 0
        var inOtherMode = 0
        var elsewhere = 0
        val offenders = ArrayList<String>()
        fun walk(view: View) {
            // isShown requires this view and every ancestor to be visible and attached. Hidden
            // texts are neither counted nor named.
            if (view is TextView && view.isShown) {
                texts++
                val ink = view.currentTextColor
                // Each shown text lands in exactly one bucket: this mode's inks, the other mode's
                // only inks, or neither. Only the first three other-mode offenders are named.
                if (ink in thisMode) {
                    inThisMode++
                } else if (ink in otherMode) {
                    inOtherMode++
                    if (offenders.size < 3) offenders.add(nameOf(view))
                } else {
                    elsewhere++
                }
            }
            if (view is ViewGroup) {
                // Depth-first over the whole decor tree, children in index order.
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(window.decorView)
        Log.i(LOOK_TAG, "ink ${surfaceName()} by=$by mode=${ThemeModule.get().modeWord()} " +
            "texts=$texts thisMode=$inThisMode otherMode=$inOtherMode other=$elsewhere" +
            if (offenders.isEmpty()) "" else " offenders=$offenders")
    }

    /** The view's id entry name, or its class name when it has no id. */
    private fun nameOf(v: View): String {
        // A view whose id has no resource entry, such as an id set from code, falls back to "id"
        // followed by its number.
        if (v.id == View.NO_ID) return v.javaClass.simpleName
        return try {
            resources.getResourceEntryName(v.id)
        } catch (e: Resources.NotFoundException) {
            "id${v.id}"
        }
    }

    /** Resources for the given night mode, built from the application's configuration. */
    private fun modeResources(dark: Boolean): Resources {
        // Built from the application's configuration, not this activity's. Only the night bits are
        // replaced, and each call creates a fresh configuration context.
        val cfg = Configuration(applicationContext.resources.configuration)
        cfg.uiMode = (if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO) or
            (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv())
        return applicationContext.createConfigurationContext(cfg).resources
    }

    /** This screen's class name and identity hash, for the logs. */
    private fun surfaceName(): String = "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

    /** True when the configuration's uiMode says night. */
    private fun nightOf(c: Configuration): Boolean = c.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Tell accessibility what this screen is: sets the title when it is not blank and differs
     * from the current one.
     */
    protected fun screenTitle(title: CharSequence) {
        // Skipping blank or unchanged titles avoids a setTitle call, and a log line, when nothing
        // changes.
        if (title.isBlank()) return
        if (title.toString() == this.title?.toString()) return
        setTitle(title)
        Log.i("WikA11y", "screen ${javaClass.simpleName} titleLen=${title.length}")
    }

    /**
     * Install the words factory on this screen's inflater, unless the inflater already has a
     * factory; layout words then stay English on this screen.
     */
    private fun installWords() {
        val i = layoutInflater
        // Either factory counts as present, since LayoutInflater allows a factory to be set only
        // once.
        val existing = (i.factory2 ?: i.factory)
        if (existing != null) {
            Log.w("WikStrings", "words: ${javaClass.simpleName} inflater already has " +
                "${existing.javaClass.name} -- layout words stay English on this screen")
            return
        }
        try {
            // LayoutInflater throws IllegalStateException when a factory is already set. That is
            // caught, and the inflater is left as it was.
            LayoutInflaterCompat.setFactory2(i, WikText.WordsFactory(delegate))
        } catch (e: IllegalStateException) {
            Log.w("WikStrings", "words: ${javaClass.simpleName} factory refused (${e.message})" +
                " -- layout words stay English on this screen")
        }
    }

    /**
     * Companion state is shared by every WikActivity in the process.
     */
    companion object {
        /** How many held dress frames are logged. */
        private const val DRESS_LOG_FIRST = 20

        /** Frames in a row a dress walk may hold before the frame is drawn anyway. */
        const val DRESS_MAX_CANCELS = 2

        private const val LOOK_TAG = "WikLook"

        /** How long a start-time recreate of the same screen, mode and signature is refused. */
        private const val RECREATE_GUARD_MS = 5000L

        private var sResumed: WeakReference<WikActivity>? = null

        /** Drawables whose resolved file shows which night qualifier the resources bind to. */
        private val ART_PROBES = intArrayOf(
            R.drawable.ic_wik_wordmark, R.drawable.ic_wik, R.drawable.ic_wik_app,
            R.drawable.bot_calls, R.drawable.bot_filetransfer, R.drawable.bot_safety,
            R.drawable.ic_add_folder, R.drawable.ic_add_mine, R.drawable.ic_bookmarks,
            R.drawable.ic_clear, R.drawable.ic_clipboard, R.drawable.ic_conn_direct,
            R.drawable.ic_conn_lan, R.drawable.ic_conn_vps, R.drawable.ic_dm,
            R.drawable.ic_nearby, R.drawable.ic_room_page, R.drawable.ic_room_settings,
            R.drawable.ic_settings,
            R.drawable.ic_wik_all_but_me,
            R.drawable.ic_wik_everyone, R.drawable.ic_wik_followers,
            R.drawable.ic_wik_following, R.drawable.ic_wik_mutual,
            R.drawable.ic_wik_rooms_all, R.drawable.ic_wik_rooms_private,
            R.drawable.ic_wik_rooms_public
        )

        /** Colours read in both modes; a difference between readings is a difference in the mode read. */
        private val INK_PROBES = intArrayOf(
            R.color.c_text, R.color.c_subtext, R.color.c_bg, R.color.c_dim, R.color.c_red
        )

        /** When each recreate key last recreated, oldest first. */
        private val sRecreatedFor = LinkedHashMap<String, Long>()

        /** Every live screen of this base class. */
        private val sLive = ArrayList<WeakReference<WikActivity>>()

        /**
         * Prunes cleared references before counting, so the logged count is live screens only.
         */
        private fun liveCount(): Int {
            sLive.removeAll { it.get() == null }
            return sLive.size
        }

        /** The mode word and a hash of the look signature, for the logs and the recreate guard. */
        internal fun sigWord(): String {
            val context = ThemeModule.get().appContext()
            return try {
                // The signature is hashed, so logs and guard keys stay short. A RuntimeException
                // while reading it gives the mode word with "?", and the guard key can still be
                // built.
                ThemeModule.get().modeWord() + ":" + Integer.toHexString(DisplayPrefs.lookSignature(context).hashCode())
            } catch (e: RuntimeException) {
                Log.i(LOOK_TAG, "signature not readable yet (${e.javaClass.simpleName})")
                ThemeModule.get().modeWord() + ":?"
            }
        }

        /** The mode moved: mark every live screen owed, then let each meet the mode on the main thread. */
        internal fun modeMoved(trigger: String, flips: Boolean, t0: Long) {
            // Every live screen is marked before any is handled. A screen whose posted meetMode
            // ends held or owed keeps the mark, so its next onStart repairs it. All of them share
            // t0, so each log measures time from the mode move.
            val live = sLive.mapNotNull { it.get() }
            for (activity in live) activity.mModeOwed = true
            Log.i(LOOK_TAG, "pass by=$trigger flips=$flips live=${live.size} marked=${live.size} sig=${sigWord()}")
            // Posting even when already on the main thread means each screen meets the mode in its
            // own later message, in list order.
            val handler = Handler(Looper.getMainLooper())
            for (activity in live) {
                handler.post { activity.meetMode("pass:$trigger", flips, t0) }
            }
        }

        /** Check the look of the resumed screen, if any. */
        internal fun checkResumed(by: String): Boolean = sResumed?.get()?.checkLook(by) ?: false

        /** The short side of the largest window or the display in px, or the screen width when unknown. */
        @Suppress("DEPRECATION")
        fun displayShortSidePx(context: Context): Int {
            val activity = context as? Activity
            val width: Int
            val height: Int
            // maximumWindowMetrics, from API 30, gives the largest window the screen could occupy,
            // regardless of split-screen size. Older releases read the real display metrics, which
            // include the system bars.
            if (activity != null && Build.VERSION.SDK_INT >= 30) {
                val bounds = activity.windowManager.maximumWindowMetrics.bounds
                width = bounds.width()
                height = bounds.height()
            } else {
                val display: Display? = if (activity != null) {
                    activity.windowManager.defaultDisplay
                } else {
                    context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
                }
                if (display != null) {
                    val metrics = DisplayMetrics()
                    display.getRealMetrics(metrics)
                    width = metrics.widthPixels
                    height = metrics.heightPixels
                } else {
                    width = 0
                    height = 0
                }
            }
            // The short side makes rotation irrelevant: 1080x2400 and 2400x1080 both give 1080.
            // When both sides are zero, the current window width is returned instead.
            val min = minOf(width, height)
            return if (min > 0) min else context.resources.displayMetrics.widthPixels
        }
    }
}
