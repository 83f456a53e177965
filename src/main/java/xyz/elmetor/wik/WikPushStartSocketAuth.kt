/*
 * Adapts a fixed origin to AuthModule.Callback by supplying only the base URL; success, failure
 * and progress events do nothing.
 */
package xyz.elmetor.wik

/** Supplies the server origin; auth events are ignored. */
class WikPushStartSocketAuth(private val origin: String) : AuthModule.Callback {
    override fun getServerBaseUrl(): String = origin
    override fun onAuthSuccess(session: AuthSession) {}
    override fun onAuthFailed(error: AuthModule.AuthError) {}
    override fun onAuthProgress(step: AuthModule.AuthStep) {}
}
