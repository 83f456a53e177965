package xyz.elmetor.wik

import android.content.Context

// Seeds the auto-update registry from the hub's app list: each listed APK that is
// installed here with a matching signer gets registered.
private suspend fun seedApps(app: Context, hub: String, now: Long): Int {
    return try {
        val list = WikApps.list(app, hub, "", 0).items.take(20)
        var n = 0
        for (it in list) {
            val card = try { WikApps.head(app, hub, it.appRoomId) }
                       catch (e: kotlinx.coroutines.CancellationException) { throw e }
                       catch (_: Exception) { null }
            val e = card?.entry ?: continue
            // Skip non-APK entries, blank packages and this app itself.
            if (!e.isApk || e.pkg.isBlank() || e.pkg == app.packageName) continue
            val inst = WikApps.installed(app, e.pkg) ?: continue
            if (!WikApps.signerMatches(inst, e)) continue   // a stranger's build isn't ours to watch
            AutoUpdateApps.register(app, hub, card.appRoomId, e.pkg)
            n++
        }
        AutoUpdateApps.prefs(app)
            .edit().putLong("app_seeded_at", now).commit()
        android.util.Log.i("WikAutoUpd", "registry seed listed=${list.size} added=$n")
    } catch (ce: kotlinx.coroutines.CancellationException) {
        throw ce
    } catch (e: Exception) {
        android.util.Log.w("WikAutoUpd", "registry seed failed: ${e.javaClass.simpleName} -- next run")
    }
}
