/*
 * The wallet sign-in module. A sign-in asks the server for a nonce, has the wallet sign the
 * sign-in message and has the server verify the signature; the answer becomes the session. The
 * wallet is reached either through the Mobile Wallet Adapter (SeekerSession's certified or chooser
 * client) or through a typed wallet's deep links (Phantom, Solflare, Backpack), whose answers come
 * back encrypted (NaClBox) through handleDeepLinkResult. The deep-link state is kept in
 * preferences, because the wallet app may outlive this process. The module also signs desktop
 * pair messages, turns verify and renewal answers into token expiries, and holds the pay types
 * the wallet pay steps share.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import com.talletec.seekerconnect.SeekerConnectException
import com.talletec.seekerconnect.SeekerWallet
import com.talletec.seekerconnect.SeekerWalletCapabilities
import com.talletec.seekerconnect.StoredAuthorization
import com.talletec.seekerconnect.WalletAvailability
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Signs the person in with a Solana wallet at the server [Callback.getServerBaseUrl] names, and
 * reports progress, success and typed failures to [cb].
 */
class AuthModule(internal val appCtx: Context, internal val cb: Callback) {

    /** What the module needs from its host and tells it. Called on the main thread. */
    interface Callback {
        /** The server the sign-in goes to. */
        fun getServerBaseUrl(): String

        /** The account [server] should answer with, or null when any account will do. */
        fun expectedAccount(server: String): String? = null

        /** Whether a session from [server] also becomes the app session. */
        fun adoptsAppSession(server: String): Boolean = true

        /** Whether a failed sign-in keeps the wallet grant (else the next one chooses afresh). */
        fun keepsWalletGrant(): Boolean = false

        fun onAuthSuccess(session: AuthSession)
        fun onAuthFailed(error: AuthError)
        fun onAuthProgress(step: AuthStep)
    }

    /** Why a sign-in failed. */
    sealed class AuthError {
        object WalletNotInstalled : AuthError()
        object UserCancelled : AuthError()
        object NetworkError : AuthError()
        object AuthFailed : AuthError()
        object OnHold : AuthError()
        object OtherAccount : AuthError()
        /** Anything else; [what] names it (an exception class or a wallet code). */
        data class Unknown(val what: String) : AuthError()
    }

    /** The steps a sign-in reports while it runs. */
    enum class AuthStep { CONNECTING_WALLET, REQUESTING_NONCE, SIGNING_NONCE, VERIFYING }

    /** The server could not be reached (or failed on its side). */
    class NetworkException(cause: Throwable? = null) : Exception(cause)
    /** The server refused the signature or the wallet. */
    class AuthException(why: String) : Exception(why)
    /** The server refused because the account is on hold. */
    class HoldException : Exception("account_on_hold")
    /** The server answered for another account than the one this step expects. */
    class OtherAccountException : Exception("other_account")
    /** The wallet answered a signing request with something unusable. */
    class SignException(why: String) : Exception(why)
    /** The wallet did not authorize the wallet expected here. */
    class WrongWalletException : Exception("wrong_wallet")
    /** A pay step was refused before anything was signed; [code] is its error word. */
    class PayRefused(val code: String) : Exception(code)

    /** The sign-in message to sign; [bound] marks a message that names the server it is for. */
    class SignInPayload(val message: String, val bound: Boolean)

    /** The server's verify answer. [named] = the answer named the account it signed in. */
    class VerifyResult(
        val token: String,
        val expiryMs: Long,
        val account: String,
        val named: Boolean,
        val pendingLink: String?,
    )

    /** One wallet request's two signatures: the sign-in message's and the pair message's. */
    class JoinSigned(val nonce: String, val isNewUser: Boolean, val signIn: ByteArray, val bound: ByteArray)

    /** The outcome of signing a desktop pair message. */
    sealed class PairSign {
        class Signed(val wallet: String, val signatureB58: String) : PairSign()
        class Failed(val why: String) : PairSign()
        object Cancelled : PairSign()
        object NoWallet : PairSign()
        object WrongWallet : PairSign()
        object Busy : PairSign()
        object Timeout : PairSign()
        object NotAdmitted : PairSign()
        object Unreachable : PairSign()
    }

