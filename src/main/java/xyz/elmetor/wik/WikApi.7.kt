/*
 * Wraps relay endpoints in functions that each send a request through the shared call helper for a
 * given origin and turn the JSON reply into Kotlin values. Replies are checked before use:
 * unexpected states or services throw, and missing fields become null or an ApiError. Non-object
 * list entries are skipped. The data classes carry results to callers, and a Contact can be built
 * from a DmThread alone.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import java.net.URLEncoder

object WikApi {

    /** Favourite hashtags by score; null when the relay returns no
     *  `hashtags` array. */
    fun favouriteHashtags(context: Context, origin: String): List<Hashtag>? {
        val arr = call(context, origin, "GET", "/score/favourites?hashtags=1").optJSONArray("hashtags")
            ?: return null
        // Walks indices 0 until length; a non-object entry gives null and mapNotNull drops it, so
        // [{...}, 3] yields one Hashtag.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::hashtagOf)
    }

    // -- Usernames -------------------------------------------------------------

    /** Availability check for a candidate handle. Returns one of available,
     *  held, mine, taken, needs_wallet or invalid; any other state throws. */
    fun usernameCheck(context: Context, origin: String, u: String): String {
        // URLEncoder form-encodes the handle, so a space is sent as "+".
        val o = call(
            context, origin, "GET",
            "/usernames/check?u=" + URLEncoder.encode(u, "UTF-8"),
        )
        // A reply with no state field falls through to else and throws like any unknown state.
        return when (val st = o.optString("state")) {
            "available", "held", "mine", "taken", "needs_wallet", "invalid" -> st
            else -> throw IllegalArgumentException("username state $st")
        }
    }

    /** @name → account id lookup. Throws ApiError(404, "username_unknown")
     *  when the relay returns no account. The name is path-encoded with
     *  Android's Uri.encode. */
    fun usernameAccount(context: Context, origin: String, name: String): String {
        val acct = call(context, origin, "GET", "/usernames/${Uri.encode(name)}")
            .optString("account")
        // isBlank covers both an absent account field and a whitespace-only one.
        if (acct.isBlank()) throw ApiError(404, "username_unknown")
        return acct
    }

    data class Graph(val following: List<String>, val followers: List<String>?)

    /** A contact line: [friend] is "none" when only the DM thread exists. */
    data class Contact(
        val account: String,
        val name: String,
        val avatar: String,
        val friend: String,
        val dm: DmThread?,
        /** Newest activity; 0 when none is known. */
        val lastAt: Long,
        val unread: Int,
    ) {
        companion object {
            /**
             * With only a thread known, friend is "none", lastAt is 0 and unread is taken from the
             * thread.
             */
            fun of(t: DmThread) = Contact(
                t.peerAccount, t.peerName, t.peerAvatar, "none", t, 0L, t.unread
            )
        }
    }

    /** A DM thread row with the peer's account, name and avatar. */
    data class DmThread(
        val id: String,
        val status: String,
        val note: String,
        val mine: Boolean,
        val peerAccount: String,
        val peerName: String,
        val peerAvatar: String,
        val room: RoomRegistry.ServerRoom?,
        val unread: Int = 0,
    )

    /** Domains listed by the relay. Only the sol, sns and skr services are
     *  accepted (any other throws); entries with a blank name are dropped. */
    fun usernameDomains(context: Context, origin: String): List<OwnedDomain> {
        /**
         * Unlike favouriteHashtags, a missing array throws rather than returning null.
         */
        val arr = call(context, origin, "GET", "/usernames/domains").optJSONArray("domains")
            ?: throw ApiError(404, "not_found")
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            val service = it.optString("service")
            // The check runs before the blank-name filter, so one bad service fails the whole list
            // even when that entry's name is blank.
            require(service in setOf("sol", "sns", "skr")) { "domain service $service" }
            OwnedDomain(it.optString("name"), service, it.optString("wallet"))
        }.filter { it.name.isNotBlank() }
    }

    data class BookmarkGather(
        val page: WallPage,
        val servers: Int,
        val unsupported: Int,
        val idsByOrigin: Map<String, Set<String>>,
    )

}
