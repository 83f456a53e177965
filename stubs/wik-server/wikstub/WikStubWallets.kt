/*
 * Stand-in for Wik's room server (kept in stubs/, not the real server): the linked wallets of an
 * account, in the small in-memory server written from the app's calls. An account adds a wallet
 * (POST /me/link-wallet), which stays pending until that wallet signs in here (its signature
 * checked by WikStubSignIn, the verify answer naming the owner under "pending_link") and confirms
 * (POST /me/confirm-link); a confirmed wallet can be made the main one (POST /me/make-main: the
 * account is then named by that wallet, as an account is by its main wallet) and any linked one
 * removed (DELETE /me/link-wallet/<wallet>). /me lists the main wallet and the linked ones under
 * "wallets". All state is guarded by WikStub.lock.
 */
package wikstub

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import wikstub.WikStub.Companion.body
import wikstub.WikStub.Companion.error
import wikstub.WikStub.Companion.ok

/** Routes WikStub falls through to; [route] answers null for any other. */
internal class WikStubWallets(private val stub: WikStub) {

    /** A linked wallet: the account it is linked to, and whether that wallet confirmed it. */
    private class Link(var owner: String, var confirmed: Boolean)

    /** Linked wallet to its link; a wallet is linked to one account at most. */
    private val links = LinkedHashMap<String, Link>()

    /** The answer to [r] when it is one of these routes, each under a live session. */
    fun route(r: RecordedRequest, u: HttpUrl, now: Long): MockResponse? {
        val s = u.pathSegments
        return when {
            r.method == "POST" && u.encodedPath == "/me/link-wallet" ->
                stub.withSession(r, now) { ss -> link(ss.account, body(r).optString("wallet", "").trim()) }
            r.method == "DELETE" && s.size == 3 && s[0] == "me" && s[1] == "link-wallet" ->
                stub.withSession(r, now) { ss -> unlink(ss.account, s[2]) }
            r.method == "POST" && u.encodedPath == "/me/confirm-link" -> stub.withSession(r, now) { ss -> confirm(ss, now) }
            r.method == "POST" && u.encodedPath == "/me/make-main" ->
                stub.withSession(r, now) { ss -> makeMain(ss, body(r).optString("wallet", "").trim(), now) }
            else -> null
        }
    }

    /** [account]'s main wallet (the account itself) and then its linked wallets, pending ones too. */
    fun of(account: String): JSONArray = synchronized(stub.lock) {
        JSONArray(listOf(account) + links.filterValues { it.owner == account }.keys)
    }

    /** The account that added [wallet] and waits for it to confirm, or "". */
    fun pendingOwner(wallet: String): String = synchronized(stub.lock) {
        links[wallet]?.takeIf { !it.confirmed }?.owner.orEmpty()
    }

    /** Adds [wallet] to [account] as a pending link, unless it is not a wallet or is someone's already. */
    fun link(account: String, wallet: String): MockResponse = synchronized(stub.lock) {
        if (Base58.decode(wallet)?.size != 32) return error(400, "invalid_wallet")
        val link = links[wallet]
        if (wallet == account || link?.owner == account) return error(400, "self_link")
        if (stub.accounts.containsKey(wallet)) return error(409, "wallet_is_account")
        if (link != null) return error(409, "wallet_taken")
        links[wallet] = Link(account, false)
        ok(JSONObject().put("ok", true).put("pending", true))
    }

    private fun unlink(account: String, wallet: String): MockResponse = synchronized(stub.lock) {
        if (links[wallet]?.owner != account) return error(404, "not_linked")
        // A confirmed wallet signs in to an account of its own again.
        if (links.remove(wallet)!!.confirmed) stub.accounts.remove(wallet)
        ok(JSONObject().put("ok", true))
    }

    /** The session's wallet takes up the link its owner offered; the new session is the owner's. */
    private fun confirm(s: WikStubSignIn.Session, now: Long): MockResponse {
        val owner = synchronized(stub.lock) {
            val link = links[s.wallet]?.takeIf { !it.confirmed } ?: return error(404, "no_pending_link")
            link.confirmed = true
            stub.accounts[s.wallet] = link.owner
            link.owner
        }
        return session(owner, s.wallet, now)
    }

    /**
     * Makes the confirmed linked [wallet] the main one: the account is renamed to it in the wallet,
     * room-member and admin records, and the old main wallet becomes a linked one.
     */
    private fun makeMain(s: WikStubSignIn.Session, wallet: String, now: Long): MockResponse {
        val old = s.account
        synchronized(stub.lock) {
            if (links[wallet]?.let { it.owner == old && it.confirmed } != true) return error(409, "not_linked")
            links.remove(wallet)
            links.values.filter { it.owner == old }.forEach { it.owner = wallet }
            links[old] = Link(wallet, true)
            stub.accounts.replaceAll { _, a -> if (a == old) wallet else a }
            stub.accounts[old] = wallet
            for (room in stub.rooms.values) room.members.remove(old)?.let { room.members[wallet] = it }
            if (stub.admins.remove(old)) stub.admins.add(wallet)
        }
        return session(wallet, s.wallet, now)
    }

    /** A fresh session of [account] through [wallet], answered as the sign-in answers it. */
    private fun session(account: String, wallet: String, now: Long): MockResponse {
        val (token, ss) = stub.signIn.open(account, wallet, now)
        return ok(JSONObject().put("token", token).put("token_expires_in", (ss.expiresAt - now) / 1000).put("account", account))
    }
}
