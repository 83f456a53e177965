/*
 * Where SeekerConnect keeps the current authorization between interactions (and, for persistent
 * implementations, between launches). One cache holds at most one authorization.
 */
package com.talletec.seekerconnect

/** Storage for the one current [StoredAuthorization]. */
public interface AuthorizationCache {
    /** The stored authorization, or null when there is none (or it cannot be read). */
    public suspend fun get(): StoredAuthorization?

    /** Replaces whatever is stored with [authorization]. */
    public suspend fun set(authorization: StoredAuthorization)

    /** Removes the stored authorization, so [get] returns null. */
    public suspend fun clear()
}
