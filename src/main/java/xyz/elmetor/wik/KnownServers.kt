/*
 * Decides which server origins the app asks. origins merges configured, session and added origins
 * into one list. askedOn fills that merge from stored sessions, tokens and RoomRegistry
 * normalisation. sessionOnly then keeps only the asked origins that no entry lists.
 */
package xyz.elmetor.wik

import android.content.Context

object KnownServers {
    /**
     * The configured origins of entries that are not nearby, followed by session
     * origins that have a token and by added origins, each skipped when blank, when
     * its key belongs to a nearby entry, or when its key is already listed.
     */
    fun origins(
        entries: List<RoomEntry>,
        sessions: List<String>,
        hasToken: (String) -> Boolean,
        norm: (String) -> String,
        key: (String) -> String = norm,
        added: List<String> = emptyList(),
    ): List<String> {
        // Keys of the servers of nearby entries.
        val declared = entries.filter { it.isNearby }.flatMap { it.serverUrls }
            .map(norm).map(key).toSet()
        // Configured origins are not checked against the declared keys, and duplicates are removed
        // by normalised string rather than by key. Two strings that differ but share a key
        // therefore both stay.
        val configured = entries.filter { !it.isNearby }.flatMap { it.serverUrls }
            .map(norm).filter { it.isNotBlank() }.distinct()
        // Keys already emitted; add() returning false drops a duplicate.
        val seen = HashSet<String>(configured.map(key))
        // seen.add runs last, so a key is recorded only after the other checks pass. A session
        // origin dropped for having no token can still come back through the added list.
        val sessionExtra = sessions.map(norm).filter {
            it.isNotBlank() && key(it) !in declared && hasToken(it) && seen.add(key(it))
        }
        val addedExtra = added.map(norm).filter {
            it.isNotBlank() && key(it) !in declared && seen.add(key(it))
        }
        return configured + sessionExtra + addedExtra
    }

    /**
     * Only the offered servers skip the cleartextAllowed filter.
     */
    fun addedOn(app: Context): List<String> =
        RoomRegistry.configuredOrigins(app).filter { RoomRegistry.cleartextAllowed(it) } +
            OfferedServers.offered(app, AccountScope.currentAccount(app)) +
            KeptServers.origins(app).filter { RoomRegistry.cleartextAllowed(it) }

    fun askedOn(app: Context, entries: List<RoomEntry>, added: List<String> = addedOn(app)): List<String> =
        origins(
            entries,
            WikPrefs.sessionOrigins(app),
            { WikPrefs.tokenFor(app, it).isNotBlank() },
            { RoomRegistry.normaliseUrl(it) },
            { RoomRegistry.serverKey(it) },
            added,
        )

    /**
     * Origins are compared by normalised string, not by server key.
     */
    fun sessionOnly(entries: List<RoomEntry>, asked: List<String>, norm: (String) -> String): List<String> {
        val known = entries.flatMap { it.serverUrls }.map(norm).toSet()
        return asked.filter { it !in known }
    }
}
