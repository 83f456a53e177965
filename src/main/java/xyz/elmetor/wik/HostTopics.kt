package xyz.elmetor.wik

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The host's topic list: add, rename, remove and restore topics, plus the
 * shared topic picker used by room settings.
 */
internal class HostTopics(private val host: CrossroadsActivity) {

    /** Which server's topics are read and changed. */
    private var mOrigin = ""

    /** Open the topic list for [origin]. */
    fun open(origin: String) {
        mOrigin = origin
        readTopics { names, orphans -> showTopics(names, orphans) }
    }

    /** How many rooms carry a topic, in words. */
    private fun rooms(n: Int) = if (n == 0) "unused" else trQty(R.plurals.common_rooms, n)

    /** The main topic list: add, each topic, then orphans to restore. */
    private fun showTopics(names: List<Topic>, orphans: List<Topic>) {
        val named = ShownNames.sortedByShown(names, { it.id }, { it.name })
        val rows = buildList {
            add(tr(R.string.topics_add_a_topic_label))
            addAll(named.map { it.name + "  ·  " + rooms(it.used) })
            // Orphans are listed by id.
            addAll(orphans.map { tr(R.string.topics_restore_removed_still_on_format, it.id, rooms(it.used)) })
        }
        WikDialogs.choose(host, tr(R.string.topics_topics_format, RoomRegistry.hostOf(mOrigin)), rows
        ) { which ->
            when {
                which == 0 -> addTopic()
                which <= named.size -> showTopic(named, which - 1)
                else -> restoreTopic(orphans[which - 1 - named.size])
            }
        }
    }

    /** Rename or remove one. */
    private fun showTopic(names: List<Topic>, at: Int) {
        val topic = names[at]
        val actions = listOf(
            tr(R.string.topics_rename_label) to { renameTopic(topic) },
            tr(R.string.common_remove_label) to { removeTopic(topic) },
        )
        WikDialogs.choose(
            host, topic.name + "  ·  " + rooms(topic.used),
            actions.map { it.first }
        ) { actions[it].second() }
    }

    /** A new topic to name on the host. */
    private fun addTopic() = WikDialogs.askText(
        host, tr(R.string.topics_new_topic_label), tr(R.string.topics_its_name_label), "",
        ConfigSets.Limits.topicNameMax, tr(R.string.common_add_label)
    ) { value -> if (value.isNotBlank()) writeTopic("POST", "/topics", JSONObject().put("name", value)) }

    /** A new name for [topic]. */
    private fun renameTopic(topic: Topic) = WikDialogs.askText(
        host, tr(R.string.topics_rename_format, topic.name), tr(R.string.topics_its_name_label),
        topic.name, ConfigSets.Limits.topicNameMax
    ) { value ->
        if (value.isNotBlank() && value != topic.name) writeTopic("PATCH", "/topics/${topic.id}", JSONObject().put("name", value))
    }

    /** Give an orphaned id its name back. */
    private fun restoreTopic(topic: Topic) = WikDialogs.askText(
        host, tr(R.string.topics_restore_format, topic.id), tr(R.string.topics_its_name_label),
        topic.id, ConfigSets.Limits.topicNameMax, tr(R.string.topics_restore_label)
    ) { value ->
        if (value.isNotBlank()) writeTopic("POST", "/topics", JSONObject().put("name", value).put("id", topic.id))
    }

