/*
 * Keeps at most one live SeekerConnect client per role, certified and chooser. Each client is
 * built lazily under a shared lock, with its own SeekerCache key and the common Presenter. forget
 * clears both caches and drops both clients, while forgetOne does the same for a single key.
 * heldAccounts reads a cache directly without building a client. Dropped clients are disconnected
 * in fire-and-forget coroutines, and the next client call builds a fresh instance that reads
 * whatever the cache then holds.
 */
package xyz.elmetor.wik

import android.content.Context
import android.util.Log

import androidx.activity.ComponentActivity

import com.talletec.seekerconnect.DappIdentity
import com.talletec.seekerconnect.SeekerConnect
import com.talletec.seekerconnect.SeekerConnectConfig
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerConnectPresenter
import com.talletec.seekerconnect.WalletAvailability
import com.talletec.seekerconnect.android.MwaSeekerLink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide holder of the Seeker wallet clients: one certified client and one chooser
 * client, each with its own grant cache and the shared presenter.
 */
object SeekerSession {
    /** Ceiling for a wallet operation, in milliseconds. */
    const val OP_CEILING_MS = 1_800_000L

    /** Wallet URI base the chooser client connects through. */
    const val CHOOSER_FIRST_CONNECT = "https://wallet-chooser.invalid"

    /** Guard shared by wallet operations, clocked by the elapsed realtime. */
    val ops = WalletOpGuard { android.os.SystemClock.elapsedRealtime() }

    /**
     * Guards both building and dropping clients, so a forget cannot interleave with a build and
     * leave a dropped instance stored.
     */
    private val lock = Any()
    /**
     * Volatile makes a cleared or newly set reference visible across threads, and every write
     * happens inside the lock.
     */
    @Volatile private var instance: SeekerConnect<ComponentActivity>? = null
    @Volatile private var chooserInstance: SeekerConnect<ComponentActivity>? = null

    /**
     * The SDK config for a client role. `certifiedFirst` = the certified client, with no
     * wallet URI base; `false` = the chooser client, routed through [CHOOSER_FIRST_CONNECT].
     */
    fun config(certifiedFirst: Boolean = true): SeekerConnectConfig {
        // Both roles share this identity and chain, and they differ only in the wallet URI base.
        val identity = DappIdentity("Wik", "https://app.example", "favicon.ico")
        return if (certifiedFirst) {
            SeekerConnectConfig(dappIdentity = identity, chain = "solana:mainnet")
        } else {
            SeekerConnectConfig(
                dappIdentity = identity, chain = "solana:mainnet",
                walletUriBase = CHOOSER_FIRST_CONNECT,
            )
        }
    }

    fun client(ctx: Context, certifiedFirst: Boolean = true): SeekerConnect<ComponentActivity> {
        // Only the application context reaches the link and the cache, so a short-lived activity
        // passed in is not kept by a long-lived client.
        val app = ctx.applicationContext
        // Checking and storing inside one synchronized block means two threads asking for the same
        // role at once receive the same instance.
        return synchronized(lock) {
            if (certifiedFirst) {
                instance ?: SeekerConnect<ComponentActivity>(
                    config(true),
                    MwaSeekerLink(app),
                    SeekerCache(app, SeekerCache.keyFor(true)),
                    Presenter,
                ).also { instance = it }
            } else {
                chooserInstance ?: SeekerConnect<ComponentActivity>(
                    config(false),
                    MwaSeekerLink(app),
                    SeekerCache(app, SeekerCache.keyFor(false)),
                    Presenter,
                ).also { chooserInstance = it }
            }
        }
    }

    /**
     * Wallet availability as reported by the certified client; null if the check fails.
     */
    fun availability(ctx: Context): WalletAvailability? =
        try {
            // This may build the certified client as a side effect. Any exception, including one
            // thrown while building the client, becomes null, and only its class name is logged.
            client(ctx).walletAvailability()
        } catch (e: Exception) {
            Log.w(TAG, "availability check failed: ${e.javaClass.simpleName}")
            null
        }

