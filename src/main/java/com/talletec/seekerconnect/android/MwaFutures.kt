/*
 * Turns the wallet adapter's callback-based futures into coroutine results, and sorts every
 * failure into one SeekerConnectException code. await first hooks coroutine cancellation to the
 * future. It then registers a completion callback that reads the finished future and resumes the
 * coroutine with the value or a classified error. toSeekerConnectException checks types in order,
 * so an existing SeekerConnectException passes through unchanged and remote JSON-RPC errors are
 * sorted by their numeric code.
 */
package com.talletec.seekerconnect.android

import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.solana.mobilewalletadapter.common.util.NotifyOnCompleteFuture
import com.talletec.seekerconnect.SeekerConnectException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until this [NotifyOnCompleteFuture] completes and returns its result, or fails with a
 * [SeekerConnectException] describing the terminal state. Cancellation of the calling coroutine
 * propagates to the underlying future.
 */
internal suspend fun <T> NotifyOnCompleteFuture<T>.await(): T =
  suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel(true) }
    // The cancellation hook is set up before the callback, so a coroutine cancelled while the
    // wallet is still working cancels the future with interruption rather than leaving it running.
    notifyOnComplete(
      object : NotifyOnCompleteFuture.OnCompleteCallback<NotifyOnCompleteFuture<T>> {
        override fun onComplete(future: NotifyOnCompleteFuture<T>) {
          try {
            // The callback is handed the completed future, so get() returns or throws at once
            // instead of blocking.
            val result = future.get()
            continuation.resume(result)
          } catch (e: ExecutionException) {
            // get() wraps the wallet's failure in an ExecutionException. Unwrapping it lets the
            // classifier see the real error: a remote error with code -1 becomes
            // AUTHORIZATION_DECLINED, while a wrapper with no cause falls through to WALLET_ERROR.
            continuation.resumeWithException((e.cause ?: e).toSeekerConnectException())
          } catch (e: CancellationException) {
            // A future cancelled by the hook above throws here and is classified as
            // SESSION_CLOSED.
            continuation.resumeWithException(e.toSeekerConnectException())
          }
        }
      }
    )
  }

/** Classifies a wallet/transport failure into the [SeekerConnectException] the consumer expects. */
internal fun Throwable.toSeekerConnectException(): SeekerConnectException =
  when (this) {
    is SeekerConnectException -> this
    is JsonRpc20Client.JsonRpc20RemoteException ->
      when (code) {
        // Wallet declined authorization.
        -1 -> SeekerConnectException(
          SeekerConnectException.Code.AUTHORIZATION_DECLINED,
          "The wallet declined authorization",
          this,
        )
        // Wallet declined the in-session request.
        -3,
        -4 -> SeekerConnectException(
          SeekerConnectException.Code.REQUEST_DECLINED,
          "The wallet declined the request",
          this,
        )
        // Any other remote error; the reason is kept in the message.
        else -> SeekerConnectException(
          SeekerConnectException.Code.WALLET_ERROR,
          "The wallet reported error $code: $message",
          this,
        )
      }
    is LocalAssociationScenario.ConnectionFailedException ->
      SeekerConnectException(
        SeekerConnectException.Code.ASSOCIATION_FAILED,
        "No wallet completed association",
        this,
      )
    is IOException,
    is TimeoutException,
    is CancellationException ->
      SeekerConnectException(
        SeekerConnectException.Code.SESSION_CLOSED,
        "The wallet session ended",
        this,
      )
    else ->
      SeekerConnectException(
        SeekerConnectException.Code.WALLET_ERROR,
        "The wallet request failed: ${message}",
        this,
      )
  }
