/*
 * Wraps the host's app catalogue over HTTP. Each network method sends one request through
 * WikApi.call, using a path built by roomPath or appPath, then parses the JSON answer into the
 * immutable data classes here with the shared helpers s, longOrNull, doubleOrNull, entryOf, flagOf
 * and iconOf. Parsing is strict: an unknown kind, flag or icon throws IllegalArgumentException,
 * and a missing array or blank id throws ApiError(404, "not_found"). The install decision compares
 * the signer digests of the local install against the entry's signer. Downloads take two steps:
 * token asks the host for a path, and download enqueues it with DownloadManager. Uploads stream
 * through their own OkHttp client, whose call is held by a Handle that another thread can cancel
 * until the last chunk begins.
 */
package xyz.elmetor.wik

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.util.Log
import android.widget.ImageView
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Apps: reading a room's catalogue, the public listing, ratings and moderation, plus the
 * download hand-off to the system DownloadManager and the streamed upload.
 */
object WikApps {
    const val TAG = "WikApps"

    /** The entry kinds this client understands. */
    private const val KINDS = "kinds=apk,link,desktop"

    /**
     * Compared case-sensitively by websiteHost, so an upper-case scheme is refused there; its
     * length is what websiteHost strips before it reads the authority.
     */
    private const val WEBSITE_SCHEME = "https://"

    /** One lowercase hex SHA-256. */
    private val SIGNER_RE = Regex("^[0-9a-f]{64}$")

    /** host with an optional port, nothing else */
    private val WEBSITE_AUTHORITY = Regex("^([A-Za-z0-9._-]+)(:[0-9]+)?$")

    /**
     * One catalogue entry, in the shape the host stores. A missing version code stays null.
     */
    data class Entry(
        val id: String,
        val kind: String,
        val name: String,
        val label: String,
        val description: String,
        val pkg: String,
        val versionName: String,
        val versionCode: Long?,
        val size: Long,
        val signer: String,
        val url: String,
        val host: String,
        val appRoomId: String,
        val icon: String,
        val average: Double?,
        val ratings: Int,
        val flag: String?,
        val reports: Int,
        val claimWarning: String,
        val uploadedAt: Long,
        val updatedAt: Long,
        val category: String = "",
        val categorySub: String = "",
        val sha256: String = "",
        val files: List<DeskFile> = emptyList(),
        val website: String = "",
    ) {
        // Kinds are compared as exact strings, and entryOf lets only "apk", "link" and "desktop"
        // through, so an entry that is neither apk nor desktop is a link.
        val isApk get() = kind == "apk"
        // Desktop entries carry their per-platform builds in files, and versionText returns no
        // version line for them.
        val isDesktop get() = kind == "desktop"

        /** Apk and desktop entries carry a file the host serves. */
        val isHosted get() = isApk || isDesktop

        // Falls back to label when name is blank, e.g. name "" with label "Docs" gives "Docs";
        // download uses it for the notification title and description.
        val title get() = if (name.isBlank()) label else name
    }

    /** One desktop build for one platform. */
    data class DeskFile(
        val platform: String,
        val fileName: String,
        val size: Long,
        val sha256: String,
        val version: String,
    )

    /**
     * One room's catalogue and its quotas as roomApps builds them; slotsCap is null when the
     * answer's slots.cap is absent or JSON null.
     */
    data class RoomApps(
        val roomId: String,
        val apps: List<Entry>,
        val slotsUsed: Int,
        val slotsCap: Int?,
        val linksUsed: Int,
        val linksCap: Int,
        val canManage: Boolean,
        /** the largest file the host accepts for one upload */
        val maxBytes: Long,
    ) {
        /**
         * A null cap counts as unlimited; with 3 used and a cap of 3, no slot is free.
         */
        val slotFree get() = slotsCap == null || slotsUsed < slotsCap
        /**
         * linksCap defaults to 0 when the answer lacks it, so a missing cap leaves no link free.
         */
        val linkFree get() = linksUsed < linksCap
    }

    /** What the entry sheet shows for one catalogue entry. */
    data class Head(
        val appRoomId: String,
        val entry: Entry,
        val hostId: String,
        val hostName: String,
        val average: Double?,
        val ratings: Int,
        val mine: MyRating?,
        val mayRate: Boolean,
        val mayReply: Boolean,
        val rateAvailableAt: Long?,
        val whyNot: String,
        val viewerAdmin: Boolean = false,
        val hype: Double? = null,
        val myHype: Double = 0.0,
        val hypers: Int = 0,
        val hostKind: String = "",
        /** null when the answer carries no boolean */
        val updateNotify: Boolean? = null,
        /** whether the answer carried an `afterburner` key at all */
        val abPresent: Boolean = false,
        val afterburner: Afterburner? = null,
        val starsMax: Int = 6,
    )

    /** One home-screen boost, reduced to what is shown. */
    data class Afterburner(
        val score: Double,
        val rank: Int,
        /** `elapsedRealtime` millis at which the boost ends, rounded down to whole minutes. */
        val endsElapsed: Long,
    ) {
        /**
         * t must be on the elapsedRealtime clock, the same clock afterburnerOf used to build
         * endsElapsed; a zero score is not pinned even before the end time.
         */
        fun pinnedAt(t: Long) = score > 0.0 && endsElapsed > t

        // Remaining whole hours, rounded up and never below 1.
        fun hoursAt(t: Long) = (((endsElapsed - t + 3_599_999) / 3_600_000).toInt()).coerceAtLeast(1)
    }

    /** One row of the public listing. */
    data class ListItem(
        val appRoomId: String,
        val id: String,
        val name: String,
        val versionName: String,
        val icon: String,
        val average: Double?,
        val ratings: Int,
        val flag: String?,
        val reports: Int,
        val hostName: String,
        val category: String = "",
        val categorySub: String = "",
        val hype: Double? = null,
        val afterburner: Afterburner? = null,
    ) {
        /**
         * Rows without an afterburner are not pinned; because afterburner is a val of this class,
         * the null check smart-casts it for the call.
         */
        fun pinnedAt(t: Long): Boolean = afterburner != null && afterburner.pinnedAt(t)
    }

    /**
     * nextOffset is the offset to pass to the next list call, and more says whether another page
     * exists.
     */
    data class ListPage(val items: List<ListItem>, val more: Boolean, val nextOffset: Int)

