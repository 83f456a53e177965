package xyz.elmetor.wik

import android.webkit.MimeTypeMap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File names and file types for attachments.
 *
 * Chat and user names come from outside, so before they go into a name they are sanitised
 * to letters, digits, `_` and `-` by [safe]. Names WIK builds itself have one shape:
 *
 *   `<room>_<user>_<stamp>.<ext>`
 */
object FileNames {
    const val TAG = "WikFiles"
    private const val PREFIX = ""

    /** The kind of a file, from its extension and/or MIME type; picks its icon. */
    enum class FileKind {
        TEXT,        // plain text, logs, markdown
        DOCUMENT,    // written text documents
        PDF,
        SPREADSHEET,
        SLIDES,
        ARCHIVE,
        CODE,
        AUDIO,
        APK,         // an Android app package
        IMAGE,
        VIDEO,
        GENERIC,     // anything else / unknown
    }

    fun isPicture(mime: String?, name: String): Boolean {
        if (mime != null && mime.startsWith("image/")) return true
        return cleanExt(name.substringAfterLast('.', "")) in PICTURE_EXT
    }

    fun isAudio(mime: String?) = mime?.trim()?.lowercase(Locale.ROOT)?.startsWith("audio/") == true
    fun isVideo(mime: String?) = mime?.trim()?.lowercase(Locale.ROOT)?.startsWith("video/") == true
    // Whether the item is flagged as an optimised (re-encoded) copy.
    fun isOptimised(item: WsMessage.FileItem) = item.optimised

    // ── Typing a file ────────────────────────────────────────────────────────────

