/*
 * The refusal of a wik server call: the server was reached and answered, but not with what the
 * caller can use. WikApi.callAt throws it for a non-2xx answer, taking the error word from the
 * answer's JSON "error" field (or "http_<code>" when the body has none or is not JSON); helpers
 * that find a 2xx answer of the wrong shape throw it with code 200 and a word such as "bad_shape".
 * I/O failures are never an ApiError, so callers catch it first to tell "refused" from
 * "unreachable".
 */
package xyz.elmetor.wik

import org.json.JSONObject

/**
 * A server refusal. [code] is the HTTP status (200 for a well-formed answer of the wrong shape,
 * 0 when no status applies), [error] the stable error word that WikErrors turns into text, and
 * [body] the parsed answer it came with, when there was one.
 */
class ApiError(
    val code: Int,
    val error: String,
    val body: JSONObject? = null,
) : Exception("$code $error")