    /** The filled stars out of [max], the rest hollow; [stars] is clamped into `0..max`. */
    fun starText(stars: Int, max: Int): String {
        /**
         * A negative max becomes 0, which gives an empty string.
         */
        val m = max.coerceAtLeast(0)
        /**
         * e.g. starText(8, 6) gives six filled stars and no hollow ones, starText(-1, 6) gives six
         * hollow ones, and starText(2, 5) gives two filled and three hollow.
         */
        val s = stars.coerceIn(0, m)
        return "★".repeat(s) + "☆".repeat(m - s)
    }

    /** A scale top in `[2,12]`, else 6. */
    fun starsMaxOfValue(raw: Any?): Int {
        // Only integral JSON numbers count: a Double such as 6.0, a String or null becomes -1 and
        // falls through to the default.
        val v = when (raw) { is Int -> raw.toLong(); is Long -> raw; else -> -1L }
        // e.g. 10 stays 10, while 1 or 13 become 6.
        return if (v in 2L..12L) v.toInt() else 6
    }

    /**
     * An absent or JSON-null stars_max passes null down, and starsMaxOfValue turns that into 6.
     */
    fun starsMaxOf(o: JSONObject): Int =
        starsMaxOfValue(o.takeIf { it.has("stars_max") && !it.isNull("stars_max") }?.opt("stars_max"))

    /**
     * The viewer's own rating as head reads it from my_rating; stars default to 0 when missing.
     */
    data class MyRating(val stars: Int, val comment: String)

    /** One rating row, with the reply inlined where there is one. */
    data class Rating(
        val account: String,
        val name: String,
        val avatar: String,
        val stars: Int,
        val comment: String,
        /** edited_at ?: created_at */
        val at: Long,
        val edited: Boolean,
        val reply: Reply?,
    )

    /**
     * Built by ratings from the row's reply object; missing strings are empty and at defaults to
     * 0.
     */
    data class Reply(val text: String, val by: String, val byName: String, val byAvatar: String, val at: Long)

    /**
     * before is passed back as the before argument of the next ratings call, and is null when the
     * answer has none.
     */
    data class RatingsPage(val ratings: List<Rating>, val more: Boolean, val before: Long?)

    /**
     * Wraps any exception thrown while building or enqueuing the DownloadManager request, keeping
     * it as the cause and putting its class name and message in this message.
     */
    class DownloadRefused(cause: Exception) :
        Exception("download manager refused: ${cause.javaClass.simpleName} ${cause.message}", cause)

    /** The cancel handle of one upload. */
    class Handle {
        // Set by sealBody; once it is true, tryCancel refuses. All four fields are volatile, so
        // writes from the upload thread are seen by a cancelling thread.
        @Volatile var bodySent: Boolean = false
        // Assigned by upload right after newCall; until then cancel can only raise the flag.
        @Volatile var call: Call? = null
        // Checked by upload just before executing and by beginLastChunk under the lock.
        @Volatile var cancelled: Boolean = false
        // Raised by beginLastChunk; from then on tryCancel returns false, so a cancel cannot land
        // once the final chunk has started.
        @Volatile var lastChunk: Boolean = false

        // Raises the flag before cancelling the call, so a call not yet attached still sees the
        // flag when upload checks it after assigning handle.call.
        fun cancel() {
            cancelled = true
            call?.cancel()
        }

        /** Cancels unless the last chunk is under way or the body is already sent. */
        fun tryCancel(): Boolean {
            // Takes the same lock as beginLastChunk, so a cancel and the start of the last chunk
            // cannot interleave: exactly one of them wins.
            synchronized(this) {
                if (lastChunk || bodySent) return false
                cancel()
            }
            // Reached only after cancel ran inside the lock.
            return true
        }

        fun beginLastChunk(): Boolean {
            // Fails once cancelled; on success the flag is set under the lock, and after that
            // tryCancel returns false.
            synchronized(this) {
                if (!cancelled) {
                    lastChunk = true
                    return true
                }
            }
            // The caller sees false when a cancel already won.
            return false
        }

        fun sealBody() {
            // Set outside the lock, unlike lastChunk; only tryCancel reads it, and cancel does
            // not.
            bodySent = true
        }
    }

    // ---- Parsing --------------------------------------------------------
    private fun s(o: JSONObject, k: String): String =
        if (o.has(k) && !o.isNull(k)) o.optString(k, "") else ""

    /**
     * Tells an absent or JSON-null key apart from zero; a present value that cannot be read as a
     * number yields optLong's fallback of 0.
     */
    private fun longOrNull(o: JSONObject, k: String): Long? =
        if (o.has(k) && !o.isNull(k)) o.optLong(k) else null

    /**
     * optDouble falls back to NaN for a present value that is not a number, so a non-null result
     * can still be NaN.
     */
    private fun doubleOrNull(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) o.optDouble(k) else null

    /**
     * A missing or non-object afterburner gives null.
     */
    private fun afterburnerOf(o: JSONObject): Afterburner? {
        val ab = o.optJSONObject("afterburner") ?: return null
        val endsAtMax = ab.optLong("ends_at_max", 0L)
        val now = ab.optLong("now", 0L)
        // Both times must be positive and the end must lie after the host's now; otherwise there
        // is no boost to show.
        if (endsAtMax <= 0L || now <= 0L || endsAtMax <= now) return null
        // the host's remaining time moved onto this device's monotonic clock
        val ends = SystemClock.elapsedRealtime() + (endsAtMax - now)
        // A missing score reads 0.0 and a NaN one becomes 0.0, either of which makes pinnedAt
        // false.
        val score = ab.optDouble("score", 0.0).takeUnless { it.isNaN() } ?: 0.0
        // ends % 60_000 trims to a whole minute, e.g. 5_430_000 becomes 5_400_000; rank defaults
        // to 0.
        return Afterburner(score, ab.optInt("rank", 0), ends - ends % 60_000L)
    }

    /**
     * Any other kind throws, which fails the whole entryOf call.
     */
    private fun kindOf(v: String): String = when (v) {
        "apk", "link", "desktop" -> v
        else -> throw IllegalArgumentException("apps kind $v")
    }

    /**
     * Non-object array items are dropped first, then rows with a blank platform; size defaults to
     * 0 and missing strings to empty.
     */
    private fun filesOf(o: JSONObject): List<DeskFile> {
        val arr = o.optJSONArray("files") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { DeskFile(s(it, "platform"), s(it, "file_name"), it.optLong("size", 0L), s(it, "sha256"), s(it, "version")) }
            .filter { it.platform.isNotBlank() }
    }

