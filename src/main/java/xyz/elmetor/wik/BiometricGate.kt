/*
 * The app lock's moving parts; every decision is LockPolicy's. WikActivity reports its screens'
 * lifecycle here: attach (create) watches the screen stop, coverIfLocked (start) decides whether
 * coming to the foreground locks the app and covers the screen, uncoverIfUnlocked (resume) takes a
 * cover off once unlocked, coverForRecents (pause) covers the screen before the system snapshots it
 * for the recents list, and screenGone (destroy) forgets it. markOutbound notes a launch that
 * leaves the app, so a short trip out is not taken for a fresh open. While locked, dialogs are
 * hidden and each started screen wears a cover until the device prompt succeeds; require puts one
 * action (such as deleting the account) behind the same prompt, and switchAppLock is the settings
 * page's switch for the lock. All of it runs on the main thread.
 */
package xyz.elmetor.wik

import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object BiometricGate {

    private const val TAG = "WikLock"

    /** Per gate, whether the user switched it on; keys are [LockPolicy.Gate.pref]. */
    private const val PREFS = "wik_lock"

    /** Screens between their start and their stop; 0 means the app is in the background. */
    private var mStarted = 0

    /** False until the first screen of this process came to the foreground. */
    private var mForegroundOnce = false

    /** When the last started screen stopped (elapsed ms), 0 before that ever happened. */
    private var mBackgroundedAt = 0L

    /** Whether that last stop was a screen being recreated for a configuration change. */
    private var mConfigStop = false

    /** Whether the app went to the background right after launching something outside it. */
    private var mOutboundTrip = false

    /** When a launch that leaves the app was last marked (elapsed ms). */
    private var mOutboundAt = 0L

    /** When the last WORDS authentication succeeded (elapsed ms). */
    private var mLastAuthAt = 0L

    /** True from locking until the device prompt succeeds. */
    private var mLocked = false

    /** The screen the unlock prompt is showing on, while it is. */
    private var mPromptHost: WeakReference<FragmentActivity>? = null

    /** The cover each covered screen wears. */
    private val mCovers = WeakHashMap<WikActivity, View>()

    /** Every dialog reported shown; the value is true while the lock keeps it hidden. */
    private val mDialogs = WeakHashMap<Dialog, Boolean>()

    /** Watch [act] stop, so the gate knows when the app leaves the foreground. */
    fun attach(act: WikActivity) {
        act.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                // Counted after the screen's onStart, so coverIfLocked, which runs inside it,
                // still sees 0 when the app is coming back from the background.
                Lifecycle.Event.ON_START -> mStarted++
                Lifecycle.Event.ON_STOP -> {
                    mStarted = (mStarted - 1).coerceAtLeast(0)
                    if (mStarted == 0) backgrounded(act)
                }
                else -> Unit
            }
        })
    }

    /** [act] is destroyed: drop its cover, and a prompt it hosted (it went with the screen). */
    fun screenGone(act: WikActivity) {
        mCovers.remove(act)
        if (mPromptHost?.get() === act) mPromptHost = null
    }

    /**
     * A screen is starting. Coming back from the background may lock the app; while locked, the
     * screen is covered (call screens stay usable) and the unlock prompt shown.
     */
    fun coverIfLocked(act: WikActivity, isCall: Boolean) {
        if (mStarted == 0) foregrounded(act)
        if (LockPolicy.covers(mLocked, isCall)) {
            cover(act)
            promptUnlock(act)
        }
    }

    /** A screen resumed: take its cover off unless the app is still locked. */
    fun uncoverIfUnlocked(act: WikActivity) {
        if (!mLocked) uncover(act)
    }

    /**
     * A screen is pausing. While the lock can engage, the screen is covered now, before the system
     * takes its recents snapshot; [uncoverIfUnlocked] takes the cover off again on resume.
     */
    fun coverForRecents(act: WikActivity, isCall: Boolean) {
        val app = act.applicationContext
        val armed = LockPolicy.effectiveOn(stored(app, LockPolicy.Gate.APP), deviceSecure(app)) &&
            hasSession(app)
        if (LockPolicy.covers(armed, isCall)) cover(act)
    }

    /** A launch is about to leave the app; [why] names it in the log. */
    fun markOutbound(why: String) {
        mOutboundAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "outbound: $why")
    }

    /** [dialog] was just shown: the lock hides it while locked, unless its screen is exempt. */
    fun dialogShown(dialog: Dialog) {
        val hide = LockPolicy.hidesDialog(mLocked, ownerExempt(dialog))
        mDialogs[dialog] = hide
        if (hide) dialog.hide()
    }

    /**
     * Run [onOk] behind [gate]: at once when the gate needs no prompt now, else after the device
     * prompt, titled [reason], succeeds. A failed or cancelled prompt runs nothing.
     */
    fun require(act: FragmentActivity, gate: LockPolicy.Gate, reason: String, onOk: () -> Unit) {
        val app = act.applicationContext
        val now = SystemClock.elapsedRealtime()
        if (!LockPolicy.actionNeedsPrompt(gate, stored(app, gate), deviceSecure(app), mLastAuthAt, now)) {
            onOk()
            return
        }
        prompt(act, reason, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (LockPolicy.stampsFreshness(gate, forOff = false)) mLastAuthAt = SystemClock.elapsedRealtime()
                Log.i(TAG, "gate ${gate.pref} passed")
                onOk()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Outside the APP gate every error only cancels the action.
                Log.i(TAG, "gate ${gate.pref} ${LockPolicy.onError(errorCode, gate)} code=$errorCode")
            }
        })
    }

    /** Whether the app lock (the APP gate) is switched on. */
    fun appLockOn(ctx: Context): Boolean = stored(ctx, LockPolicy.Gate.APP)

    /**
     * The settings page's switch: turns the app lock on at once, or off once the device prompt,
     * titled [reason], succeeds (no prompt on an unsecured device); [done] runs after the change.
     */
    fun switchAppLock(act: FragmentActivity, reason: String, done: () -> Unit) {
        val app = act.applicationContext
        val store = { on: Boolean ->
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(LockPolicy.Gate.APP.pref, on).apply()
            Log.i(TAG, "app lock ${if (on) "on" else "off"}")
            done()
        }
        if (!appLockOn(app)) return store(true)
        if (!LockPolicy.offNeedsPrompt(deviceSecure(app))) return store(false)
        prompt(act, reason, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = store(false)

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Log.i(TAG, "app lock off ${LockPolicy.onError(errorCode, forOff = true)} code=$errorCode")
            }
        })
    }

    // ---- the foreground and background edges ----

    private fun backgrounded(act: WikActivity) {
        val now = SystemClock.elapsedRealtime()
        mBackgroundedAt = now
        mConfigStop = act.isChangingConfigurations
        mOutboundTrip = LockPolicy.tripIsOutbound(mOutboundAt, now)
    }

    private fun foregrounded(act: WikActivity) {
        val app = act.applicationContext
        val cold = !mForegroundOnce
        mForegroundOnce = true
        val lock = LockPolicy.lockOnStart(
            appStored = stored(app, LockPolicy.Gate.APP),
            deviceSecure = deviceSecure(app),
            hasSession = hasSession(app),
            coldStart = cold,
            backgroundedAt = mBackgroundedAt,
            now = SystemClock.elapsedRealtime(),
            outboundTrip = mOutboundTrip,
            configChange = mConfigStop,
        )
        // Only ever sets the lock: coming back during the prompt's own trip (the device credential
        // screen) must not unlock.
        if (lock && !mLocked) {
            mLocked = true
            Log.i(TAG, "locked (cold=$cold outbound=$mOutboundTrip)")
            hideDialogs()
        }
    }

    // ---- unlocking ----

    private fun promptUnlock(act: WikActivity) {
        if (mPromptHost?.get() != null) return
        mPromptHost = WeakReference(act)
        val title = act.applicationInfo.loadLabel(act.packageManager).toString()
        // Posted, so the prompt's fragment is added once the screen has finished starting.
        act.window.decorView.post {
            if (act.isFinishing || act.isDestroyed || mPromptHost?.get() !== act) return@post
            prompt(act, title, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    mPromptHost = null
                    unlock("passed")
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    mPromptHost = null
                    when (LockPolicy.onError(errorCode)) {
                        // The device cannot authenticate at all: the lock steps aside.
                        LockPolicy.Answer.DROP -> unlock("dropped code=$errorCode")
                        // Still locked; a tap on the cover asks again.
                        else -> Log.i(TAG, "unlock cancelled code=$errorCode")
                    }
                }
            })
        }
    }

    private fun unlock(why: String) {
        mLocked = false
        Log.i(TAG, "unlocked: $why")
        for (a in mCovers.keys.toList()) uncover(a)
        showDialogs()
    }

    private fun prompt(act: FragmentActivity, title: String, cb: BiometricPrompt.AuthenticationCallback) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setAllowedAuthenticators(LockPolicy.authenticators(Build.VERSION.SDK_INT))
            .build()
        BiometricPrompt(act, ContextCompat.getMainExecutor(act), cb).authenticate(info)
    }

    // ---- covers and dialogs ----

    private fun cover(act: WikActivity) {
        if (mCovers[act] != null) return
        val decor = act.window.decorView as? ViewGroup ?: return
        val v = View(act).apply {
            setBackgroundColor(backgroundOf(act))
            // Above everything the screen draws, and it takes every touch.
            elevation = 10_000f
            isClickable = true
            setOnClickListener { if (mLocked) promptUnlock(act) }
        }
        decor.addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mCovers[act] = v
    }

    private fun uncover(act: WikActivity) {
        val v = mCovers.remove(act) ?: return
        (v.parent as? ViewGroup)?.removeView(v)
    }

    /** The theme's window background colour, so the cover reads as an empty screen. */
    private fun backgroundOf(ctx: Context): Int {
        val tv = TypedValue()
        return if (ctx.theme.resolveAttribute(android.R.attr.colorBackground, tv, true) &&
            tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT
        ) tv.data else Color.BLACK
    }

    private fun hideDialogs() {
        for ((d, hidden) in mDialogs.entries.toList()) {
            if (!hidden && d.isShowing && LockPolicy.hidesDialog(true, ownerExempt(d))) {
                d.hide()
                mDialogs[d] = true
            }
        }
    }

    private fun showDialogs() {
        for ((d, hidden) in mDialogs.entries.toList()) {
            if (!hidden) continue
            mDialogs[d] = false
            // A dialog dismissed while hidden has left its window; only live ones come back.
            if (d.window?.decorView?.isAttachedToWindow == true) d.show()
        }
    }

    /** Whether the screen that owns [dialog] is exempt from the lock (a call screen). */
    private fun ownerExempt(dialog: Dialog): Boolean {
        var c: Context? = dialog.ownerActivity ?: dialog.context
        while (c is ContextWrapper && c !is WikActivity) c = c.baseContext
        return (c as? WikActivity)?.lockExempt() == true
    }

    // ---- stored and device state ----

    private fun stored(ctx: Context, gate: LockPolicy.Gate): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(gate.pref, gate.defaultOn)

    private fun deviceSecure(ctx: Context): Boolean =
        ctx.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    private fun hasSession(ctx: Context): Boolean =
        LockPolicy.hasSession(
            WikPrefs.isJwtValid(ctx),
            WikPrefs.sessionOrigins(ctx).size,
            RoomRegistry.load(ctx).size,
        )
}
