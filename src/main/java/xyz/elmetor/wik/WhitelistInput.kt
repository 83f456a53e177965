/*
 * What a whitelist entry typed as @name turns into. Usernames live on the account hub, so the name
 * is always looked up there; addByName plans the rest from where the room lives. A room on the hub
 * itself is sent the username, which the hub resolves on its own; a room on any other server only
 * knows wallets, so it is sent the account the hub resolved.
 */
package xyz.elmetor.wik

/** The plans for whitelisting someone in a room from what was typed. */
object WhitelistInput {

    /** What the typed whitelist entry asks for. */
    sealed class Ask {
        /** A person by username, without the leading '@'. */
        data class Name(val name: String) : Ask()
    }

    /**
     * How one @name is added to the room at a server: where the name is looked up, and what the
     * whitelist request then carries.
     */
    data class AddByName(
        /** True when the room's server is the hub that owns the usernames. */
        val roomOnHub: Boolean,
        /** The hub the username is resolved at. */
        val lookupOrigin: String,
    ) {
        /** True when the request names the person by username rather than by wallet. */
        val byName get() = roomOnHub

        /**
         * The whitelist request's fields for [ask], resolved to [account]. The hub takes the
         * username itself; another server gets the wallet. A non-null [label] rides along.
         */
        fun body(ask: Ask.Name, label: String?, account: String): List<Pair<String, String>> {
            val out = ArrayList<Pair<String, String>>()
            out.add(if (roomOnHub) "username" to ask.name else "wallet" to account)
            if (label != null) out.add("label" to label)
            return out
        }
    }

    /**
     * The plan for a room on [origin] whose usernames are served by [hub] (already normalised,
     * as PayHub.origin gives it).
     */
    fun addByName(origin: String, hub: String): AddByName =
        AddByName(roomOnHub = RoomRegistry.normaliseUrl(origin) == hub, lookupOrigin = hub)
}