    /** The distinct platforms of [files], in the configured platform order. */
    fun platformOrder(files: List<DeskFile>): List<String> {
        val order = WikConstants.APPS_PLATFORMS
        // A platform missing from APPS_PLATFORMS has index -1, so it sorts ahead of the known
        // ones; sortedBy is stable, so several such platforms keep their first-seen order.
        return files.map { it.platform }.distinct().sortedBy { order.indexOf(it) }
    }

    /**
     * Lets roomApps skip rows of an unknown kind with a warning, so kindOf never throws for those
     * there; head and the write calls pass rows straight to entryOf.
     */
    private fun kindKnown(o: JSONObject): Boolean {
        val kind = s(o, "kind")
        val known = kind == "apk" || kind == "link" || kind == "desktop"
        if (!known) Log.w(TAG, "room apps: row of unknown kind skipped: $kind")
        return known
    }

    /**
     * An empty or missing flag means none, and red or yellow pass through; any other value throws
     * IllegalArgumentException and fails the caller's parse (entryOf, list or report).
     */
    private fun flagOf(o: JSONObject): String? = when (val flag = s(o, "flag")) {
        "" -> null
        "red", "yellow" -> flag
        else -> throw IllegalArgumentException("apps flag $flag")
    }

    /**
     * A blank icon and the literal "app" both mean the placeholder; any other value must be an id
     * that IconPackManager.customIconId recognises, the same test faceInto applies.
     */
    private fun iconOf(o: JSONObject): String {
        val icon = s(o, "icon")
        if (icon.isBlank() || icon == "app") return "app"
        if (IconPackManager.customIconId(icon) == null) throw IllegalArgumentException("apps icon $icon")
        return icon
    }

    /**
     * A blank id is reported as ApiError(404, "not_found"), while an unknown kind, flag or icon
     * throws IllegalArgumentException instead.
     */
    @Throws(ApiError::class)
    private fun entryOf(o: JSONObject): Entry {
        val id = s(o, "id")
        if (id.isBlank()) throw ApiError(404, "not_found")
        // Missing strings become empty, and missing counts and times become 0; only version_code
        // and average keep null to mean absent.
        return Entry(
            id = id,
            kind = kindOf(s(o, "kind")),
            name = s(o, "name"),
            label = s(o, "label"),
            description = s(o, "description"),
            pkg = s(o, "package"),
            versionName = s(o, "version_name"),
            versionCode = longOrNull(o, "version_code"),
            size = o.optLong("size", 0L),
            signer = s(o, "signer"),
            url = s(o, "url"),
            host = s(o, "host"),
            appRoomId = s(o, "app_room_id"),
            icon = iconOf(o),
            average = doubleOrNull(o, "average"),
            ratings = o.optInt("ratings", 0),
            flag = flagOf(o),
            reports = o.optInt("reports", 0),
            claimWarning = s(o, "claim_warning"),
            uploadedAt = o.optLong("uploaded_at", 0L),
            updatedAt = o.optLong("updated_at", 0L),
            category = s(o, "category"),
            categorySub = s(o, "category_sub"),
            sha256 = s(o, "sha256"),
            files = filesOf(o),
            website = s(o, "website"),
        )
    }

    /**
     * Uri.encode escapes '/', so a key cannot add path segments; e.g. "a/b" becomes
     * /rooms/a%2Fb/apps.
     */
    private fun roomPath(roomKey: String): String = "/rooms/" + Uri.encode(roomKey) + "/apps"

    /**
     * Same escaping as roomPath, under /apps.
     */
    private fun appPath(appRoom: String): String = "/apps/" + Uri.encode(appRoom)

    // ---- Formatting -----------------------------------------------------
    fun platformsText(platforms: List<String>): String =
        platforms.joinToString(", ") { p ->
            when (p) {
                "linux" -> tr(R.string.apps_platform_linux)
                "macos" -> tr(R.string.apps_platform_macos)
                "windows" -> tr(R.string.apps_platform_windows)
                else -> p
            }
        }

    /**
     * Uses the platform's short size format for the context's locale.
     */
    fun sizeText(ctx: Context, bytes: Long): String = Formatter.formatShortFileSize(ctx, bytes)

    /** The version line of an entry; desktop entries show none. */
    fun versionText(e: Entry): String? {
        // Desktop entries return null before the version code is read.
        if (e.isDesktop) return null
        // A null code is treated as 0, which the branches below read as having no build number.
        val code = e.versionCode ?: 0L
        return when {
            // With both known, e.g. "1.2" and 34, the name-and-build format is used; otherwise the
            // name alone, then the build alone, and null when neither is usable.
            e.versionName.isNotBlank() && code > 0L ->
                tr(R.string.apps_version_build_format, e.versionName, code)
            e.versionName.isNotBlank() -> tr(R.string.apps_version_format, e.versionName)
            code > 0L -> tr(R.string.apps_build_format, code)
            else -> null
        }
    }

    // ---- The install decision -------------------------------------------
    /** One installed-state read: the version code and the signer digests. */
    class Installed(val versionCode: Long, val signers: Set<String>)

    /** What the entry's button does. */
    enum class Action { DOWNLOAD, UPDATE, OPEN }

    /** How many actions the entry sheet shows. */
    fun actionCount(founder: Boolean, desktop: Boolean, alsoDownload: Boolean): Int =
        (if (founder) 3 else 0) + 1 + (if (!desktop) (if (founder) 1 else 0) + 1 else 0) + (if (alsoDownload) 1 else 0)

    /** True when the entry's signer is a well-formed digest found among the installed signers. */
    fun signerMatches(have: Installed, e: Entry): Boolean =
        SIGNER_RE.matches(e.signer.lowercase()) && have.signers.contains(e.signer.lowercase())

