/*
 * Maps push type strings to PushRoute values and builds a short redacted mark from a token, wallet
 * and code.
 */
package xyz.elmetor.wik

internal fun pushRoute(t: String): PushRoute? = when (t) {
    "call_end" -> PushRoute.CALL_END
    "chk" -> PushRoute.CHK
    "call" -> PushRoute.CALL
    "note" -> PushRoute.NOTE
    else -> null
}

/** Redacted event mark: token change is distinguishable without storing the
 * token or using a stable installation identifier. */
fun pushTokenMark(token: String, wallet: String, code: Int): String =
    try {
        val d = java.security.MessageDigest.getInstance("SHA-256")
            .digest((token + "|" + wallet + "|" + code).toByteArray())
        // Keeps 8 digest bytes as 16 lowercase hex characters; the 0xff mask turns a signed byte
        // such as -1 into ff.
        d.take(8).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    } catch (_: Exception) { token.take(6) + "|" + wallet.hashCode() + "|" + code }
