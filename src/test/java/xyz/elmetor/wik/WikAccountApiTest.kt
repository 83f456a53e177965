/*
 * Checks WikAccountApi's pure helpers. It maps server error codes to string keys and resources
 * after load, and sorts an HTTP status and body into an Answer. It then maps that Answer to an
 * import step and reads the "via" claim from a token's middle part.
 */
package xyz.elmetor.wik

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WikAccountApiTest {
    @Test
    fun serverErrorCodesMapToTheirMessages() {
        // load is called with the application before any key is looked up.
        WikAccountApi.load(RuntimeEnvironment.getApplication())
        assertEquals("account_err_taken", WikAccountApi.keyOf("username_taken"))
        assertEquals("error_account_on_hold", WikAccountApi.keyOf("account_on_hold"))
        // An unknown code gives KEY_FALLBACK, not an exception.
        assertEquals(WikAccountApi.KEY_FALLBACK, WikAccountApi.keyOf("no_such_code"))
        assertEquals(R.string.account_err_taken, WikAccountApi.stringRes("account_err_taken"))
    }

    @Test
    fun classifiesTheServersAnswer() {
        val ok = WikAccountApi.classify(200, """{"outcome":"existing"}""")
        assertTrue(ok is WikAccountApi.Answer.Ok)
        assertEquals(WikAccountApi.ImportStep.LOGIN, WikAccountApi.importStep(ok))
        // A 200 whose body is not JSON is still an Err, with bad_request. A 404 with no body is an
        // Err with not_found.
        assertEquals(WikAccountApi.Answer.Err(200, "bad_request"), WikAccountApi.classify(200, "<html>"))
        assertEquals(WikAccountApi.Answer.Err(404, "not_found"), WikAccountApi.classify(404, null))
        val taken = WikAccountApi.classify(409, """{"error":"username_taken","retry_ms":1500}""")
        // retry_ms 1500 is kept as the Long 1500L in the Err.
        assertEquals(WikAccountApi.Answer.Err(409, "username_taken", 1500L), taken)
        assertEquals(WikAccountApi.ImportStep.NAME, WikAccountApi.importStep(taken))
        // A created account without a token is a failure, not an adoption.
        assertEquals(WikAccountApi.ImportStep.FAILED,
            WikAccountApi.importStep(WikAccountApi.classify(200, """{"outcome":"created"}""")))
        assertEquals(WikAccountApi.ImportStep.ADOPT,
            WikAccountApi.importStep(WikAccountApi.classify(200, """{"outcome":"created","token":"t"}""")))
    }

    @Test
    fun readsTheViaOfATokensPayload() {
        // Builds a three-part dotted token with a URL-safe Base64 payload in the middle; for
        // example, {"via":"wallet"} becomes h.<base64>.s.
        fun token(payload: String) = "h." +
            Base64.getUrlEncoder().encodeToString(payload.toByteArray()) + ".s"
        assertEquals("wallet", WikAccountApi.viaOf(token("""{"via":"wallet"}""")))
        assertTrue(WikAccountApi.needsWalletFirst(token("""{"via":"wallet"}""")))
        assertFalse(WikAccountApi.needsWalletFirst(token("""{"sub":"a"}""")))
        // A string with no dotted parts yields "" rather than throwing.
        assertEquals("", WikAccountApi.viaOf("not-a-token"))
    }
}
