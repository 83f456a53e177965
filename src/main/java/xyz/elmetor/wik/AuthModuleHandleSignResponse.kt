/*
 * Finishes a wallet sign-in: it decodes the base58 signature and verifies it off the calling
 * thread. It then checks the account, records the sign-in, keeps the session and stores the server
 * token before it reports success. Each known exception type maps to one AuthError, and any other
 * exception maps to Unknown with its class name.
 */
package xyz.elmetor.wik

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.elmetor.wik.AuthModule.AuthError
import xyz.elmetor.wik.AuthModule.AuthException
import xyz.elmetor.wik.AuthModule.HoldException
import xyz.elmetor.wik.AuthModule.NetworkException
import xyz.elmetor.wik.AuthModule.OtherAccountException

/**
 * Verifies the wallet signature and routes the result to the callback: onAuthSuccess, or a typed
 * failure. The in-progress flag is cleared on every path.
 */
@Suppress("TooGenericExceptionCaught") // answers every failure with a typed UI outcome; all paths are handled below
internal suspend fun AuthModule.handleSignResponse(signatureB58: String?, walletPubkey: String, walletType: String, serverNonce: String, bound: Boolean) {
    try {
        // A null signature throws NullPointerException here, which reaches the last catch and is
        // reported as Unknown.
        val signatureBytes = Base58.decode(signatureB58!!)
        val baseUrl = cb.getServerBaseUrl()
        // verifySignature runs on Dispatchers.IO, and its result supplies the token, expiry,
        // account and pendingLink used below.
        val result = withContext(Dispatchers.IO) {
            verifySignature(walletPubkey, serverNonce, signatureBytes, bound)
        }
        val session = AuthSession(
            walletAddress = walletPubkey,
            deviceLabel = makeDeviceLabel(),
            jwtToken = result.token,
            jwtExpiryMs = result.expiryMs,
            walletType = walletType,
            account = result.account,
            pendingLink = result.pendingLink,
        )
        // If this call throws, no later step runs, so nothing is noted, adopted or stored.
        refuseOtherAccount(baseUrl, result, "deeplink")
        noteSignIn(baseUrl, result, "deeplink")
        adoptOrKeep(baseUrl, session, "deeplink")
        WikPrefs.setServerToken(
            appCtx,
            baseUrl,
            result.token,
            result.expiryMs,
            by = "AuthModule.handleSignResponse",
            source = "own:${AuthModule.lastExpirySource}",
        )
        SignInPicture.afterVerify(appCtx, baseUrl)
        cb.onAuthSuccess(session)
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetworkException) {
        cb.onAuthFailed(AuthError.NetworkError)
    } catch (e: HoldException) {
        Log.w("WikAuth", "verify (wallet return) refused: account on hold")
        cb.onAuthFailed(AuthError.OnHold)
    } catch (e: AuthException) {
        cb.onAuthFailed(AuthError.AuthFailed)
    } catch (e: OtherAccountException) {
        cb.onAuthFailed(AuthError.OtherAccount)
    } catch (e: Exception) {
        cb.onAuthFailed(AuthError.Unknown(e::class.java.simpleName))
    } finally {
        // Runs on success, on every failure and on cancellation alike.
        mAuthInProgress = false
    }
}
