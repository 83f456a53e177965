/*
 * Runs SeekerConnect through MwaSeekerLink against StandInWallet inside Robolectric. It checks
 * that two concurrent connects share one wallet opening, that a refused reauthorization clears
 * both the cached token and the live authorization, and that a disconnect during an open
 * interaction fails the call as CANCELLED. Every test body goes through onWallet, which resets the
 * wallet, builds a resumed host activity and runs the body on an IO coroutine. Meanwhile the test
 * thread keeps idling the main looper, which the link's main-thread work needs in order to run.
 * Counting is the presenter that records how many interactions opened the wallet.
 */
package com.talletec.seekerconnect

import android.os.Looper
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.standin.StandInWallet
import com.talletec.seekerconnect.android.MwaSeekerLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SeekerConnect as the app joins it: through MwaSeekerLink to the wallet on the phone. */
@RunWith(RobolectricTestRunner::class)
class SeekerConnectTest {
    private val config = SeekerConnectConfig(DappIdentity("Wik", "https://app.example", "favicon.ico"), "solana:mainnet")

    /** Counts the wallet interactions; [onStart] runs as each one opens the wallet. */
    private class Counting(val onStart: () -> Unit = {}) : SeekerConnectPresenter {
        var opened = 0
        // Returns a no-op closer and ignores the cancel callback it is given, so in the third test
        // the cancellation comes from disconnect and not from here.
        override fun interactionStarted(cancel: () -> Unit): () -> Unit { opened++; onStart(); return {} }
        override fun interactionFailed(error: SeekerConnectException) {}
    }

    /** The link awaits the main thread, so the body runs elsewhere while the main looper turns. */
    private fun onWallet(body: suspend CoroutineScope.(ComponentActivity) -> Unit) {
        StandInWallet.reset()
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // IO rather than the main dispatcher, because the test thread is busy idling the main
        // looper below.
        val job = CoroutineScope(Dispatchers.IO).async { body(host) }
        // The loop has no timeout, so a body that never completes hangs the test; the short sleep
        // lets the IO body post more main-thread work between idles.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        // The job has already completed, so this does not wait; it rethrows the body's assertion
        // failure or exception on the test thread.
        runBlocking { job.await() }
    }

    private suspend fun expect(code: SeekerConnectException.Code, call: suspend () -> Unit) {
        // fail throws an AssertionError, which is not a SeekerConnectException, so a call that
        // succeeds still fails the test instead of being caught here.
        try { call(); fail("expected $code") } catch (e: SeekerConnectException) { assertEquals(code, e.code) }
    }

    @Test
    fun concurrentConnectsOpenTheWalletOnce() = onWallet { host ->
        val presenter = Counting()
        val seeker = SeekerConnect(config, MwaSeekerLink(host.applicationContext), presenter = presenter)
        // Both connects run at once in the same scope, so equal results together with opened == 1
        // mean the second call joined the first.
        val both = listOf(async { seeker.connect(host) }, async { seeker.connect(host) }).awaitAll()
        assertEquals(both[0], both[1])
        assertEquals(1, presenter.opened)
        val signed = seeker.signMessages(host, listOf(both[0].accounts[0].address), listOf("hi".toByteArray()))
        // The result is the two bytes of "hi" plus 64 more bytes.
        assertEquals(2 + 64, signed[0]!!.size)
    }

    @Test
    fun aDeclinedReauthorizationForgetsTheCachedToken() = onWallet { host ->
        val cache = MemoryAuthorizationCache()
        val seeker = SeekerConnect(config, MwaSeekerLink(host.applicationContext), cache)
        seeker.connect(host)
        // The wallet no longer knows the token: it refuses to reauthorize with it.
        StandInWallet.reset()
        expect(SeekerConnectException.Code.AUTHORIZATION_DECLINED) { seeker.signTransactions(host, listOf(byteArrayOf(1))) }
        assertNull(cache.get())
        assertNull(seeker.authorization.value)
    }

    @Test
    fun aDisconnectWhileTheWalletIsOpenFailsTheCallAsCancelled() = onWallet { host ->
        lateinit var seeker: SeekerConnect<ComponentActivity>
        // disconnect runs inside interactionStarted, while the wallet is open; lateinit lets the
        // lambda use seeker, which is only assigned on the next line.
        val presenter = Counting { runBlocking { seeker.disconnect() } }
        seeker = SeekerConnect(config, MwaSeekerLink(host.applicationContext), presenter = presenter)
        expect(SeekerConnectException.Code.CANCELLED) { seeker.connect(host) }
        assertNull(seeker.authorization.value)
    }
}
