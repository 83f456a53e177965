/*
 * Keeps a bounded, id-keyed memory of timeline posts. learn fills it as posts arrive, and words
 * and mayDelete read it later. words looks up the entry and checks its origin in the same
 * normalized form that learn stored. It then maps the key through L10n.server and fills the
 * template with fill. mayDelete joins the stored bot flag with the account check and hands both to
 * the pure decide. Every access to the map and to the log throttle is synchronized on that object.
 */
package xyz.elmetor.wik

import android.util.Log
import org.json.JSONObject

/**
 * What the app remembers about posts the server served: whether a post came
 * flagged as a bot post, and the keyed text (key, template, arguments) it came
 * with. The keyed text lets [words] show the post in the app's own wording;
 * the flag feeds [mayDelete].
 *
 * Entries are keyed by message id and remember the server origin they were
 * read from, so a post is only reworded for the server it came from.
 */
object BotPosts {

    const val TAG = "WikBots"

    // Reads one post from the timeline. A post is remembered only when it is
    // flagged as a bot post or carries a text key, and only when it came from
    // a hub; otherwise any earlier entry for its id is dropped. The keyed text
    // is kept only when the post is flagged and key, template and arguments
    // are all present.
    fun learn(o: JSONObject, origin: String) {
        try {
            val id = o.optString("id", "")
            // A blank id changes nothing: no entry is stored or removed.
            if (id.isBlank()) return
            // Only a JSON boolean true counts; a string "true" or the number 1 does not.
            val text = o.opt("bot") == true
            // isNull is checked first so that a JSON null key reads as empty, the same as an
            // absent one.
            val key = if (o.isNull("text_key")) "" else o.optString("text_key", "")
            if ((text || key.isNotEmpty()) && PeopleLooks.fromHub(origin)) {
                val tpl = if (o.isNull("text_tpl")) "" else o.optString("text_tpl", "")
                val args = argsOf(o.optJSONObject("text_args"))
                // Example: bot true with a key, a template and text_args {"n":"x"} keeps the keyed
                // text. With bot false, or with a number among the arguments, the key, template
                // and arguments are stored as null, and words then returns null.
                val keyed = text && key.isNotEmpty() && tpl.isNotEmpty() && args != null
                if (key.isNotEmpty() && !keyed)
                    Log.w(TAG, "post ${id.take(8)} keyed but not as the contract says -- its text stays")
                val post = Post(text, if (keyed) key else null, if (keyed) tpl else null,
                    if (keyed) args else null, WikPrefs.serverOrigin(origin))
                synchronized(seen) { seen[id] = post }
                return
            }
            // Reached when the post is neither flagged nor keyed, or is not from a hub; the stale
            // entry stops counting as a bot post.
            synchronized(seen) { seen.remove(id) }
        } catch (e: Exception) { warn("post not read", e) }
    }

    // "text_args" must be an object of strings only; anything else fails the
    // whole set of arguments.
    private fun argsOf(a: JSONObject?): Map<String, String>? {
        if (a == null) return null
        val m = mutableMapOf<String, String>()
        // The return inside let leaves argsOf itself, so one null, number or nested value rejects
        // all arguments. An empty object gives an empty, non-null map.
        for (k in a.keys()) m[k] = a.opt(k).let { it as? String ?: return null }
        return m
    }

    // At most this many posts are remembered; the oldest entry goes first.
    private const val KEEP_MAX = 512
    // The same exception class is logged at most once per this interval.
    private const val LOG_EVERY_MS = 60_000L
    private val logged = HashMap<String, Long>()
    /**
     * Throttles by simple class name only, so two different failures of the same class within 60 s
     * are logged once, without their messages.
     */
    private fun warn(what: String, e: Exception) {
        val cls = e.javaClass.simpleName
        val now = System.currentTimeMillis()
        val due = synchronized(logged) {
            val last = logged[cls]
            if (last != null && now - last < LOG_EVERY_MS) false else {
                logged[cls] = now; true
            }
        }
        if (due) Log.w(TAG, "$what: $cls")
    }

