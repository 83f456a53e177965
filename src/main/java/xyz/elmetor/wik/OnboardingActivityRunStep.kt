/*
 * Probes a server's URLs in order and stops at the first one that is rate-limited or answers with
 * a code from 1 to 499. If the activity still owns the same run, it stores that URL, saves the run
 * and starts the sign-in way named by run.via. It works through the activity's mRun, mStepStarting
 * and mAuth fields.
 */
package xyz.elmetor.wik

import android.util.Log

// Probes the server's URLs in turn, then starts the sign-in way the run names against the first one that answers.
private suspend fun OnboardingActivity.runStepCheck(s: SignInLoop.Server, run: SignInLoop.Run) {
        // A 429 stops the run; the first URL answering with 1..499 is the one used.
        var rateLimited = false
        var back: String? = null
        for (cell in s.urls) {
            val code = healthOf(cell)
            // A 429 ends probing at once, so later URLs are never tried. A code of 0 or 500 and up
            // moves on to the next URL.
            if (code == 429) { rateLimited = true; break }
            if (code in 1..499) { back = cell; break }
        }
        mStepStarting = false
        // Identity check: if a newer run replaced this one while probing was suspended, or the
        // activity is closing, the result is dropped.
        if (mRun !== run || isFinishing || isDestroyed) return
        if (rateLimited) { stopRun(run, null, busy = true); return }
        if (back == null) { stepDone(run, SignInLoop.Outcome.UNREACHABLE); return }
        run.current = back
        // This is computed from the old walletOpened value, so it must come before the flag is
        // set.
        val wallet = SignInLoop.freshChoiceFor(run.walletOpened)
        run.walletOpened = true
        SignInLoop.save(applicationContext, run)
        Log.i("WikAuth", "signin step ${run.index + 1}/${run.size} ${nameOf(s, back)} starts itself=${run.index > 0} via=${run.via} freshChoice=$wallet")
        when (run.via) {
            "backpack" -> mAuth.startBackpackAuth()
            "mwa_certified" -> mAuth.startAuth(this, true)
            "phantom" -> mAuth.startPhantomAuth()
            "solflare" -> mAuth.startSolflareAuth()
            "mwa_chooser" -> mAuth.startAuth(this, fresh = wallet)
            else -> {
                Log.w("WikAuth", "signin run: unknown way in (${run.via}) -- stopped")
                stopRun(run, null)
            }
        }
}
