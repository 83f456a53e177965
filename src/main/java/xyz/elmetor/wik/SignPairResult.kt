/*
 * Signs a pairing message inside one wallet transaction from SeekerSession, which works only if
 * the authorized accounts include expectWallet, and returns what SeekerSign.signatureOf derives
 * from the wallet's signature and the signed bytes.
 */
package xyz.elmetor.wik

import androidx.activity.ComponentActivity

/**
 * Signs [message] with the wallet being paired, [expectWallet], and returns
 * the resulting signature.
 */
internal class SignPairResult(
    private val module: AuthModule,
    private val certified: Boolean,
    private val host: ComponentActivity,
    private val message: String,
    private val expectWallet: String,
) {
    suspend operator fun invoke(): ByteArray {
        val client = SeekerSession.client(module.appCtx, certified)
        return client.transact(host) { auth -> val wallet = this
            // Wrong-wallet guard: the signer must be the wallet we're pairing.
            val acct = auth.accounts.firstOrNull { it.address == expectWallet }
                ?: throw AuthModule.WrongWalletException()
            SeekerSign.claimedWallet(acct)
            // The same UTF-8 bytes are signed and later given to signatureOf, so both calls see
            // identical input.
            val bytes = message.toByteArray(Charsets.UTF_8)
            val sig = wallet.signMessages(listOf(expectWallet), listOf(bytes)).firstOrNull()
                ?: throw AuthModule.SignException("Wallet returned no signature")
            SeekerSign.signatureOf(sig, bytes)
        }
    }
}