    /** Ask before removing [topic]. */
    private fun removeTopic(topic: Topic) {
        val text = if (topic.used == 0) tr(R.string.topics_no_room_carries_it_label) else trQty(
            R.plurals.topics_still_carry, topic.used
        )
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.topics_remove_title_format, topic.name))
            .setMessage(text)
            .setPositiveButton(tr(R.string.common_remove_button)) { _, _ ->
                writeTopic("DELETE", "/topics/${topic.id}", null)
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        WikDialogs.dress(dialog)
    }

    /**
     * Do one topic write, then reopen the fresh list with the host's answer.
     *
     * @param method the HTTP method
     * @param path the topic path
     * @param body the JSON body, or null for remove
     */
    private fun writeTopic(method: String, path: String, body: JSONObject?) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val said = writeAwaited(host, mOrigin, method, path, body).said
            withContext(Dispatchers.Main) {
                if (!host.isFinishing && !host.isDestroyed) {
                    if (said.isNotBlank()) host.toast(said)
                    host.refreshServers()
                    readTopics { names, orphans -> showTopics(names, orphans) }
                }
            }
        }
    }

    /**
     * Read the host's topics and orphans and hand them to [then] on the main
     * thread; a host that does not answer is reported with a toast.
     *
     * @param then what to do with the read lists
     */
    private fun readTopics(then: (List<Topic>, List<Topic>) -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val admin = try {
                host.api(mOrigin, "GET", "/me").optJSONObject("admin")
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                when {
                    host.isFinishing || host.isDestroyed -> {}
                    admin == null -> host.toast(tr(
                        R.string.topics_did_not_answer_as_its_host_toast_format,
                        RoomRegistry.hostOf(mOrigin))
                    )

                    else -> then(parseTopics(admin.optJSONArray("topics")),
                        parseTopics(admin.optJSONArray("topic_orphans")))
                }
            }
        }
    }

    /** Parse the host's topic entries; entries without an id are skipped. */
    private fun parseTopics(arr: JSONArray?): List<Topic> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { t ->
                val id = t.optString("id", "")
                if (id.isBlank()) null else Topic(id, t.optString("name", id), t.optInt("used", 0))
            }
        }
    }

    /** One stored topic. */
    private class Topic(val id: String, val name: String, val used: Int)

    /** What a topic write left: the text for the user, the host's answer and the error status. */
    private class Wrote(val said: String, val answer: JSONObject?, val status: Int)

    companion object {

        /** How long a write waits for the pickers' list to be re-read. */
        private const val REFRESH_WAIT_MS = 10_000L

        /** One topic write at a time. */
        private val WRITES = Mutex()

        /** Admin answers per [adminKey]; main thread only. */
        private val ADMIN = HashMap<String, Boolean>()

        /** When each key was last asked. */
        private val ASKED = HashMap<String, Long>()

        /** Callbacks waiting on a key's pending ask. */
        private val WAITING = HashMap<String, MutableList<() -> Unit>>()

        /** Asks older than this are made again. */
        private const val ADMIN_FRESH_MS = 60_000L

        private val PICK_NAME_BREAKS = Regex("[\r\n\u2028\u2029]+")

        /**
         * The admin cache key: the endpoint and the token's hash.
         *
         * @param host the activity to read the token from
         * @param origin the host's endpoint
         * @return the cache key, or null without a token
         */
        private fun adminKey(host: CrossroadsActivity, origin: String): String? {
            val token = WikPrefs.tokenFor(host.applicationContext, origin)
            return if (token.isBlank()) null else RoomRegistry.normaliseUrl(origin) + "|" + token.hashCode()
        }

        /**
         * Ask the host whether this install is admin there, at most once per
         * [ADMIN_FRESH_MS] per key.
         *
         * Main-thread only. [onChange] is queued and told, on the main
         * thread, if the answer changes the verdict.
         */
        fun warm(host: CrossroadsActivity, origin: String, onChange: (() -> Unit)? = null) {
            val key = adminKey(host, origin) ?: return
            WAITING[key]?.let { waiters ->
                onChange?.let { waiters.add(it) }
                return
            }
            val now = SystemClock.elapsedRealtime()
            ASKED[key]?.let { if (now - it < ADMIN_FRESH_MS) return }
            ASKED[key] = now
            val told = ArrayList<() -> Unit>()
            onChange?.let { told.add(it) }
            WAITING[key] = told
            val job = host.lifecycleScope.launch(Dispatchers.IO) {
                val said = try {
                    host.api(origin, "GET", "/me").optBoolean("is_admin", false)
                } catch (e: Exception) {
                    Log.i(
                        "WikRooms",
                        "admin read ${RoomRegistry.hostOf(origin)} failed: ${e.javaClass.simpleName}"
                    )
                    null
                }
                withContext(NonCancellable + Dispatchers.Main) {
                    WAITING.remove(key)
                    val before = ADMIN[key] == true
                    val verdict = if (said == null) {
                        ASKED.remove(key)
                        null
                    } else {
                        ADMIN[key] = said
                        said
                    }
                    Log.i(
                        "WikRooms",
                        "topic picker ${RoomRegistry.hostOf(origin)}: admin=${verdict ?: "unknown"}"
                    )
                    if (ADMIN[key] == true != before && !host.isFinishing && !host.isDestroyed) told.forEach { it() }
                }
            }
            // If the job ends abnormally, drop the pending ask so a later
            // warm can ask again.
            job.invokeOnCompletion { cause ->
                if (cause != null) Handler(Looper.getMainLooper()).post {
                    if (WAITING[key] === told) {
                        WAITING.remove(key)
                        ASKED.remove(key)
                    }
                }
            }
        }

        /** Whether this host last answered that this install is admin there. */
        fun adminAt(host: CrossroadsActivity, origin: String): Boolean =
            adminKey(host, origin)?.let { ADMIN[it] } == true

        /**
         * The "assign topics" picker shared by room settings. When this
         * install is known to be admin on the host, it also offers a row to
         * add a new topic there; after the add the picker reopens with the
         * new topic ticked when it can be found.
         *
         * @param host the activity
         * @param origin the room's own server
         * @param title the picker title
         * @param chosen the ticked entries
         * @param okLabel the button label
         * @param stillHere whether the asking dialog is still shown
         * @param onBusy told true while a new topic is being written, false after
         * @param onOk what happens with the selection
         */
        fun pick(
            host: CrossroadsActivity,
            origin: String,
            title: String,
            chosen: List<String>,
            okLabel: String,
            stillHere: () -> Boolean,
            onBusy: (Boolean) -> Unit,
            onOk: (List<String>) -> Unit
        ) = openPicker(host, origin, title, chosen, okLabel, null, stillHere, onBusy, onOk)

        /**
         * One picker pass: the known topics (plus [extra] when missing),
         * with the add row underneath when this install is admin there.
         */
        private fun openPicker(
            host: CrossroadsActivity,
            origin: String,
            title: String,
            chosen: List<String>,
            okLabel: String,
            extra: Pair<String, String>?,
            stillHere: () -> Boolean,
            onBusy: (Boolean) -> Unit,
            onOk: (List<String>) -> Unit
        ) {
            val later = host.themesOf(origin).let { all ->
                if (extra == null || all.any { it.first == extra.first }) all
                else ShownNames.topicsSorted(all + extra)
            }
            val named = later.map { it.first to WikReview.inertName(it.second) }
            val open = adminKey(host, origin)?.let { ADMIN[it] } == true
            warm(host, origin)
            if (!open) {
                WikDialogs.chooseMany(host, title, named, chosen, okLabel, onOk = onOk)
                return
            }
            WikDialogs.chooseMany(
                host, title, named, chosen, okLabel, tr(R.string.topic_add_row),
                { ticked -> askName(host, origin, title, ticked, okLabel, later.isEmpty(), stillHere, onBusy, onOk) },
                onOk
            )
        }

        /**
         * The naming dialog for a new topic on the host. A write reopens the
         * picker, with the new topic ticked when it is found; a cancel or a
         * blank name reopens it unless the picker was empty. The picker is
         * reopened at most once.
         */
        private fun askName(
            host: CrossroadsActivity,
            origin: String,
            title: String,
            ticked: List<String>,
            okLabel: String,
            emptyAtOpening: Boolean,
            stillHere: () -> Boolean,
            onBusy: (Boolean) -> Unit,
            onOk: (List<String>) -> Unit
        ) {
            var gone = false
            val reopen = { topic: String?, restore: Pair<String, String>? ->
                if (!gone) {
                    gone = true
                    if (!host.isFinishing && !host.isDestroyed && stillHere()) {
                        openPicker(
                            host, origin, title,
                            if (topic != null) (ticked + topic).distinct() else ticked,
                            okLabel, restore, stillHere, onBusy, onOk
                        )
                    }
                }
            }
            val cancelled: () -> Unit = { if (emptyAtOpening) gone = true else reopen(null, null) }
            WikDialogs.askText(
                host, tr(R.string.topics_new_topic_label), tr(R.string.topics_its_name_label), "",
                ConfigSets.Limits.topicNameMax, tr(R.string.common_add_label),
                onCancel = cancelled,
            ) { value ->
                val clean = value.replace(PICK_NAME_BREAKS, " ").trim()
                if (clean.isBlank()) cancelled() else {
                    onBusy(true)
                    host.lifecycleScope.launch(Dispatchers.IO) {
                        var wrote: Wrote? = null
                        try {
                            wrote = writeAwaited(
                                host, origin, "POST", "/topics", JSONObject().put("name", clean)
                            )
                        } finally {
                            withContext(NonCancellable + Dispatchers.Main) {
                                onBusy(false)
                                val answer = wrote
                                if (answer != null && !host.isFinishing && !host.isDestroyed) {
                                    when {
                                        answer.said.isNotBlank() -> {
                                            // A refusal drops the cached admin answer.
                                            if (answer.status == 401 || answer.status == 403)
                                                adminKey(host, origin)?.let { ADMIN.remove(it); ASKED.remove(it) }
                                            host.toast(answer.said)
                                            reopen(null, null)
                                        }
                                        else -> {
                                            host.refreshServers()
                                            val id = answer.answer?.optString("id", "") ?: ""
                                            val landed = id.isNotBlank() && host.themesOf(origin).any { it.first == id }
                                            // Not in the re-read list: offer it from the write's own answer if possible.
                                            val carried = if (!landed && id.isNotBlank())
                                                answerEntry(answer.answer, id) else null
                                            if (!landed)
                                                Log.i(
                                                    "WikRooms",
                                                    "topic picker ${RoomRegistry.hostOf(origin)}: added id=$id " +
                                                        "not in the re-read list -- " +
                                                        if (carried != null) "offered from the write's answer" else "not ticked"
                                                )
                                            reopen(
                                                if (landed || carried != null) id else null,
                                                if (landed) null else carried,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The picker row for a topic found in the write's answer.
         *
         * @param answer the write's answer body
         * @param id the id the write stored
         * @return (id, label) to offer, or null when the answer does not list it
         */
        private fun answerEntry(answer: JSONObject?, id: String): Pair<String, String>? {
            val topic = RoomRegistry.parseTopics(answer?.optJSONArray("topics"))
                .firstOrNull { it.id == id } ?: return null
            return id to RoomRegistry.topicLabel(topic)
        }

        /**
         * Do one topic change and hand back what the host said. Writes are
         * serialised; after each, the server list is re-read and waited for
         * up to [REFRESH_WAIT_MS]. Called from IO.
         *
         * @param host the activity
         * @param origin the host's endpoint
         * @param method the HTTP method
         * @param path the topic path
         * @param body the JSON body, or null for remove
         * @return what to tell the user, the host's answer and the error status
         */
        private suspend fun writeAwaited(
            host: CrossroadsActivity,
            origin: String,
            method: String,
            path: String,
            body: JSONObject?
        ): Wrote = WRITES.withLock {
            var said = ""
            var status = 0
            var answer: JSONObject? = null
            try {
                answer = host.api(origin, method, "/me" + path, body)
            } catch (e: ApiError) {
                status = e.code
                said = if (e.error == "exists") tr(R.string.topic_exists_in_topics) else tr(
                    R.string.common_not_done_format, WikErrors.text(e.error)
                )
            } catch (_: Exception) {
                said = tr(R.string.common_could_not_reach_format, RoomRegistry.hostOf(origin))
            }
            val landed = withContext(Dispatchers.Main) {
                host.refreshServers(listOf(origin), true)
            }
            // Wait a bounded time for the re-read of the server list.
            val told = withTimeoutOrNull(REFRESH_WAIT_MS) { landed.await() }
            if (told == null || !told.contains(RoomRegistry.normaliseUrl(origin)))
                Log.i(
                    "WikRooms",
                    "topics ${RoomRegistry.hostOf(origin)}: the pickers' list not re-read after the " +
                        "write (${if (told == null) "no answer in $REFRESH_WAIT_MS ms" else "not listed"}) " +
                    "-- they keep the last one"
                )
            Wrote(said, answer, status)
        }
    }
}