    /**
     * Wipes both cached grants and drops both live clients, disconnecting them in the
     * background.
     */
    fun forget(ctx: Context, why: String) {
        val app = ctx.applicationContext
        // The grants live under two keys (certified and chooser); wipe both caches.
        listOf(true, false).forEach { certified ->
            try {
                SeekerCache(app, SeekerCache.keyFor(certified)).clearNow()
            } catch (e: Exception) {
                Log.w(TAG, "forget: ${e.javaClass.simpleName}")
            }
        }
        // References are swapped out under the lock but disconnected outside it, so a slow
        // disconnect never holds the lock. A client call made meanwhile already builds a new
        // instance.
        val old = synchronized(lock) {
            val both = listOfNotNull(instance, chooserInstance)
            instance = null
            chooserInstance = null
            both
        }
        old.forEach { oldClient ->
            CoroutineScope(Dispatchers.Unconfined).launch {
                try {
                    oldClient.disconnect()
                } catch (e: Exception) {
                    // Disconnecting is best effort.
                }
            }
        }
        Log.i(TAG, "wallet grant forgotten why=$why")
    }

    /**
     * The cache key to wipe before a sign-in, or `null`: only a fresh choice on the
     * chooser client clears its grant first.
     */
    fun grantKeyToClearBeforeSignIn(certifiedFirst: Boolean, freshChoice: Boolean): String? =
        if (certifiedFirst || !freshChoice) null else SeekerCache.keyFor(certifiedFirst = false)

    /**
     * Drops only the grant under [key] (a [SeekerCache.keyFor] value): wipes that cache and
     * disconnects the live client bound to it, leaving the other grant untouched.
     */
    fun forgetOne(ctx: Context, key: String, why: String) {
        val app = ctx.applicationContext
        try {
            SeekerCache(app, key).clearNow()
        } catch (e: Exception) {
            Log.w(TAG, "forget one: ${e.javaClass.simpleName}")
        }
        // Any key other than the certified key, including an unknown one, drops the chooser
        // client, while the cache under that exact key is the one cleared.
        val isCertifiedClient = key == SeekerCache.keyFor(certifiedFirst = true)
        val old = synchronized(lock) {
            // also returns the old reference before the field is nulled, so old is the dropped
            // client, or null if none was built.
            if (isCertifiedClient) instance.also { instance = null }
            else chooserInstance.also { chooserInstance = null }
        }
        old?.let { client ->
            CoroutineScope(Dispatchers.Unconfined).launch {
                try {
                    client.disconnect()
                } catch (e: Exception) {
                    // Disconnecting is best effort.
                }
            }
        }
        Log.i(TAG, "wallet grant forgotten client=${if (isCertifiedClient) "certified" else "chooser"} why=$why")
    }

    /**
     * The account addresses held by the cached grant of the given client role; empty when
     * there is no valid cached grant.
     */
    fun heldAccounts(ctx: Context, certifiedFirst: Boolean = true): List<String> =
        SeekerCache(ctx.applicationContext, SeekerCache.keyFor(certifiedFirst)).readNow()
            ?.accounts?.map { it.address } ?: emptyList()

    /**
     * Whether [held] is a nonempty set of accounts that lacks a non-blank [expected] address.
     */
    fun isForeign(expected: String, held: List<String>): Boolean =
        expected.isNotBlank() && held.isNotEmpty() && expected !in held

    /**
     * Shared by both clients, it shows no UI of its own and only logs failures.
     */
    private object Presenter : SeekerConnectPresenter {
        // The cancel callback is not used; the returned dismiss action does nothing.
        override fun interactionStarted(cancel: () -> Unit): () -> Unit = {}

        override fun interactionFailed(error: SeekerConnectException) {
            // Only the error code is logged, not the exception message.
            Log.i(TAG, "wallet interaction failed: ${error.code}")
        }
    }

    private const val TAG = "WikSeeker"
}