    /** The server side of one payment: what to pay, where to relay, whom to tell. */
    interface PayHost {
        /** The plan for [payer] (blocking; called off the main thread). */
        fun prepare(payer: String): PayPlan
        /** Relays a signed transaction; returns its signature (blocking). */
        fun relay(signedTxBase64: String): String
        fun onPaySubmitted(signature: String)
        fun onPayFailed(code: String)
    }

    /**
     * What the wallet pays: a transfer built here from the fields, or, when [signedTxBase64] is
     * given, the server's prebuilt transaction as it is.
     */
    class PayPlan(
        val currency: String,
        val destination: String,
        val tokenAccount: String,
        val memo: String,
        val lamports: Long,
        val token: Long,
        val blockhash: String,
        val sourceAccount: String,
        signedTxBase64: String = "",
    ) {
        val txB64: String = signedTxBase64
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Set while a sign-in runs, so a second one is not begun meanwhile. */
    internal var mAuthInProgress = false
    /** Set while a payment runs. */
    internal var mPayInProgress = false
    /** Whether the last verify answer named its account. */
    var lastVerifyNamedAccount = false
        private set

    private var mSession: AuthSession? = null
    private var mWalletType = Wallets.SEED_VAULT

    private fun prefs() = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Reads the signed-in wallet's type. */
    fun loadPrefs() {
        mWalletType = prefs().getString(K_TYPE, Wallets.SEED_VAULT) ?: Wallets.SEED_VAULT
    }

    /** Makes this module the one that receives wallet deep links; one that came meanwhile is handled now. */
    fun register() {
        active = this
        pendingLink?.let { pendingLink = null; onDeepLink(it) }
    }

    fun unregister() {
        if (active === this) active = null
    }

    /** The wallet type of the signed-in wallet ([Wallets] type names). */
    fun walletType(): String = mWalletType

    /** Whether a Mobile Wallet Adapter wallet can be reached on this device. */
    fun anyMwaWallet(): Boolean = SeekerSession.availability(appCtx) == WalletAvailability.AVAILABLE

    /** Whether the certified client (the device's own wallet, no chooser) reaches a wallet. */
    fun seekerCertified(): Boolean = anyMwaWallet()

    /** Whether the signed-in wallet can sign a pair message here: only through an MWA wallet. */
    fun canSignPair(): Boolean = walletType() == Wallets.SEED_VAULT && anyMwaWallet()

    /**
     * The session of the signed-in wallet: the last sign-in's, else the stored one (the server's
     * own token, or the app session). Throws when nothing is signed in.
     */
    fun getSession(): AuthSession {
        mSession?.let { return it }
        val own = WikPrefs.tokenFor(appCtx, cb.getServerBaseUrl())
        val token = own.ifBlank { WikPrefs.getJwtToken(appCtx) }
        val expiry = if (own.isNotBlank()) jwtExpMs(own) ?: (System.currentTimeMillis() + VouchClient.DEFAULT_LIFE_MS)
            else WikPrefs.getJwtExpiry(appCtx)
        return AuthSession(WikPrefs.getWalletAddress(appCtx), makeDeviceLabel(), token, expiry, walletType())
    }

    // ── Sign-in ─────────────────────────────────────────────────────────────────────────────

    /** Starts a sign-in the way [via] names (a SignInLoop VIA_ value or a typed wallet). */
    fun startAuth(via: String) {
        when (via) {
            Wallets.PHANTOM -> startPhantomAuth()
            Wallets.SOLFLARE -> startSolflareAuth()
            Wallets.BACKPACK -> startBackpackAuth()
            // The MWA ways need the activity the wallet returns to: the callback is it.
            SignInLoop.VIA_CERTIFIED -> startAuth(cb as ComponentActivity, true)
            else -> startAuth(cb as ComponentActivity, fresh = true)
        }
    }

    /**
     * Signs in through the Mobile Wallet Adapter: the [certified] client, or the chooser client,
     * whose grant is dropped first when [fresh] asks for a new choice of wallet.
     */
    fun startAuth(host: ComponentActivity, certified: Boolean = false, fresh: Boolean = false) {
        if (mAuthInProgress) return
        mAuthInProgress = true
        SignInPicture.atSignInStart(appCtx)
        SeekerSession.grantKeyToClearBeforeSignIn(certified, fresh)?.let {
            SeekerSession.forgetOne(appCtx, it, "fresh choice")
        }
        val origin = cb.getServerBaseUrl()
        scope.launch {
            // One wallet session: pick the account, fetch its nonce, have the message signed.
            val step: suspend (SeekerWallet, StoredAuthorization) -> Signed = { wallet, auth ->
                val expected = cb.expectedAccount(origin)
                val account = auth.accounts.firstOrNull { it.address == expected } ?: auth.accounts.first()
                val address = SeekerSign.claimedWallet(account)
                cb.onAuthProgress(AuthStep.REQUESTING_NONCE)
                val (nonce, isNewUser) = withContext(Dispatchers.IO) { fetchNonceAt(origin, address) }
                val payload = signInPayload(origin, nonce, isNewUser)
                cb.onAuthProgress(AuthStep.SIGNING_NONCE)
                val bytes = payload.message.toByteArray(Charsets.UTF_8)
                val sig = wallet.signMessages(listOf(address), listOf(bytes)).firstOrNull()
                    ?: throw SignException("Wallet returned no signature")
                Signed(address, nonce, payload.bound, SeekerSign.signatureOf(sig, bytes))
            }
            val signed = try {
                cb.onAuthProgress(AuthStep.CONNECTING_WALLET)
                SeekerSession.client(appCtx, certified).transact(host, step)
            } catch (e: CancellationException) {
                mAuthInProgress = false
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "mwa sign-in failed before verify: ${e.javaClass.simpleName}")
                if (!cb.keepsWalletGrant()) SeekerSession.forgetOne(appCtx, SeekerCache.keyFor(certified), "sign-in failed")
                mAuthInProgress = false
                cb.onAuthFailed(errorOf(e))
                return@launch
            }
            cb.onAuthProgress(AuthStep.VERIFYING)
            handleSignResponse(Base58.encode(signed.signature), signed.address, Wallets.SEED_VAULT, signed.nonce, signed.bound)
        }
    }

