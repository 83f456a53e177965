/*
 * Fetches an app's APK into a cache part file that survives failures, so a later call can resume
 * it with a Range request. The response's range mode decides whether to append or rewrite, and the
 * finished length must equal the entry's size before DownloadSave.verifyCopy reads the part, which
 * is deleted afterwards either way.
 */
package xyz.elmetor.wik

internal suspend fun AutoUpdateApps.RealPort.fetchPart(
    origin: String, e: WikApps.Entry, hostId: String,
): DownloadSave.Checked {
    val base = RoomRegistry.normaliseUrl(origin).trimEnd('/')
    val o = DownloadSave.Install(e.pkg, e.versionCode ?: 0L, e.size, e.sha256)
    val dir = java.io.File(app.cacheDir, "apk-part").also {
        if (!it.exists() && !it.mkdirs()) throw java.io.IOException("cannot make ${it.absolutePath}")
    }
    val part = java.io.File(dir, AutoUpdate.ownName(o) + ".part")
    // A negative resume point means the part on disk can't be resumed: start over.
    var from = AutoUpdateApps.resumeFrom(if (part.exists()) part.length() else 0L, e.size)
    if (from < 0) { part.delete(); from = 0L }
    // When the part already holds exactly e.size bytes, no request is made and it goes straight to
    // verification.
    if (from < e.size) {
        val url = base + WikApps.token(app, base, hostId, e.id)
        val req = okhttp3.Request.Builder().url(url).apply {
            if (from > 0) header("Range", "bytes=$from-")
        }.build()
        AutoUpdateWorker.http.newCall(req).execute().use { resp ->
            val mode = AutoUpdateApps.rangeMode(resp.code, from > 0)
            // 416: the server won't serve the asked range, so the part goes.
            if (resp.code == 416) part.delete()
            if (mode == AutoUpdateApps.RangeMode.FAIL) throw java.io.IOException("HTTP ${resp.code}")
            // APPEND keeps the bytes on disk; any other mode truncates the part and rewrites it
            // from byte zero.
            val keep = mode == AutoUpdateApps.RangeMode.APPEND
            android.util.Log.i("WikAutoUpd", "apps fetch pkg=${e.pkg} from=${if (keep) from else 0L}${e.size} http=${resp.code}")
            java.io.FileOutputStream(part, keep).use { out ->
                resp.body!!.byteStream().use { it.copyTo(out, 65536) }
            }
        }
    }
    // A short part stays on disk for the next call to resume; only an overlong one is deleted.
    if (part.length() != e.size) {
        // Bytes past the expected size can't belong to this file.
        if (part.length() > e.size) part.delete()
        throw java.io.IOException("part ${part.length()}${e.size}")
    }
    return try {
        DownloadSave.verifyCopy(app, o,
            "${e.pkg} offered=b${o.code}", AutoUpdate.ownName(o)) {
            part.inputStream()
        }
    } finally { part.delete() }
}
