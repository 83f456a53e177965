package xyz.elmetor.wik

import org.json.JSONObject

/** POSTs to the given path without a body. */
internal suspend fun WikAir.postCall(token: String, path: String): JSONObject =
    WikApi.call(appCtx, token, "POST", path)