    /** Download unless an apk with a known version is installed under the same signer. */
    fun actionFor(ctx: Context, e: Entry): Action {
        // Read once into a local so the null check below smart-casts it for the comparison.
        val code = e.versionCode
        // Only apks with a package and a version code can be matched against an install, so links,
        // desktop builds and incomplete apks always offer a download.
        if (!e.isApk || e.pkg.isBlank() || code == null) return Action.DOWNLOAD
        // With no readable install under the package, the answer is a fresh download.
        val have = installed(ctx, e.pkg) ?: return Action.DOWNLOAD
        // A package installed under another signer, or an entry whose signer is not 64 hex digits
        // after lowercasing, also gets DOWNLOAD rather than UPDATE.
        if (!signerMatches(have, e)) return Action.DOWNLOAD
        // e.g. installed 40 and entry 42 gives UPDATE; an install at 42 or higher falls through.
        if (have.versionCode < code) return Action.UPDATE
        // With the same or a newer version installed, the result is OPEN only if the package has a
        // launch intent, otherwise DOWNLOAD.
        return if (ctx.packageManager.getLaunchIntentForPackage(e.pkg) != null) Action.OPEN else Action.DOWNLOAD
    }

    /**
     * What is installed under [pkg] right now, or null. A package that cannot be read is
     * treated as absent.
     */
    fun installed(ctx: Context, pkg: String): Installed? {
        // A blank package counts as absent without asking PackageManager.
        if (pkg.isBlank()) return null
        val pi: PackageInfo = try {
            // GET_SIGNING_CERTIFICATES fills signingInfo with the certificates hashed below.
            ctx.packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: PackageManager.NameNotFoundException) {
            // The package is not installed.
            return null
        } catch (e: Exception) {
            // Any other failure is logged and read as absent, so actionFor falls back to DOWNLOAD.
            Log.w(TAG, "installed $pkg: unreadable (${e.javaClass.simpleName}) -- read as absent")
            return null
        }
        // A null signingInfo gives an empty digest set, which no entry signer matches.
        val info = pi.signingInfo
        // multiple signers: the current set; otherwise the certificate history
        val sigs: Array<Signature> = when {
            info == null -> emptyArray()
            info.hasMultipleSigners() -> info.apkContentsSigners ?: emptyArray()
            else -> info.signingCertificateHistory ?: emptyArray()
        }
        // the hex SHA-256 of each certificate's bytes
        val digests = sigs.map { sig ->
            val bytes = sig.toByteArray()
            // Each certificate is hashed on its own, with all its bytes fed in one call.
            val hash = StreamHash()
            hash.feed(bytes, 0, bytes.size)
            hex(hash.finish())
        }.toSet()
        // The digests come out as lowercase hex from hex(), the same form signerMatches looks up.
        return Installed(pi.longVersionCode, digests)
    }

    /**
     * Masks each signed byte to 0..255 before formatting, e.g. byte -1 becomes "ff" rather than a
     * negative number; Locale.ROOT keeps the digits ASCII.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

    // ---- Read -----------------------------------------------------------
    fun roomApps(ctx: Context, origin: String, roomKey: String): RoomApps {
        // Asks only for the kinds this client parses.
        val res = WikApi.call(ctx, origin, "GET", "${roomPath(roomKey)}?$KINDS")
        // A missing apps array fails the whole read as not_found.
        val arr = res.optJSONArray("apps") ?: throw ApiError(404, "not_found")
        // Missing slots or links objects stand in as empty ones, so their counts take the defaults
        // below.
        val slots = res.optJSONObject("slots") ?: JSONObject()
        val links = res.optJSONObject("links") ?: JSONObject()
        // Unknown kinds are filtered before entryOf, but a row with a blank id, bad flag or bad
        // icon still throws. maxBytes falls back to 200 × 1024 × 1024 = 209,715,200 bytes when the
        // answer lacks it.
        val out = RoomApps(
            roomId = s(res, "room_id"),
            apps = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { kindKnown(it) }.map { entryOf(it) },
            slotsUsed = slots.optInt("used", 0),
            slotsCap = if (slots.has("cap") && !slots.isNull("cap")) slots.optInt("cap") else null,
            linksUsed = links.optInt("used", 0),
            linksCap = links.optInt("cap", 0),
            canManage = res.optBoolean("can_manage", false),
            maxBytes = res.optLong("max_bytes", 200L * 1024 * 1024),
        )
        // Logs only the first 8 characters of the room key.
        Log.i(TAG, "room apps room=${roomKey.take(8)} n=${out.apps.size} slots=${out.slotsUsed}/${out.slotsCap ?: "-"} " +
            "links=${out.linksUsed}/${out.linksCap} manage=${out.canManage}")
        return out
    }

    /**
     * The answer must carry the created entry under app, and entryOf parses it, so its kind, flag
     * and icon must be known values.
     */
    @Throws(JSONException::class, ApiError::class)
    fun addLink(ctx: Context, origin: String, roomKey: String, url: String, label: String, description: String): Entry {
        val app = WikApi.call(
            ctx, origin, "POST", "${roomPath(roomKey)}/link",
            JSONObject().put("url", url).put("label", label).put("description", description),
        ).optJSONObject("app") ?: throw ApiError(404, "not_found")
        return entryOf(app)
    }

    @Throws(ApiError::class)
    fun patch(ctx: Context, origin: String, roomKey: String, id: String, fields: JSONObject): Entry {
        // fields goes out as the request body unchanged; the answer's app object is parsed as the
        // updated entry.
        val app = WikApi.call(ctx, origin, "PATCH", "${roomPath(roomKey)}/${Uri.encode(id)}", fields)
            .optJSONObject("app") ?: throw ApiError(404, "not_found")
        return entryOf(app)
    }

    /**
     * The answer is not read.
     */
    fun delete(ctx: Context, origin: String, roomKey: String, id: String) {
        WikApi.call(ctx, origin, "DELETE", "${roomPath(roomKey)}/${Uri.encode(id)}")
    }

    /** A download path for one entry; only a relative `/apps/dl/` path is accepted. */
    @Throws(ApiError::class)
    fun token(ctx: Context, origin: String, hostRoomId: String, id: String): String {
        // Asks the host for a download path for this entry in the given room.
        val res = WikApi.call(ctx, origin, "POST", "${roomPath(hostRoomId)}/${Uri.encode(id)}/token")
        val url = s(res, "url")
        // Only a relative path under /apps/dl/ with no "//" anywhere passes, because download
        // appends it to the base; e.g. "/apps/dl//x" and "//x/apps/dl/" both fail.
        if (!url.startsWith("/apps/dl/") || url.contains("//")) throw ApiError(404, "not_found")
        // expires_at is only logged; this code does not check it.
        Log.i(TAG, "token entry=${id.take(8)} expires_at=${res.optLong("expires_at", 0L)}")
        return url
    }

