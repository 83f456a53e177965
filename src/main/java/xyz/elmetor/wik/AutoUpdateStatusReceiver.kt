/*
 * Receives the PackageInstaller results of automatic updates: AUTO_UPDATE_STATUS for Wik's own
 * session goes to AutoUpdateInstall.onStatus, APP_INSTALL_STATUS for another app's session to
 * AutoUpdateInstall.onAppStatus. The manifest registers it for both actions.
 */
package xyz.elmetor.wik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The status broadcasts of auto-update install sessions. */
class AutoUpdateStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "xyz.elmetor.wik.AUTO_UPDATE_STATUS" -> AutoUpdateInstall.onStatus(context, intent)
            "xyz.elmetor.wik.APP_INSTALL_STATUS" -> AutoUpdateInstall.onAppStatus(context, intent)
        }
    }
}
