/*
 * Runs one wallet transaction that picks the authorized account matching expectWallet and fetches
 * the nonce and new-user flag for the origin. It builds the sign-in message, has both messages
 * signed together, and returns the nonce, the flag and the two signatures in request order.
 */
package xyz.elmetor.wik

import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inside a wallet session, checks that the expected wallet is authorized, fetches
 * the sign-in nonce off the main thread and has the wallet sign both the sign-in
 * message and the pair message.
 */
suspend fun joinSignedResult(
    module: AuthModule,
    certified: Boolean,
    host: ComponentActivity,
    origin: String,
    pairMessage: String,
    expectWallet: String,
): AuthModule.JoinSigned =
    SeekerSession.client(module.appCtx, certified).transact(host) { authz -> val wallet = this
        val acct = authz.accounts.firstOrNull { it.address == expectWallet }
            ?: throw AuthModule.WrongWalletException()
        SeekerSign.claimedWallet(acct)
        val (nonce, isNewUser) =
            withContext(Dispatchers.IO) { module.fetchNonceAt(origin, expectWallet) }
        val signInMsg = module.signInMessageFor(origin, nonce, isNewUser).toByteArray()
        val bound = pairMessage.toByteArray()
        // Both messages go in one request for the single address, so the sign-in message stays at
        // index 0 and the pair message at index 1.
        val results = wallet.signMessages(listOf(expectWallet), listOf(signInMsg, bound))
        // Signatures are matched to messages by index, so any count other than two is rejected.
        if (results.size != 2) throw AuthModule.SignException("Wallet returned ${results.size} messages")
        AuthModule.JoinSigned(
            nonce, isNewUser,
            SeekerSign.signatureOf(results[0], signInMsg),
            SeekerSign.signatureOf(results[1], bound),
        )
    }
