/*
 * Runs two WikApi publish calls in sequence, passing the same context and reason.
 */
package xyz.elmetor.wik

import android.content.Context

/**
 * Re-broadcasts this user's display name, then their avatar.
 */
suspend fun WikApi.publishIdentity(ctx: Context?, why: String) {
    // A null ctx throws before either publish.
    WikApi.publishIdentityNow(ctx!!, why)
    WikApi.publishAvatarNow(ctx!!, why)
}
