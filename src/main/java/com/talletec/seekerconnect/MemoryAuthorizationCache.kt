/*
 * The default AuthorizationCache: holds the authorization in a field, so it lasts only as long as
 * the SeekerConnect instance that owns it.
 */
package com.talletec.seekerconnect

/** An [AuthorizationCache] kept in memory only. */
public class MemoryAuthorizationCache : AuthorizationCache {
    /** Volatile because interactions may store from another thread than the one reading. */
    @Volatile
    private var authorization: StoredAuthorization? = null

    override suspend fun get(): StoredAuthorization? = authorization

    override suspend fun set(authorization: StoredAuthorization) {
        this.authorization = authorization
    }

    override suspend fun clear() {
        authorization = null
    }
}
