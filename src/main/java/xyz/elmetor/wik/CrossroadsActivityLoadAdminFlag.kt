/*
 * Applies fetched admin flags. A tier move reloads the look picker, and also the tier settings
 * when mAppearance is set. The secondary page is re-rendered only when an admin flag changed and
 * the activity is alive.
 */
package xyz.elmetor.wik

import android.util.Log

internal fun CrossroadsActivity.loadAdminFlag(tierMoved: Boolean, admin: Boolean, wlAdmin: Boolean) {
        if (tierMoved && !isFinishing && !isDestroyed) {
            LookPicker.tierMoved()
            if (mAppearance != null) settingsReload("tier")
        }
        // Only re-render when one of the flags actually changed.
        if (admin == mIsAdmin && wlAdmin == mIsWlAdmin) return
        if (isFinishing || isDestroyed) return
        mIsAdmin = admin
        mIsWlAdmin = wlAdmin
        Log.i("WikAdmin",
            "settings row whitelist=" + (if (wlAdmin) "shown" else "hidden") +
            " dev_tools=$admin")
        renderSecondaryPage()
    }