    private class Signed(val address: String, val nonce: String, val bound: Boolean, val signature: ByteArray)

    fun startPhantomAuth() = startDeeplinkAuth(Wallets.PHANTOM)
    fun startSolflareAuth() = startDeeplinkAuth(Wallets.SOLFLARE)
    fun startBackpackAuth() = startDeeplinkAuth(Wallets.BACKPACK)

    /**
     * Opens the typed wallet's connect link with a fresh encryption key; the answer comes back
     * through [handleDeepLinkResult].
     */
    private fun startDeeplinkAuth(type: String) {
        if (mAuthInProgress) return
        val spec = Wallets.of(type) ?: return
        if (!Wallets.isInstalled(appCtx, type)) {
            cb.onAuthFailed(AuthError.WalletNotInstalled)
            return
        }
        mAuthInProgress = true
        SignInPicture.atSignInStart(appCtx)
        val keys = NaClBox.keyPair()
        prefs().edit().clear()
            .putString(K_TYPE, mWalletType)
            .putString(K_DL_TYPE, type)
            .putString(K_DL_SECRET, Base58.encode(keys.secretKey))
            .putString(K_DL_PUBLIC, Base58.encode(keys.publicKey))
            .apply()
        cb.onAuthProgress(AuthStep.CONNECTING_WALLET)
        val uri = Uri.parse("${spec.deeplinkBase}/connect").buildUpon()
            .appendQueryParameter("app_url", WikConstants.ACCOUNT_HUB_ORIGIN)
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(keys.publicKey))
            .appendQueryParameter("redirect_link", "$DEEPLINK_SCHEME://$DL_HOST/$DL_CONNECT")
            .appendQueryParameter("cluster", "mainnet-beta")
            .build()
        openWallet(uri)
    }

    private fun openWallet(uri: Uri) {
        awaitingWallet = true
        appCtx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The person came back from the wallet without an answer. */
    fun onDeeplinkAbandoned() {
        if (!mAuthInProgress) return
        mAuthInProgress = false
        cb.onAuthFailed(AuthError.UserCancelled)
    }

    /** A wallet answer: the connect answer leads to the sign request, the sign answer to verify. */
    private fun onDeepLink(uri: Uri) {
        awaitingWallet = false
        val p = prefs()
        val type = p.getString(K_DL_TYPE, "") ?: ""
        val spec = Wallets.of(type)
        if (spec == null) {
            Log.w(TAG, "wallet answer without a deep-link sign-in in progress -- ignored")
            return
        }
        mAuthInProgress = true
        uri.getQueryParameter("errorCode")?.let { code ->
            Log.w(TAG, "$type answered error $code ${uri.getQueryParameter("errorMessage") ?: ""}")
            mAuthInProgress = false
            // 4001: the person rejected the request in the wallet.
            cb.onAuthFailed(if (code == "4001") AuthError.UserCancelled else AuthError.Unknown("wallet_$code"))
            return
        }
        scope.launch {
            try {
                if (uri.lastPathSegment == DL_CONNECT) connected(uri, spec) else signedByWallet(uri, type)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "$type answer failed: ${e.javaClass.simpleName}")
                mAuthInProgress = false
                cb.onAuthFailed(errorOf(e))
            }
        }
    }

    /** The connect answer: keeps the wallet's key and session, fetches the nonce, asks for the signature. */
    private suspend fun connected(uri: Uri, spec: Wallets.Spec) {
        val p = prefs()
        val walletKey = uri.getQueryParameter(spec.encKeyParam) ?: throw SignException("no wallet key")
        val data = open(uri, walletKey)
        val pubkey = data.optString("public_key", "")
        val session = data.optString("session", "")
        val origin = cb.getServerBaseUrl()
        cb.onAuthProgress(AuthStep.REQUESTING_NONCE)
        val (nonce, isNewUser) = withContext(Dispatchers.IO) { handleConnectResponseNonce(pubkey) }
        val payload = signInPayload(origin, nonce, isNewUser)
        p.edit().putString(K_DL_WALLET_KEY, walletKey).putString(K_DL_ADDRESS, pubkey)
            .putString(K_DL_NONCE, nonce).putBoolean(K_DL_BOUND, payload.bound).apply()
        val body = JSONObject()
            .put("message", Base58.encode(payload.message.toByteArray(Charsets.UTF_8)))
            .put("session", session)
            .put("display", "utf8")
        val boxNonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val sealed = box(walletKey).box(body.toString().toByteArray(Charsets.UTF_8), boxNonce)
            ?: throw SignException("sign request not sealed")
        cb.onAuthProgress(AuthStep.SIGNING_NONCE)
        openWallet(Uri.parse("${spec.deeplinkBase}/signMessage").buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", p.getString(K_DL_PUBLIC, ""))
            .appendQueryParameter("nonce", Base58.encode(boxNonce))
            .appendQueryParameter("redirect_link", "$DEEPLINK_SCHEME://$DL_HOST/$DL_SIGN")
            .appendQueryParameter("payload", Base58.encode(sealed))
            .build())
    }

    /** The sign answer: the signature goes to the server with the stored nonce. */
    private suspend fun signedByWallet(uri: Uri, type: String) {
        val p = prefs()
        val data = open(uri, p.getString(K_DL_WALLET_KEY, "") ?: "")
        val address = p.getString(K_DL_ADDRESS, "") ?: ""
        val nonce = p.getString(K_DL_NONCE, "") ?: ""
        val bound = p.getBoolean(K_DL_BOUND, false)
        // The round trip is over: the key and the wallet session are not kept.
        p.edit().clear().putString(K_TYPE, mWalletType).apply()
        cb.onAuthProgress(AuthStep.VERIFYING)
        handleSignResponse(data.optString("signature", "").ifBlank { null }, address, type, nonce, bound)
    }

    /** Opens the encrypted `data` of a wallet answer sealed with [walletKey]. */
    private fun open(uri: Uri, walletKey: String): JSONObject {
        val nonce = Base58.decode(uri.getQueryParameter("nonce") ?: "")
        val data = Base58.decode(uri.getQueryParameter("data") ?: "")
        val plain = box(walletKey).open(data, nonce) ?: throw SignException("wallet answer not opened")
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    private fun box(walletKey: String) =
        NaClBox.Box(Base58.decode(walletKey), Base58.decode(prefs().getString(K_DL_SECRET, "") ?: ""))

    /** The AuthError a failed wallet or server step maps to. */
    private fun errorOf(e: Exception): AuthError = when (e) {
        is NetworkException -> AuthError.NetworkError
        is HoldException -> AuthError.OnHold
        is AuthException -> AuthError.AuthFailed
        is OtherAccountException -> AuthError.OtherAccount
        is SeekerConnectException -> when (e.code) {
            SeekerConnectException.Code.NO_WALLET_FOUND -> AuthError.WalletNotInstalled
            SeekerConnectException.Code.AUTHORIZATION_DECLINED,
            SeekerConnectException.Code.REQUEST_DECLINED,
            SeekerConnectException.Code.CANCELLED -> AuthError.UserCancelled
            else -> AuthError.Unknown(e.code.name)
        }
        else -> AuthError.Unknown(e.javaClass.simpleName)
    }

    // ── Server ──────────────────────────────────────────────────────────────────────────────

    /** The sign-in nonce for [wallet] at the sign-in server, and whether the wallet is new there. */
    fun fetchNonce(wallet: String): Pair<String, Boolean> = fetchNonceAt(cb.getServerBaseUrl(), wallet)

    /** `POST {origin}/auth/nonce`: the nonce for [wallet] and whether it is a new user. Blocking. */
    fun fetchNonceAt(origin: String, wallet: String): Pair<String, Boolean> {
        val d = post(origin, "/auth/nonce", JSONObject().put("wallet", wallet))
        val nonce = d.optString("nonce", "")
        if (nonce.isBlank()) throw AuthException("no nonce")
        return nonce to d.optBoolean("new_user", false)
    }

    /** The text the wallet signs to sign in at [origin]; the server rebuilds it to verify. */
    fun signInMessageFor(origin: String, nonce: String, isNewUser: Boolean): String =
        (if (isNewUser) "Create a Wik account\n" else "Sign in to Wik\n") +
            (if (origin.isNotBlank()) "Server: ${RoomRegistry.hostOf(origin)}\n" else "") +
            "Nonce: $nonce"

    private fun signInPayload(origin: String, nonce: String, isNewUser: Boolean) =
        SignInPayload(signInMessageFor(origin, nonce, isNewUser), origin.isNotBlank())

    /** Has the sign-in server verify [signature] of the sign-in message over [nonce]. Blocking. */
    fun verifySignature(wallet: String, nonce: String, signature: ByteArray, bound: Boolean): VerifyResult =
        verify(cb.getServerBaseUrl(), wallet, JSONObject()
            .put("wallet", wallet).put("nonce", nonce)
            .put("signature", Base58.encode(signature)).put("bound", bound)
            .put("device_label", makeDeviceLabel()))

    /**
     * Has [origin] verify a join: the sign-in signature [signIn] over [nonce] and the pair
     * signature [bound] made in the same wallet request. Blocking.
     */
    fun verifyAt(origin: String, wallet: String, nonce: String, signIn: ByteArray, bound: ByteArray): VerifyResult =
        verify(origin, wallet, JSONObject()
            .put("wallet", wallet).put("nonce", nonce)
            .put("signature", Base58.encode(signIn)).put("bound", true)
            .put("pair_signature", Base58.encode(bound))
            .put("device_label", makeDeviceLabel()))

    private fun verify(origin: String, wallet: String, body: JSONObject): VerifyResult {
        val d = post(origin, "/auth/verify", body)
        val token = d.optString("token", "")
        if (token.isBlank()) throw AuthException("no token")
        val account = d.optString("account", "")
        return VerifyResult(
            token, tokenExpiryMs(d, "verify"), account.ifBlank { wallet }, account.isNotBlank(),
            d.optString("pending_link", "").ifBlank { null },
        )
    }

    /** An unbearered POST; refusals and failures become the typed exceptions. */
    private fun post(origin: String, path: String, body: JSONObject): JSONObject = try {
        // A blank bearer sends no token and keeps the call at [origin] (no hub routing).
        WikApi.call(appCtx, origin.trimEnd('/'), "POST", path, body, bearer = "")
    } catch (e: ApiError) {
        throw when {
            e.error == "account_on_hold" -> HoldException()
            e.code >= 500 -> NetworkException(e)
            else -> AuthException(e.error)
        }
    } catch (e: IOException) {
        throw NetworkException(e)
    }

    /** `POST {server}/me/confirm-link`: binds the pending wallet; the answer, or null. Blocking. */
    fun confirmLink(server: String, token: String): JSONObject? = try {
        WikApi.call(appCtx, server.trimEnd('/'), "POST", "/me/confirm-link", JSONObject(), bearer = token)
    } catch (e: Exception) {
        Log.w(TAG, "confirm-link failed at ${RoomRegistry.hostOf(server)}: ${e.javaClass.simpleName}")
        null
    }

    /** Offers the step's [token] to the sibling address [url]; a SignInLoop CARRY_ value. Blocking. */
    fun carrySession(url: String, token: String, expiryMs: Long): Int =
        WikApi.carryOwnToken(appCtx, url, token, expiryMs)

    /** This device's label, as the server shows it among the account's devices. */
    internal fun makeDeviceLabel(): String =
        WikPrefs.getWalletLabel(appCtx).ifBlank { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }

    /** Throws when [baseUrl] answered for another account than this step expects. */
    internal fun refuseOtherAccount(baseUrl: String, result: VerifyResult, via: String) {
        val answered = SignInLoop.answeredAccount(result.named, result.account)
        if (SignInLoop.discardsOtherAccount(RoomRegistry.isHubOrigin(baseUrl), cb.expectedAccount(baseUrl),
                answered, result.pendingLink != null)) {
            Log.w(TAG, "signin $via: ${RoomRegistry.hostOf(baseUrl)} answered for another account -- discarded")
            throw OtherAccountException()
        }
    }

    /** Records which account [baseUrl] signed in, unless the answer is a pending link of its owner. */
    internal fun noteSignIn(baseUrl: String, result: VerifyResult, via: String) {
        SignInLoop.noteSignIn(
            SignInLoop.VerifyFacts(result.named, result.account, result.pendingLink),
            { AccountScope.ownerOf(appCtx, baseUrl) },
            { lastVerifyNamedAccount = it },
            { Log.i(TAG, "signin $via: pending link of the owner kept at ${RoomRegistry.hostOf(baseUrl)}") },
            { account ->
                AccountScope.noteAnswer(appCtx, baseUrl, account, result.token, via)
                WikPush.noteAccount(appCtx, baseUrl, account, "signin_$via")
            },
            { Log.i(TAG, "signin $via: ${RoomRegistry.hostOf(baseUrl)} named no account -- owner kept") },
        )
    }

    /**
     * Keeps [session] as this module's; it also becomes the app session (wallet, label, JWT) when
     * the callback adopts it and [baseUrl] is trusted, else it stays that server's own.
     */
    internal fun adoptOrKeep(baseUrl: String, session: AuthSession, via: String) {
        mSession = session
        if (cb.adoptsAppSession(baseUrl) && RoomRegistry.isTrustedOrigin(appCtx, baseUrl)) {
            WikPrefs.setJwtToken(appCtx, session.jwtToken)
            WikPrefs.setJwtExpiry(appCtx, session.jwtExpiryMs)
            WikPrefs.setWalletAddress(appCtx, session.walletAddress)
            WikPrefs.setWalletLabel(appCtx, session.deviceLabel)
            mWalletType = session.walletType
            prefs().edit().putString(K_TYPE, mWalletType).apply()
            ServerSessionVerdict.log(appCtx, "app session written by sign-in ($via) at " +
                RoomRegistry.hostOf(baseUrl) + " expiry=" + ServerSessionVerdict.iso(session.jwtExpiryMs))
        } else {
            ServerSessionVerdict.log(appCtx, "sign-in ($via) at " + RoomRegistry.hostOf(baseUrl) +
                " kept as that server's own session only")
        }
        AccountHubEntry.offer(appCtx, baseUrl)
    }

    // ── Pair signing ────────────────────────────────────────────────────────────────────────

    /** Has the signed-in [wallet] sign the pair [message]; [done] gets the outcome on the main thread. */
    fun signPair(host: ComponentActivity, wallet: String, message: String, done: (PairSign) -> Unit) =
        walletOp(done) {
            PairSign.Signed(wallet, Base58.encode(SignPairResult(this, seekerCertified(), host, message, wallet)()))
        }

    /**
     * Signs in at [origin] and signs the pair [message] in one wallet request (a server without a
     * held session); the new session is kept as [origin]'s own.
     */
    fun signJoinPair(host: ComponentActivity, wallet: String, origin: String, message: String, done: (PairSign) -> Unit) =
        walletOp(done) {
            val two = joinSignedResult(this, seekerCertified(), host, origin, message, wallet)
            val result = withContext(Dispatchers.IO) { verifiedJoin(this@AuthModule, origin, wallet, two) }
            WikPrefs.setServerToken(appCtx, origin, result.token, result.expiryMs,
                "AuthModule.signJoinPair", "own:$lastExpirySource")
            PairSign.Signed(wallet, Base58.encode(two.bound))
        }

    /** Runs one wallet round trip under the shared guard and maps its failures to [PairSign]. */
    private fun walletOp(done: (PairSign) -> Unit, op: suspend () -> PairSign) {
        val token = Any()
        var job: kotlinx.coroutines.Job? = null
        if (!SeekerSession.ops.acquire(token, SeekerSession.OP_CEILING_MS) { jobAlive(job) }) {
            done(PairSign.Busy)
            return
        }
        job = scope.launch {
            val outcome = try {
                withTimeout(SeekerSession.OP_CEILING_MS) { op() }
            } catch (e: TimeoutCancellationException) {
                PairSign.Timeout
            } catch (e: CancellationException) {
                SeekerSession.ops.release(token)
                throw e
            } catch (e: WrongWalletException) {
                PairSign.WrongWallet
            } catch (e: NetworkException) {
                PairSign.Unreachable
            } catch (e: AuthException) {
                PairSign.NotAdmitted
            } catch (e: HoldException) {
                PairSign.NotAdmitted
            } catch (e: SeekerConnectException) {
                when (e.code) {
                    SeekerConnectException.Code.NO_WALLET_FOUND -> PairSign.NoWallet
                    SeekerConnectException.Code.AUTHORIZATION_DECLINED,
                    SeekerConnectException.Code.REQUEST_DECLINED,
                    SeekerConnectException.Code.CANCELLED -> PairSign.Cancelled
                    else -> PairSign.Failed(e.code.name)
                }
            } catch (e: Exception) {
                PairSign.Failed(e.javaClass.simpleName)
            }
            SeekerSession.ops.release(token)
            done(outcome)
        }
    }

    // ── Pay ─────────────────────────────────────────────────────────────────────────────────

    /** The wallet's capabilities read now, or [cached] when the wallet does not answer. */
    suspend fun freshCapabilities(wallet: SeekerWallet, cached: SeekerWalletCapabilities): SeekerWalletCapabilities =
        try {
            wallet.getCapabilities()
        } catch (e: SeekerConnectException) {
            Log.w(TAG, "capabilities not read (${e.code}) -- the cached ones are used")
            cached
        }

    /** The transaction versions [caps] lists ("legacy", "0"), remembered for [address]. */
    fun rememberTxVersions(caps: SeekerWalletCapabilities, address: String): List<String> {
        val versions = caps.supportedTransactionVersions.map { it.toString() }
        txVersions[address] = versions
        return versions
    }

    /**
     * The transaction the wallet signs for [plan]: the server's prebuilt one, else a legacy SOL or
     * token transfer from [payer] built here (every wallet signs legacy, whatever [versions] lists).
     */
    fun payableBytes(plan: PayPlan, payer: ByteArray, versions: List<String>): ByteArray {
        if (plan.txB64.isNotEmpty()) return android.util.Base64.decode(plan.txB64, android.util.Base64.DEFAULT)
        Log.i(TAG, "pay tx built here currency=${plan.currency} versions=$versions")
        return if (plan.currency == "sol") {
            SolanaTx.transferSol(payer, plan.destination, plan.memo, plan.lamports, plan.blockhash)
        } else {
            SolanaTx.transferToken(payer, plan.sourceAccount, plan.tokenAccount, plan.memo, plan.token, plan.blockhash)
        }
    }

    /** The pay error word for a failed pay step. */
    fun payCodeOf(e: Exception): String = when (e) {
        is PayRefused -> e.code
        is ApiError -> e.error
        is SeekerConnectException -> when (e.code) {
            SeekerConnectException.Code.NO_WALLET_FOUND -> "missing_wallet"
            SeekerConnectException.Code.AUTHORIZATION_DECLINED,
            SeekerConnectException.Code.REQUEST_DECLINED,
            SeekerConnectException.Code.CANCELLED -> "refused"
            else -> "failed"
        }
        is IOException -> "unavailable"
        else -> "failed"
    }

    companion object {
        private const val TAG = "WikAuth"
        private const val PREFS = "wik_auth"
        private const val K_TYPE = "wallet_type"
        private const val K_DL_TYPE = "dl_type"
        private const val K_DL_SECRET = "dl_secret"
        private const val K_DL_PUBLIC = "dl_public"
        private const val K_DL_WALLET_KEY = "dl_wallet_key"
        private const val K_DL_ADDRESS = "dl_address"
        private const val K_DL_NONCE = "dl_nonce"
        private const val K_DL_BOUND = "dl_bound"

        /** The scheme of the wallets' redirect links back into the app. */
        internal const val DEEPLINK_SCHEME = "wik"
        private const val DL_HOST = "wallet"
        private const val DL_CONNECT = "connect"
        private const val DL_SIGN = "sign"

        /** Where the last [tokenExpiryMs] took its expiry from. */
        @Volatile var lastExpirySource = ""
            private set

        /** The module receiving wallet deep links, and a link that came before one registered. */
        private var active: AuthModule? = null
        private var pendingLink: Uri? = null
        /** A typed wallet was opened and has not answered yet. */
        private var awaitingWallet = false

        private val txVersions = java.util.concurrent.ConcurrentHashMap<String, List<String>>()

        /** A wallet's answer arrived through a deep link. */
        fun handleDeepLinkResult(data: Uri) {
            val module = active
            if (module == null) pendingLink = data else module.onDeepLink(data)
        }

        /** True when the screen resumes while a wallet was opened and has not answered. */
        fun shouldResetOnResume(): Boolean = awaitingWallet && pendingLink == null

        fun resetDeeplinkState() {
            awaitingWallet = false
        }

        /**
         * The expiry of the token in [d]: its `token_expires_in` seconds, else the token's own
         * `exp` claim, else a week. [site] names the caller in the log.
         */
        fun tokenExpiryMs(d: JSONObject, site: String): Long {
            val now = System.currentTimeMillis()
            val seconds = d.optLong(VouchClient.K_EXPIRES_IN, 0L)
            val claim = jwtExpMs(d.optString("token", ""))
            val (expiry, source) = when {
                seconds > 0 -> now + seconds * 1000 to "expires_in"
                claim != null -> claim to "jwt_exp"
                else -> now + VouchClient.DEFAULT_LIFE_MS to "default"
            }
            lastExpirySource = source
            Log.i(TAG, "token expiry site=$site source=$source at=${ServerSessionVerdict.iso(expiry)}")
            return expiry
        }

        /** The `exp` claim of a JWT in ms, or null when [token] is no readable JWT. */
        private fun jwtExpMs(token: String): Long? = try {
            val parts = token.split('.')
            if (parts.size < 2) null else {
                val flags = android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
                val exp = JSONObject(String(android.util.Base64.decode(parts[1], flags), Charsets.UTF_8)).optLong("exp", 0L)
                if (exp > 0) exp * 1000 else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
