/*
 * Wraps passkey registration and sign-in through Credential Manager so callers get a single
 * Outcome value instead of exceptions. Both create and get build a fresh CredentialManager and
 * hand the caller's request JSON to the OS. They then check the response type and pass the
 * response JSON to PasskeyJson for parsing. Results collapse into Cancelled, Ok, or Failed
 * carrying a class name or fixed code. Only coroutine cancellation escapes as an exception.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.util.Log
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.CancellationException

/** The OS passkey bridge: creates and uses passkeys through Jetpack Credentials (Android
 *  Credential Manager). Failures carry the exception type as `why`. */
object PasskeyClient {

    /** The bridge's terminal result. */
    sealed class Outcome {
        /** The user dismissed the sheet. */
        object Cancelled : Outcome()
        /**
         * Holds the two strings taken from the PasskeyJson parse result.
         */
        data class Ok(val credential: String, val credentialId: String) : Outcome()
        /** Every other error: `why` is the exception's simple class name or a fixed shape code. */
        data class Failed(val why: String) : Outcome()
    }

    /** Register a new passkey from the given request JSON. Returns [Outcome.Ok], or an [Outcome]
     *  naming the failure. */
    suspend fun create(activity: Activity, requestJson: String): Outcome = try {
        val manager = CredentialManager.create(activity)
        val request = CreatePublicKeyCredentialRequest(requestJson)
        // Suspends until the user completes or dismisses the system sheet, which the activity
        // hosts.
        val resp = manager.createCredential(activity, request)
        if (resp is CreatePublicKeyCredentialResponse) {
            val rjson = resp.registrationResponseJson
            // A null parse falls through the elvis operator to a fixed shape code.
            PasskeyJson.registration(rjson)?.let { (credential, credentialId) -> Outcome.Ok(credential, credentialId) }
                ?: Outcome.Failed("registration_shape")
        } else {
            Outcome.Failed("not_a_public_key_response")
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is this exception type and must propagate. It extends
        // IllegalStateException, so without this clause it would be swallowed by the
        // RuntimeException catch below.
        throw e
    } catch (e: CreateCredentialCancellationException) {
        // CreateCredentialCancellationException subclasses CreateCredentialException, so this
        // catch must come first or a dismissal would be reported as Failed.
        Outcome.Cancelled
    } catch (e: CreateCredentialException) {
        // Log only the exception type, never its message.
        Log.w("WikAccount", "passkey create failed type=${e.javaClass.simpleName}")
        Outcome.Failed(e.javaClass.simpleName)
    } catch (e: RuntimeException) {
        // Errors outside the CreateCredentialException hierarchy are reported the same way.
        Log.w("WikAccount", "passkey create threw type=${e.javaClass.simpleName}")
        Outcome.Failed(e.javaClass.simpleName)
    }

    /** Sign in with an existing passkey from the given request JSON, which is handed to the OS
     *  unchanged. [needUserHandle] is passed on to the assertion parser. Returns [Outcome.Ok], or an
     *  [Outcome] naming the failure. */
    suspend fun get(activity: Activity, requestJson: String, needUserHandle: Boolean): Outcome = try {
        val manager = CredentialManager.create(activity)
        val option = GetPublicKeyCredentialOption(requestJson)
        // The request carries only this option, so only a public key credential is requested.
        val request = GetCredentialRequest(listOf(option))
        val resp = manager.getCredential(activity, request)
        // Only a PublicKeyCredential result is accepted.
        val cred = resp.credential
        if (cred is PublicKeyCredential) {
            val rjson = cred.authenticationResponseJson
            // needUserHandle only affects parsing; a null result becomes the assertion_shape
            // failure.
            PasskeyJson.assertion(rjson, needUserHandle)?.let { (credential, credentialId) -> Outcome.Ok(credential, credentialId) }
                ?: Outcome.Failed("assertion_shape")
        } else {
            Outcome.Failed("not_a_public_key_credential")
        }
    } catch (e: CancellationException) {
        // Same reason as in create: cancellation must outrank the RuntimeException catch.
        throw e
    } catch (e: GetCredentialCancellationException) {
        // Placed before GetCredentialException, its superclass, so a dismissal stays distinct from
        // errors.
        Outcome.Cancelled
    } catch (e: GetCredentialException) {
        // Log only the exception type, never its message.
        Log.w("WikAccount", "passkey get failed type=${e.javaClass.simpleName}")
        Outcome.Failed(e.javaClass.simpleName)
    } catch (e: RuntimeException) {
        // Like create, this logs only the type name, never the message.
        Log.w("WikAccount", "passkey get threw type=${e.javaClass.simpleName}")
        Outcome.Failed(e.javaClass.simpleName)
    }
}