    /**
     * q and category are form-encoded with URLEncoder, so a space becomes '+'; pages hold at most
     * 50 rows.
     */
    fun list(ctx: Context, origin: String, q: String, offset: Int, category: String = ""): ListPage {
        val res = WikApi.call(
            ctx, origin, "GET",
            "/apps?q=${URLEncoder.encode(q, "UTF-8")}&limit=50&offset=$offset&$KINDS" +
                (if (category.isNotBlank()) "&category=${URLEncoder.encode(category, "UTF-8")}" else ""),
        )
        // A missing apps array fails the page as not_found.
        val arr = res.optJSONArray("apps") ?: throw ApiError(404, "not_found")
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            val appRoomId = s(o, "app_room_id")
            // A row without app_room_id fails the whole page, not just that row.
            if (appRoomId.isBlank()) throw ApiError(404, "not_found")
            ListItem(
                appRoomId = appRoomId,
                id = s(o, "id"),
                name = s(o, "name").ifBlank { s(o, "label") },
                versionName = s(o, "version_name"),
                icon = iconOf(o),
                average = doubleOrNull(o, "average"),
                ratings = o.optInt("ratings", 0),
                flag = flagOf(o),
                reports = o.optInt("reports", 0),
                hostName = o.optJSONObject("host")?.let { s(it, "name") } ?: "",
                category = s(o, "category"),
                categorySub = s(o, "category_sub"),
                hype = doubleOrNull(o, "hype"),
                afterburner = afterburnerOf(o),
            )
        }
        Log.i(TAG, "list q_len=${q.length} offset=$offset category=${category.ifBlank { "all" }} n=${items.size} " +
            "more=${res.optBoolean("more", false)} pinned=${items.count { it.afterburner != null }}")
        // The host's next_offset wins; without it, the next page starts after the rows parsed,
        // e.g. offset 50 with 50 rows gives 100.
        return ListPage(items, res.optBoolean("more", false), res.optInt("next_offset", offset + items.size))
    }

    /**
     * The hub's APKs installed here under the same signer, as (app room, package) pairs, from the
     * first 20 listed; Wik itself and entries whose head cannot be read are left out.
     */
    fun hubApps(ctx: Context, origin: String): List<Pair<String, String>> =
        list(ctx, origin, "", 0).items.take(20).mapNotNull { row ->
            val e = try { head(ctx, origin, row.appRoomId).entry } catch (_: ApiError) { return@mapNotNull null } catch (_: IllegalArgumentException) { return@mapNotNull null }
            val have = if (e.isApk && e.pkg != ctx.packageName) installed(ctx, e.pkg) else null
            if (have != null && signerMatches(have, e)) row.appRoomId to e.pkg else null
        }

    // ---- The entry sheet: ratings ---------------------------------------
    fun head(ctx: Context, origin: String, appRoom: String): Head {
        // Fetches the entry sheet for one app room, restricted to the known kinds.
        val res = WikApi.call(ctx, origin, "GET", "${appPath(appRoom)}?$KINDS")
        // The entry object is required.
        val entryJson = res.optJSONObject("entry") ?: throw ApiError(404, "not_found")
        val e = entryOf(entryJson).let {
            // A non-null top-level icon replaces the entry's own and goes through the same iconOf
            // check.
            if (res.has("icon") && !res.isNull("icon")) it.copy(icon = iconOf(res)) else it
        }
        // a category on the answer itself overrides the entry's
        val e2 = if (res.has("category") && !res.isNull("category")) e.copy(
            category = s(res, "category"), categorySub = s(res, "category_sub"),
        ) else e
        // A missing host object leaves hostId, hostName and hostKind empty.
        val h = res.optJSONObject("host") ?: JSONObject()
        // When my_rating is absent, mine stays null.
        val mine = res.optJSONObject("my_rating")
        // Falls back to the requested id when the answer omits app_room_id.
        val row = s(res, "app_room_id").ifBlank { appRoom }
        // updateNotify uses an as? cast, so a missing or non-boolean value becomes null rather
        // than false. abPresent records the key separately because afterburnerOf also returns null
        // for an expired or malformed boost.
        val out = Head(
            appRoomId = row,
            entry = e2,
            hostId = s(h, "id"),
            hostName = s(h, "name"),
            average = doubleOrNull(res, "average"),
            ratings = res.optInt("ratings", 0),
            mine = mine?.let { MyRating(it.optInt("stars", 0), s(it, "comment")) },
            mayRate = res.optBoolean("may_rate", false),
            mayReply = res.optBoolean("may_reply", false),
            rateAvailableAt = longOrNull(res, "rate_available_at"),
            whyNot = s(res, "why_not"),
            viewerAdmin = res.optBoolean("viewer_admin", false),
            // the answer's hype first, else the entry's own
            hype = doubleOrNull(res, "hype") ?: doubleOrNull(entryJson, "hype"),
            myHype = res.optDouble("my_hype", 0.0),
            hypers = res.optInt("hypers", 0),
            hostKind = s(h, "kind"),
            updateNotify = res.opt("update_notify") as? Boolean,
            abPresent = res.has("afterburner"),
            afterburner = afterburnerOf(res),
            starsMax = starsMaxOf(res),
        )
        // The ab field separates three cases: no key ("absent"), a key with no usable boost
        // ("none") and a rank.
        Log.i(TAG, "head app=${appRoom.take(8)} ratings=${out.ratings} avg=${out.average ?: "-"} " +
            "may_rate=${out.mayRate} may_reply=${out.mayReply} why_not=${out.whyNot} " +
            "flag=${out.entry.flag ?: "-"} admin=${out.viewerAdmin} category=${out.entry.category.ifBlank { "-" }} " +
            "hype=${out.hype ?: "-"} ab=${if (!out.abPresent) "absent" else out.afterburner?.let { "rank${it.rank}" } ?: "none"} " +
            "stars_max=${out.starsMax}${if (res.has("stars_max")) "" else "(absent)"}")
        return out
    }

    fun ratings(ctx: Context, origin: String, appRoom: String, before: Long?): RatingsPage {
        // before, when given, is the cursor from the previous RatingsPage.
        val res = WikApi.call(ctx, origin, "GET", "${appPath(appRoom)}/ratings?limit=50${if (before != null) "&before=$before" else ""}")
        // A missing ratings array fails the page as not_found.
        val arr = res.optJSONArray("ratings") ?: throw ApiError(404, "not_found")
        // Rows with a blank account are dropped after parsing.
        val out = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { r ->
                val rep = r.optJSONObject("reply")
                // When edited_at is present, at holds the edit time and edited is true; otherwise
                // at is created_at, defaulting to 0.
                val edited = longOrNull(r, "edited_at")
                Rating(
                    account = s(r, "account"), name = s(r, "name"), avatar = s(r, "avatar"),
                    stars = r.optInt("stars", 0), comment = s(r, "comment"),
                    at = edited ?: r.optLong("created_at", 0), edited = edited != null,
                    reply = rep?.let { Reply(s(it, "text"), s(it, "by"), s(it, "by_name"), s(it, "by_avatar"), it.optLong("at", 0)) },
                )
            }
            .filter { it.account.isNotBlank() }
        Log.i(TAG, "ratings app=${appRoom.take(8)} n=${out.size} more=${res.optBoolean("more", false)}")
        // The next cursor comes from the answer's before, or is null when the answer has none.
        return RatingsPage(out, res.optBoolean("more", false), longOrNull(res, "before"))
    }

    // ---- Write: ratings and notices ---------------------------------------
    /** Returns the state the server answers with; an answer without a boolean `on` is an error. */
    fun setUpdates(ctx: Context, origin: String, appRoom: String, on: Boolean): Boolean {
        // Sends the wanted state as a JSON boolean.
        val res = WikApi.call(ctx, origin, "PUT", "${appPath(appRoom)}/updates", JSONObject().put("on", on))
        // opt returns the raw value, so a string "true" or a number does not count; only a JSON
        // boolean is accepted.
        val answered = res.opt("on") as? Boolean ?: throw IllegalStateException("updates: the answer carries no boolean on")
        Log.i(TAG, "updates app=${appRoom.take(8)} asked=$on on=$answered")
        // Returns the state the host reports rather than the one asked for.
        return answered
    }

    fun rate(ctx: Context, origin: String, appRoom: String, stars: Int, comment: String) {
        // stars is sent as given; this code does no clamping to the scale.
        WikApi.call(ctx, origin, "PUT", "${appPath(appRoom)}/rating", JSONObject().put("stars", stars).put("comment", comment))
    }

    fun unrate(ctx: Context, origin: String, appRoom: String) {
        WikApi.call(ctx, origin, "DELETE", "${appPath(appRoom)}/rating")
    }

    fun reply(ctx: Context, origin: String, appRoom: String, rater: String, text: String) {
        // The rater's account is path-encoded into the reply path.
        WikApi.call(ctx, origin, "PUT", "${appPath(appRoom)}/ratings/${Uri.encode(rater)}/reply", JSONObject().put("text", text))
    }

    // ---- Write: moderation ----------------------------------------------
    /** Returns the entry's flag and report count after the report. */
    fun report(ctx: Context, origin: String, appRoom: String, reason: String): Pair<String?, Int> {
        val res = WikApi.call(ctx, origin, "POST", "${appPath(appRoom)}/report", JSONObject().put("reason", reason))
        // flagOf on the answer throws for a flag other than red or yellow; reports defaults to 0.
        return flagOf(res) to res.optInt("reports", 0)
    }

    /**
     * Returns the answer's cleared count, 0 when absent.
     */
    fun clearReports(ctx: Context, origin: String, appRoom: String): Int =
        WikApi.call(ctx, origin, "DELETE", "${appPath(appRoom)}/reports").optInt("cleared", 0)

    fun takedown(ctx: Context, origin: String, entryId: String) {
        // Addresses the entry by id under /apps/entries rather than through its room.
        WikApi.call(ctx, origin, "DELETE", "/apps/entries/${Uri.encode(entryId)}")
    }

    /**
     * Returns the answer's entries count, 0 when absent.
     */
    fun releasePackage(ctx: Context, origin: String, pkg: String): Int =
        WikApi.call(ctx, origin, "DELETE", "/apps/packages/${Uri.encode(pkg)}").optInt("entries", 0)

    fun removeRating(ctx: Context, origin: String, appRoom: String, rater: String) {
        // The rater's account is path-encoded.
        WikApi.call(ctx, origin, "DELETE", "${appPath(appRoom)}/ratings/${Uri.encode(rater)}")
    }

    fun banRater(ctx: Context, origin: String, account: String, reason: String) {
        WikApi.call(ctx, origin, "POST", "/apps/bans", JSONObject().put("account", account).put("reason", reason))
    }

    /**
     * ok defaults to false when the answer lacks it.
     */
    fun liftBan(ctx: Context, origin: String, account: String): Boolean =
        WikApi.call(ctx, origin, "DELETE", "/apps/bans/${Uri.encode(account)}").optBoolean("ok", false)

    fun bans(ctx: Context, origin: String): Set<String> {
        // A missing bans array throws; blank accounts are dropped and duplicates merge in the set.
        val arr = WikApi.call(ctx, origin, "GET", "/apps/bans").optJSONArray("bans") ?: throw ApiError(404, "not_found")
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { s(it, "account") }.filter { it.isNotBlank() }.toSet()
    }

    fun holdAccount(ctx: Context, origin: String, account: String) {
        WikApi.call(ctx, origin, "POST", "/apps/holds", JSONObject().put("account", account))
    }

    /**
     * ok defaults to false when the answer lacks it.
     */
    fun liftHold(ctx: Context, origin: String, account: String): Boolean =
        WikApi.call(ctx, origin, "DELETE", "/apps/holds/${Uri.encode(account)}").optBoolean("ok", false)

    fun holds(ctx: Context, origin: String): Set<String> {
        // Same shape as bans: a missing holds array throws, and blank accounts are dropped.
        val arr = WikApi.call(ctx, origin, "GET", "/apps/holds").optJSONArray("holds") ?: throw ApiError(404, "not_found")
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { s(it, "account") }.filter { it.isNotBlank() }.toSet()
    }

    fun uploadIcon(ctx: Context, origin: String, appRoom: String, png: ByteArray): String {
        // The PNG goes through WikApi.uploadPicture; the returned icon id is empty when absent and
        // is not passed through iconOf.
        val res = WikApi.uploadPicture(ctx, origin, "${appPath(appRoom)}/icon", png)
        Log.i(TAG, "icon app=${appRoom.take(8)} saved")
        return s(res, "icon")
    }

    // ---- Categories -----------------------------------------------------
    /** The served categories, else the built-in ids, with their shown labels. */
    fun categories(): List<Pair<String, String>> {
        // Without served categories, the built-in ids get empty labels, which categoryLabel
        // resolves to translations or the id.
        val served = ConfigSets.AppCategories.list().ifEmpty { WikConstants.APPS_CATEGORIES.map { it to "" } }
        // Labels are resolved before the pairs go to ShownNames.topicsSorted.
        return ShownNames.topicsSorted(served.map { (id, label) -> id to categoryLabel(id, label) })
    }

    /**
     * True only when the config supplies at least one category.
     */
    fun categoriesServed(): Boolean = ConfigSets.AppCategories.list().isNotEmpty()

    /** The translated label of a known id, else the served label, else the id itself. */
    fun categoryLabel(id: String, served: String): String = when (id) {
        "trading" -> tr(R.string.app_cat_trading)
        "social" -> tr(R.string.app_cat_social)
        "shopping" -> tr(R.string.app_cat_shopping)
        "educational" -> tr(R.string.app_cat_educational)
        "ai" -> tr(R.string.app_cat_ai)
        "misc" -> tr(R.string.app_cat_misc)
        "nfts" -> tr(R.string.app_cat_nfts)
        "games" -> tr(R.string.app_cat_games)
        "graphics" -> tr(R.string.app_cat_graphics)
        "travelling" -> tr(R.string.app_cat_travelling)
        "wallets" -> tr(R.string.app_cat_wallets)
        "utilities" -> tr(R.string.app_cat_utilities)
        else -> served.ifBlank { id }
    }

    fun categoryText(id: String, sub: String): String {
        // No category gives empty text, whatever sub holds.
        if (id.isBlank()) return ""
        // The served label of this id if the config lists it, taking the first match.
        val served = ConfigSets.AppCategories.list().firstOrNull { it.first == id }?.second ?: ""
        val label = categoryLabel(id, served)
        if (sub.isBlank()) return label
        // sub is inserted as given, untranslated.
        return tr(R.string.apps_category_sub_format, label, sub)
    }

    // ---- Render ---------------------------------------------------------
    /**
     * Puts the entry's face on [iv]: a custom icon through [IdentityIcon], else the tinted
     * apk or desktop placeholder. The view's tag guards against a recycled view getting a
     * stale bitmap.
     */
    fun faceInto(scope: CoroutineScope, iv: ImageView, origin: String, icon: String, px: Int, desktop: Boolean = false) {
        // The tag is set before any async work, so a later faceInto on the same view overwrites
        // it, and an older render's callback sees a different tag and is dropped.
        iv.tag = "app:$icon"
        // Read back so the callback compares against the exact object stored.
        val tag = iv.tag
        // The same custom-icon test as iconOf.
        if (icon != "app" && IconPackManager.customIconId(icon) != null) {
            // Clears the accent tint a previous placeholder may have left, so the bitmap keeps its
            // own colours.
            iv.imageTintList = null
            IdentityIcon.render(scope, iv.context, origin, icon, px) { bmp ->
                if (iv.tag == tag) iv.setImageBitmap(bmp)
            }
            return
        }
        iv.setImageResource(if (desktop) R.drawable.ic_form_desktop else R.drawable.ic_file_apk_24)
        // Placeholders are tinted with the current theme's accent.
        iv.imageTintList = ColorStateList.valueOf(ThemeModule.get().accent())
    }

    // ---- Download (token-sealed, handed to the OS) ----------------------
    /** Fetches a download token and hands the file to the system DownloadManager. */
    @Throws(ApiError::class, DownloadRefused::class)
    fun fetch(ctx: Context, origin: String, hostRoomId: String, e: Entry): Long {
        // The origin is normalised and its trailing '/' trimmed, so base plus "/apps/dl/..." has
        // one slash at the join; the same base is used for the token request.
        val base = RoomRegistry.normaliseUrl(origin).trimEnd('/')
        return download(ctx, base, token(ctx, base, hostRoomId, e.id), e)
    }

    @Throws(DownloadRefused::class)
    private fun download(ctx: Context, base: String, tokenUrl: String, e: Entry): Long {
        // Repeats token's prefix check, so download is never given any other path.
        if (!tokenUrl.startsWith("/apps/dl/")) throw IllegalArgumentException("not a token url")
        val url = base + tokenUrl
        val file = fileNameOf(e)
        // Any failure while building or enqueuing, including a missing DownloadManager or a
        // destination the system rejects, becomes DownloadRefused.
        val id = try {
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(e.title)
                .setDescription(tr(R.string.apps_download_notification_format, e.title, e.versionName))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
            val dm = ctx.getSystemService(DownloadManager::class.java) ?: throw IllegalStateException("no DownloadManager")
            // enqueue returns the system's download id, which fetch hands back to the caller.
            dm.enqueue(req)
        } catch (ex: Exception) {
            throw DownloadRefused(ex)
        }
        Log.i(TAG, "download entry=${e.id.take(8)} file=$file via=DownloadManager id=$id host=${RoomRegistry.hostOf(base)}")
        return id
    }

    /** `<package>-<version code>.apk`, with anything outside `[A-Za-z0-9._-]` replaced. */
    private fun fileNameOf(e: Entry): String {
        // A blank package becomes "app" and a null version code 0, e.g. "app-0".
        val stem = "${e.pkg.ifBlank { "app" }}-${e.versionCode ?: 0L}"
        // e.g. package "com.x y" with code 5 gives "com.x_y-5.apk".
        return Regex("[^A-Za-z0-9._-]").replace(stem, "_") + ".apk"
    }

    // ---- Links ----------------------------------------------------------
    /** https only, with a host, without credentials, at most 500 chars. */
    fun linkOk(url: String): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            Log.w(TAG, "link check: unparsable (${e.javaClass.simpleName}) -- refused")
            return false
        }
        return uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo.isNullOrEmpty() && url.length <= 500
    }

    /** The host of a plain `https://host[:port]` url, or null for anything else. */
    fun websiteHost(url: String): String? {
        // Length is bounded before any scanning, and empty input has no host.
        if (url.isEmpty() || url.length > 2048) return null
        // Control characters, spaces and anything outside ASCII are refused outright.
        if (url.any { it <= ' ' || it >= '\u007f' }) return null
        // A backslash anywhere in the url is refused.
        if (!url.startsWith(WEBSITE_SCHEME) || url.contains('\\')) return null
        var authority = url.substring(WEBSITE_SCHEME.length)
        val end = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (end >= 0) authority = authority.substring(0, end)
        return WEBSITE_AUTHORITY.matchEntire(authority)?.groupValues?.get(1)
    }

    fun openLink(ctx: Context, e: Entry, say: (String) -> Unit): Boolean {
        if (!linkOk(e.url)) {
            Log.w(TAG, "link open REFUSED entry=${e.id.take(8)} (not https / credentials / no host)")
            // A refused link is reported through say, and the method returns false.
            say(tr(R.string.apps_link_refused_toast))
            return false
        }
        Log.i(TAG, "link open entry=${e.id.take(8)} host=${e.host}")
        // Only the entry's url is opened; host is used just for the log.
        WikLinks.openUrl(ctx, e.url, say)
        return true
    }

    // ---- Publish (upload) -----------------------------------------------
    private val upClient by lazy {
        // Built on the first upload; the 180 s read timeout covers the wait for the host's answer
        // after a large body.
        OkHttpClient.Builder().addInterceptor(WikWrites.interceptor)
            .connectTimeout(10, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    /** The picked file's display name and size; the size falls back to the descriptor's length. */
    fun fileInfo(ctx: Context, uri: Uri): Pair<String, Long> {
        var name = ""
        // -1 marks an unknown size until one of the two sources supplies a value.
        var size = -1L
        try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val nameCol = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeCol = c.getColumnIndex(OpenableColumns.SIZE)
                        // A null display name keeps the empty default.
                        if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol)?.let { name = it }
                        size = if (sizeCol >= 0 && !c.isNull(sizeCol)) c.getLong(sizeCol) else -1L
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "upload: the picked file's columns unreadable: $e")
        }
        // A zero or unknown size from the provider falls back to the descriptor's length, which
        // can itself be -1 for unknown; upload refuses that.
        if (size <= 0L) {
            var length = -1L
            try {
                ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }?.let { length = it }
            } catch (e: Exception) {
                Log.w(TAG, "upload: the picked file's length unreadable: $e")
            }
            // Replaces size even when the descriptor could not be opened, leaving -1.
            size = length
        }
        // A file without a name is reported as app.apk.
        return name.ifBlank { "app.apk" } to size
    }

    /** Streams the picked file to the room as a multipart upload and returns the stored entry. */
    fun upload(
        ctx: Context,
        origin: String,
        roomKey: String,
        uri: Uri,
        size: Long,
        fileName: String,
        maxBytes: Long,
        replaceId: String?,
        name: String?,
        description: String?,
        category: String?,
        categorySub: String?,
        handle: Handle,
        progress: (Long, Long) -> Unit,
    ): Entry {
        // refuse unmeasured and oversized files before anything is sent
        if (size <= 0) throw ApiError(411, "length_required")
        // e.g. a 300 MiB file against the 200 MiB default cap gives 413 before any request is
        // built.
        if (size > maxBytes) throw ApiError(413, "file_too_big")
        // The body is given the application context rather than the caller's.
        val app = ctx.applicationContext
        // Every upload is labelled as an apk, whatever file was picked.
        val mime = "application/vnd.android.package-archive".toMediaType()
        // streamed from the content resolver, never held in memory whole
        val body = CountingBody.ofUri(app, uri, size, mime, handle, progress)
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        // A blank name is left out, as are a blank category and a blank sub below.
        if (!name.isNullOrBlank()) form.addFormDataPart("name", name)
        // an empty description is sent as well; only a null one is left out
        if (description != null) form.addFormDataPart("description", description)
        if (!category.isNullOrBlank()) form.addFormDataPart("category", category)
        if (!categorySub.isNullOrBlank()) form.addFormDataPart("category_sub", categorySub)
        // The file part is added last, after the text fields.
        form.addFormDataPart("file", fileName, body)
        // The stored token for this origin; with none, the request goes out without Authorization.
        val token = WikPrefs.tokenFor(app, origin)
        // replaceId, when given, is path-encoded into a replace query parameter.
        val path = roomPath(roomKey) + if (replaceId != null) "?replace=${Uri.encode(replaceId)}" else ""
        // origin is used as given here, whereas fetch normalises it first.
        val req = Request.Builder().url(origin + path).post(form.build())
            .apply {
                if (token.isNotBlank()) {
                    header("Authorization", "Bearer $token")
                    // This header is sent only together with the Authorization header.
                    header("X-Wik-Build", "183")
                }
            }
            .build()
        val call = upClient.newCall(req)
        // Stored on the handle before the check below, so any cancel from here on aborts this
        // call.
        handle.call = call
        // Registers the upload with AccountScope along with a way to cancel it; the returned value
        // is passed to landed on both paths below.
        val flight = AccountScope.inFlight(origin) { handle.cancel() }
        // A cancel that arrived before handle.call was set only raised the flag; this check
        // catches it before the request runs.
        if (handle.cancelled) {
            AccountScope.landed(flight)
            call.cancel()
            // Reported as an IOException, the same type a cancelled OkHttp call throws.
            throw IOException("cancelled")
        }
        Log.i(TAG, "upload start room=${roomKey.take(8)} bytes=$size replace=${replaceId?.take(8) ?: "-"}")
        val response = try {
            // execute blocks the calling thread until the answer arrives or the call fails.
            call.execute()
        } finally {
            AccountScope.landed(flight)
        }
        // use closes the response whether parsing succeeds or throws.
        return response.use { r ->
            val raw = r.body?.string().orEmpty()
            // A body that is not JSON becomes an empty object, so a failure still gives an
            // ApiError with the http_<code> fallback, e.g. http_502.
            val j = try {
                JSONObject(raw)
            } catch (e: Exception) {
                Log.w(TAG, "upload answer ${r.code} is not JSON (${raw.length} chars): ${e.javaClass.simpleName}")
                JSONObject()
            }
            when {
                // The host's error string is used when present.
                !r.isSuccessful -> throw ApiError(r.code, j.optString("error", "http_${r.code}"))
                else -> {
                    // A success without an app object is treated as not_found.
                    val entry = entryOf(j.optJSONObject("app") ?: throw ApiError(404, "not_found"))
                    Log.i(TAG, "upload ok room=${roomKey.take(8)} entry=${entry.id.take(8)} " +
                        "app_room=${entry.appRoomId.take(8)} v=${entry.versionName}")
                    entry
                }
            }
        }
    }
}
