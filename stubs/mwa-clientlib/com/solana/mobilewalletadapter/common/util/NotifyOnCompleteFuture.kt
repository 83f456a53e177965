/*
 * Stand-in for the Solana Mobile Wallet Adapter client library (kept in stubs/, not the real
 * library), answering as a wallet on the phone would: a java.util.concurrent future that can call
 * back once it completes. The stand-in wallet answers every request at once, so its futures are
 * handed out already completed.
 */
package com.solana.mobilewalletadapter.common.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/** A [Future] that tells a callback when it completes (with a value, an error or cancellation). */
interface NotifyOnCompleteFuture<T> : Future<T> {
    /**
     * Calls [callback] with this future once it is done; at once, on the calling thread, when it
     * is done already.
     */
    fun notifyOnComplete(callback: OnCompleteCallback<in NotifyOnCompleteFuture<T>>)

    /** Receives the completed future, whose get() then returns or throws without blocking. */
    interface OnCompleteCallback<F> {
        fun onComplete(future: F)
    }
}

/**
 * The one implementation: cancel(true) completes it with a CancellationException, and a failure
 * set through completeExceptionally comes out of get() wrapped in an ExecutionException.
 */
internal class SettableNotifyOnCompleteFuture<T> : CompletableFuture<T>(), NotifyOnCompleteFuture<T> {
    override fun notifyOnComplete(callback: NotifyOnCompleteFuture.OnCompleteCallback<in NotifyOnCompleteFuture<T>>) {
        whenComplete { _, _ -> callback.onComplete(this) }
    }
}

/** Runs [answer] now and returns a future completed with its value, or with what it threw. */
internal fun <T> answeredNow(answer: () -> T): NotifyOnCompleteFuture<T> =
    SettableNotifyOnCompleteFuture<T>().apply {
        try {
            complete(answer())
        } catch (e: Exception) {
            completeExceptionally(e)
        }
    }