    /**
     * The map is insertion-ordered and eviction is checked after each put, so the 513th distinct
     * id evicts the first one stored. Re-putting or reading an id never moves it.
     */
    private val seen = object : LinkedHashMap<String, Post>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Post>?) =
            size > KEEP_MAX
    }

    /**
     * A keyed post's text in the app's own wording, or null. Only a post that
     * kept its key, template and arguments, read from the same server as
     * [origin], gets one, and only when the app knows the key. Each argument
     * is shown as a wire name inside bidi isolation marks.
     */
    fun words(messageId: String, origin: String): String? {
        if (origin.isBlank()) return null
        val p = synchronized(seen) { seen[messageId] } ?: return null
        val key = p.key ?: return null
        val tpl = p.tpl ?: return null
        val args = p.args ?: return null
        if (WikPrefs.serverOrigin(origin) != p.origin) return null
        val keys = L10n.server(key, tpl)
        // A key the app does not know comes back as the server's template.
        if (keys == tpl) return null
        // U+2068 and U+2069 are the Unicode first-strong-isolate and pop-directional-isolate
        // marks, so a right-to-left name cannot reorder the text around it.
        return fill(keys, args) { v -> "\u2068${WikTransmit.wireName(v)}\u2069" }
    }

    /**
     * Puts the arguments into the `{name}` placeholders of [tpl], each passed
     * through [wrap]. Null when a placeholder has no argument or an argument
     * is never used.
     */
    fun fill(tpl: String, args: Map<String, String>,
             wrap: (String) -> String): String? {
        val used = HashSet<String>()
        val out = buildString(tpl.length + 32) {
            var pos = 0
            for (m in PLACEHOLDER.findAll(tpl)) {
                val mark = m.groupValues[1]
                // buildString is inline, so this return leaves fill with null, not just the
                // builder block.
                val value = args[mark] ?: return null
                used.add(mark)
                append(tpl, pos, m.range.first).append(wrap(value))
                pos = m.range.last + 1
            }
            append(tpl, pos, tpl.length)
        }
        // Example: "{a} met {b}" with arguments a and b fills both. A repeated {a} is fine because
        // used is a set, but an extra argument c leaves used at 2 of 3 and gives null. Braced text
        // outside the pattern, like {a-b}, is copied as it is.
        return out.takeIf { used.size == args.size }
    }

    private val PLACEHOLDER = Regex("""\{([A-Za-z0-9_]+)\}""")

    /** Whether [messageId] was served flagged as a bot post; unknown reads false. */
    private fun servedBot(messageId: String) =
        synchronized(seen) { seen[messageId]?.bot ?: false }

    /**
     * Whether a message may be deleted: [decide] on the post's served flag and
     * on whether the sender account is known as a posting bot.
     */
    fun mayDelete(flagOn: Boolean, dmPair: String, me: String,
                  senderAccount: String, messageId: String,
                  liveNotice: Boolean): Boolean =
        decide(flagOn, dmPair, me, servedBot(messageId),
            IdentityRepository.isPostBot(senderAccount), liveNotice)

    /**
     * The policy, pure: the flag must be on, the message must not be a live
     * notice, [me] must be one of the ':'-separated names in [dmPair], and the
     * post must have been served as a bot post or come from a bot account.
     */
    fun decide(flagOn: Boolean, dmPair: String, me: String,
               servedBot: Boolean, accountBot: Boolean,
               liveNotice: Boolean): Boolean {
        if (!flagOn || liveNotice) return false
        if (me.isBlank() || dmPair.isBlank()) return false
        // The pair is split and compared whole, never substring-matched.
        return dmPair.split(':').any { it == me } && (servedBot || accountBot)
    }

    private class Post(
        val bot: Boolean,
        val key: String?,
        val tpl: String?,
        val args: Map<String, String>?,
        val origin: String
    )
}