    // Extension → kind; checked before the MIME type.
    private val KIND_BY_EXT: Map<String, FileKind> = buildMap {
        for (e in listOf("txt", "md", "markdown", "log")) put(e, FileKind.TEXT)
        for (e in listOf("doc", "docx", "odt", "rtf")) put(e, FileKind.DOCUMENT)
        put("pdf", FileKind.PDF)
        for (e in listOf("xls", "xlsx", "ods", "csv", "tsv")) put(e, FileKind.SPREADSHEET)
        for (e in listOf("ppt", "pptx", "odp", "key")) put(e, FileKind.SLIDES)
        for (e in listOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz")) put(e, FileKind.ARCHIVE)
        for (e in listOf("kt", "kts", "java", "js", "ts", "tsx", "jsx",
            "py", "rb", "go", "rs", "c", "h", "cpp", "hpp", "cs", "swift", "sh",
            "json", "xml", "yaml", "yml", "sql")) put(e, FileKind.CODE)
        for (e in listOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "amr")) put(e, FileKind.AUDIO)
        put("apk", FileKind.APK)
        for (e in listOf("mp4", "webm", "mkv", "mov", "avi", "3gp")) put(e, FileKind.VIDEO)
        for (e in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic",
            "heif", "avif", "tif", "tiff", "ico")) put(e, FileKind.IMAGE)
        for (e in listOf("m4v", "mpg", "mpeg", "wmv", "flv", "f4v", "ogv",
            "mts", "m2ts", "3g2", "vob")) put(e, FileKind.VIDEO)
        for (e in listOf("wma", "mid", "midi", "aif", "aiff", "caf", "oga",
            "weba", "mka", "ape", "wv", "spx")) put(e, FileKind.AUDIO)
    }

    fun kindOf(mime: String?, name: String): FileKind {
        val ext = cleanExt(name.substringAfterLast('.', ""))
        KIND_BY_EXT[ext]?.let { return it }
        if (isPicture(mime, name)) return FileKind.IMAGE
        val m = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (isVideo(m)) return FileKind.VIDEO
        if (isAudio(m)) return FileKind.AUDIO
        return when {
            m == "application/pdf" -> FileKind.PDF
            m == "application/vnd.android.package-archive" -> FileKind.APK
            m == "text/csv" -> FileKind.SPREADSHEET
            "spreadsheet" in m || "ms-excel" in m -> FileKind.SPREADSHEET
            "presentation" in m || "ms-powerpoint" in m -> FileKind.SLIDES
            m == "application/msword" || "wordprocessing" in m ||
                "opendocument.text" in m || m == "application/rtf" -> FileKind.DOCUMENT
            "zip" in m || "compressed" in m || "tar" in m || "gzip" in m ||
                "rar" in m || "bzip" in m -> FileKind.ARCHIVE
            m == "application/json" || m.endsWith("/xml") || m == "text/html" ||
                "javascript" in m -> FileKind.CODE
            m.startsWith("text/") -> FileKind.TEXT
            else -> FileKind.GENERIC
        }
    }

    fun typeIcon(mime: String?, name: String): Int = when (kindOf(mime, name)) {
        FileKind.IMAGE -> R.drawable.ic_file_image_24
        FileKind.VIDEO -> R.drawable.ic_file_video_24
        FileKind.AUDIO -> R.drawable.ic_file_audio_24
        FileKind.PDF -> R.drawable.ic_file_pdf_24
        FileKind.ARCHIVE -> R.drawable.ic_file_archive_24
        FileKind.SPREADSHEET -> R.drawable.ic_file_spreadsheet_24
        FileKind.DOCUMENT -> R.drawable.ic_file_document_24
        FileKind.SLIDES -> R.drawable.ic_file_slides_24
        FileKind.CODE -> R.drawable.ic_file_code_24
        FileKind.TEXT -> R.drawable.ic_file_text_24
        FileKind.APK -> R.drawable.ic_file_apk_24
        FileKind.GENERIC -> R.drawable.ic_file_generic_24
    }

    /** MIME for opening a file in another app: the given one when it's real, else the one
     *  for the file's extension, else `application/octet-stream`. */
    fun openMime(mime: String?, name: String): String {
        val m = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (m.isNotEmpty() && m != "application/octet-stream") return m
        val ext = cleanExt(name.substringAfterLast('.', ""))
        val fromExt = if (ext.isEmpty()) null
        else android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        return fromExt?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    }

    // Extensions and MIME types of active content that a browser would run or render.
    private val ACTIVE_EXT = setOf("html", "htm", "xhtml",
        "xht", "svg", "svgz", "mht", "mhtml", "eml")
    private val ACTIVE_TYPES = setOf(
        "text/html", "application/xhtml+xml", "image/svg+xml",
        "multipart/related", "application/x-mimearchive", "message/rfc822",
    )

    /** Can this file be opened in another app? Pictures, video, audio and APKs (by the
     *  given MIME/name or by the MIME used for opening) return false, and so does active
     *  content, by extension or by MIME type. */
    fun opensOutside(mime: String?, name: String): Boolean =
        kindOf(mime, name) !in NOT_OPENED &&
            cleanExt(name.substringAfterLast('.', "")) !in ACTIVE_EXT &&
            openMime(mime, name).let { kindOf(it, "") !in NOT_OPENED && it !in ACTIVE_TYPES }

    private val NOT_OPENED = setOf(
        FileKind.IMAGE, FileKind.VIDEO, FileKind.AUDIO, FileKind.APK,
    )

    // Extensions taken as pictures when the MIME type doesn't say so.
    private val PICTURE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif")

    private const val NO_CHAT = "room"
    private const val NO_USER = "user"
    private const val PART_MAX = 40

    /** Keep only filename-safe characters; collapse the rest to `_`. Caps the length so a
     *  pathological name can't blow past filesystem limits once combined. */
    fun safe(raw: String, fallback: String): String {
        val cleaned = raw.trim()
            .map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_') c else '_' }
            .joinToString("")
            .replace(Regex("_+"), "_")
            .trim('_')
            .ifEmpty { return fallback }
        return cleaned.take(PART_MAX).trim('_').ifEmpty { fallback }
    }

    /** `ts` is epoch ms (0 or less means "unknown" → now). */
    fun stamp(ts: Long): String {
        val millis = if (ts > 0) ts else System.currentTimeMillis()
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
        return fmt.format(Date(millis))
    }

    /** Lowercase extension from the original filename, else derive it from the MIME type, else
     *  empty. Never includes the dot. */
    fun extensionOf(originalName: String, mime: String?): String {
        val fromName = cleanExt(originalName.substringAfterLast('.', ""))
        if (fromName.isNotEmpty()) return fromName
        val m = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (m.isEmpty()) return ""
        return cleanExt(MimeTypeMap.getSingleton().getExtensionFromMimeType(m).orEmpty())
    }

    private fun cleanExt(raw: String): String =
        raw.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
            .takeIf { it.length in 1..8 }.orEmpty()

    /** `(postNum, index, count)` → the name for one file of a numbered post.
     *
     *   - Single attachment: `<num>.<ext>`.
     *   - Several: `<num>_<n>.<ext>`, n 1-based.
     *
     *  Returns null when there is no post number or the index is out of range. */
    private fun byPostNumber(postNum: Long, index: Int, count: Int, ext: String): String? {
        if (postNum <= 0) return null
        if (count > 1 && (index !in 1..count)) return null
        val stem = if (count > 1) "${postNum}_$index" else postNum.toString()
        return if (ext.isEmpty()) stem else "$stem.$ext"
    }

    /** `<chat>_<user>_<stamp>.<ext>`; chat and user are sanitised by [safe]. */
    fun build(chatId: String, user: String, ts: Long, ext: String): String {
        val base = "$PREFIX${safe(chatId, NO_CHAT)}_${safe(user, NO_USER)}_${stamp(ts)}"
        return if (ext.isEmpty()) base else "$base.$ext"
    }

    /** Name for a file a user saves. An optimised file with a usable post number gets the
     *  post-number name. Otherwise a non-picture keeps its own name (without any path part),
     *  or a built name when it has none; a picture always gets a built name. */
    fun forDownload(
        chatId: String, user: String, ts: Long,
        originalName: String, mime: String?,
        optimised: Boolean = false,
        postNum: Long = 0,
        index: Int = 0,
        count: Int = 1,
    ): String {
        val original = originalName.substringAfterLast('/').substringAfterLast('\\').trim()
        if (optimised)
            byPostNumber(postNum, index, count, extensionOf(original, mime))
                ?.let { return it }
        if (!isPicture(mime, original)) return original.ifBlank { build(chatId, user, ts, extensionOf("", mime)) }
        // A picture gets the built name, with its own extension or "jpg".
        val ext = extensionOf(original, mime).ifEmpty { "jpg" }
        return build(chatId, user, ts, ext)
    }

    /** A single-dump text body → `…txt`. */
    fun forSavedText(chatId: String, user: String, ts: Long): String = build(chatId, user, ts, "txt")
}
