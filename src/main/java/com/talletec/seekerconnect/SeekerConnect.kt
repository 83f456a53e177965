/*
 * Runs wallet sessions: each public operation goes through interact, which wraps one link.transact
 * call between presenter start and dismiss, and inside it through establish, which authorizes and
 * writes the result to both the cache and the state flow. The generation counter is the shared
 * guard: callers copy it before the interaction, and establish compares that copy before storing,
 * so a disconnect in between discards the result and fails the call as cancelled. restore runs
 * first so a cached token and wallet URI base are passed to the wallet.
 */
package com.talletec.seekerconnect

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wallet client that runs every operation as one interaction through [SeekerLink], keeps the
 * current authorization in [AuthorizationCache] and reports interactions to the
 * [SeekerConnectPresenter]. While an interaction is in flight, the presenter can cancel it via the
 * callback handed to [SeekerConnectPresenter.interactionStarted].
 */
public class SeekerConnect<H>(
    private val config: SeekerConnectConfig,
    private val link: SeekerLink<in H>,
    private val authorizationCache: AuthorizationCache = MemoryAuthorizationCache(),
    private val presenter: SeekerConnectPresenter = SeekerConnectPresenter.None,
) {
    /** Bumped on [disconnect] so interactions started before it cannot store their result. */
    @Volatile
    private var generation: Int = 0

    /** Holds the generation check and store together, and disconnect's bump and clear. */
    private val storeLock = Mutex()

    /**
     * In-memory copy of the authorization; restore reads it first, so the cache is consulted only
     * while this is null.
     */
    private val state = MutableStateFlow<StoredAuthorization?>(null)

    /**
     * Makes concurrent connect calls wait in turn; a waiting call then finds the first one's
     * result through restore instead of opening the wallet again.
     */
    private val connectLock = Mutex()

    /** Cached authorization, or null when not connected. Observable across screens. */
    public val authorization: StateFlow<StoredAuthorization?> = state.asStateFlow()

    public fun walletAvailability(): WalletAvailability = link.walletAvailability(config)

    /** Restore a previous authorization. Hydrates from the cache with no wallet interaction. */
    public suspend fun restore(): StoredAuthorization? {
        state.value?.let { return it }
        // A cache hit is copied into state so observers and later calls see it; a miss leaves
        // state null.
        return authorizationCache.get()?.also { state.value = it }
    }

    /** Connect (or restore). Authorizes without SIWS; a later [signIn] reuses the cached token. */
    public suspend fun connect(host: H): StoredAuthorization = connectLock.withLock {
        restore() ?: run {
            // Copied before the interaction so a disconnect while the wallet is open is caught in
            // establish.
            val generation = this.generation
            interact(host, null) { wallet -> wallet.establish(null, null, generation).first }
        }
    }

    /** Drop the cached authorization; interactions still in flight fail as disconnected. */
    public suspend fun disconnect() {
        // Bumped before forget, so an in-flight establish holding an older copy throws instead of
        // writing an authorization back after the clear.
        storeLock.withLock {
            generation++
            forget()
        }
    }

    /**
     * Sign in With Solana. Passes the cached authorization so its token is reused for the
     * sign-in.
     */
    public suspend fun signIn(
        host: H,
        payload: SeekerSignInPayload? = SeekerSignInPayload(),
    ): SeekerSignInResult {
        val cached = restore()
        val generation = this.generation
        // With nothing cached this authorizes without a token and without a wallet URI base.
        val (_, result) = interact(host, cached?.walletUriBase) { wallet ->
            wallet.establish(cached, payload, generation)
        }
        // A result without sign-in output becomes WALLET_ERROR instead of a null return.
        return result.signInResult
            ?: throw SeekerConnectException(
                SeekerConnectException.Code.WALLET_ERROR,
                "The wallet returned no sign-in result",
            )
    }

    /** The broad escape hatch: hand back a live wallet inside one bracketed interaction. */
    public suspend fun <T> transact(
        host: H,
        block: suspend SeekerWallet.(StoredAuthorization) -> T,
    ): T {
        val cached = restore()
        val generation = this.generation
        // block runs only after establish succeeds, in the same wallet session, with the
        // authorization just stored.
        return interact(host, cached?.walletUriBase) { wallet ->
            block(wallet, wallet.establish(cached, null, generation).first)
        }
    }

    /** Sign messages after ensuring a current session. */
    public suspend fun signMessages(
        host: H,
        addresses: List<String>,
        payloads: List<ByteArray>,
    ): List<ByteArray?> = transact(host) { signMessages(addresses, payloads) }

    /** Sign transactions after ensuring a current session. */
    public suspend fun signTransactions(host: H, payloads: List<ByteArray>): List<ByteArray?> =
        transact(host) { signTransactions(payloads) }

    /** Sign and send transactions after ensuring a current session. */
    public suspend fun signAndSendTransactions(
        host: H,
        payloads: List<ByteArray>,
        options: SeekerSignAndSendOptions? = null,
    ): List<ByteArray?> =
        transact(host) { signAndSendTransactions(payloads, options) }

    /**
     * Authorize on this wallet, passing the cached `authToken` when there is one, and store the
     * result unless a [disconnect] happened since [generation] was taken. A declined
     * reauthorization of the cached token forgets it. Returns the stored authorization plus the
     * raw result (the latter carries the SIWS output when [signInPayload] was supplied).
     */
    internal suspend fun SeekerWallet.establish(
        cached: StoredAuthorization?,
        signInPayload: SeekerSignInPayload?,
        generation: Int,
    ): Pair<StoredAuthorization, SeekerAuthorization> {
        val result = try {
            authorize(config.chain, cached?.authToken, signInPayload)
        } catch (e: SeekerConnectException) {
            // Only a declined plain reauthorization of a cached token forgets it; sign-in declines
            // keep the cache, and the generation check keeps a stale call from clearing an
            // authorization stored after a disconnect.
            if (cached != null && signInPayload == null &&
                e.code == SeekerConnectException.Code.AUTHORIZATION_DECLINED &&
                generation == this@SeekerConnect.generation
            ) {
                forget()
            }
            // Rethrown in every case so interact can report or translate it.
            throw e
        }
        // The wallet URI base falls back to the cached one, and capabilities are fetched from the
        // wallet only when none are cached, as on a first connect.
        val stored = StoredAuthorization(
            result.accounts,
            result.authToken,
            result.walletUriBase ?: cached?.walletUriBase,
            config.chain,
            cached?.capabilities ?: getCapabilities(),
        )
        // Checked after getCapabilities, which can suspend, so a disconnect during either wallet
        // call drops the result.
        storeLock.withLock {
            if (generation != this@SeekerConnect.generation) throw disconnected(null)
            authorizationCache.set(stored)
            state.value = stored
        }
        return stored to result
    }

    /** Run [block] against a wallet, bracketed by the presenter. */
    private suspend fun <T> interact(
        host: H,
        walletUriBase: String?,
        block: suspend (SeekerWallet) -> T,
    ): T {
        // Separate copy used to turn any failure after a disconnect into the disconnected error.
        val generation = this.generation
        // Completed only by the presenter callback, which separates a user cancel from other
        // cancellations.
        val cancelledByUser = CompletableDeferred<Unit>()
        try {
            return coroutineScope {
                val job = coroutineContext.job
                val dismiss = presenter.interactionStarted {
                    // complete returns true only once, so repeated cancel requests cancel the job
                    // a single time.
                    if (cancelledByUser.complete(Unit)) job.cancel()
                }
                try {
                    link.transact(host, config, walletUriBase, block)
                } finally {
                    // Runs on success, failure and cancellation, so the presenter is always told
                    // the interaction ended.
                    dismiss()
                }
            }
        } catch (error: SeekerConnectException) {
            // After a disconnect the failure is wrapped and interactionFailed is skipped.
            if (generation != this.generation) throw disconnected(error)
            presenter.interactionFailed(error)
            throw error
        } catch (error: CancellationException) {
            // Only a cancellation requested through the presenter, not one of the caller, is reported as an error.
            if (cancelledByUser.isCompleted && currentCoroutineContext().isActive) {
                // If the caller's own context is no longer active, the cancellation came from
                // outside and is passed on unchanged below.
                throw SeekerConnectException(
                    SeekerConnectException.Code.CANCELLED,
                    "The wallet interaction was cancelled",
                    error,
                )
            }
            throw error
        }
    }

    private suspend fun forget() {
        // Cache is cleared before state, so an observer seeing null never finds the cache still
        // holding the value.
        authorizationCache.clear()
        state.value = null
    }

    /**
     * Shares the CANCELLED code with user cancels; cause is null when raised from establish and
     * the original error when raised from interact.
     */
    private fun disconnected(cause: Throwable?): SeekerConnectException =
        SeekerConnectException(
            SeekerConnectException.Code.CANCELLED,
            "Disconnected while the wallet interaction was in flight",
            cause,
        )
}
