/*
 * Where saved downloads land: the phone's Downloads collection. A file is inserted as a pending
 * row (hidden from other apps while it is written), streamed into, then sealed to make it
 * visible, or discarded so no half file is left. Before Android 10 there is no Downloads
 * collection an app may write without the storage permission, so the files go to the app's own
 * Downloads folder on external storage instead, as file Uris.
 */
package xyz.elmetor.wik

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.OutputStream

/** Writes downloaded files into the phone's Downloads. */
object MediaSink {

    /** A new pending entry named [name] of type [mime] in Downloads; write it with [stream], then [seal] or [discard] it. */
    fun insert(resolver: ContentResolver, name: String, mime: String): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The legacy folder needs a Context; the resolver's own one is not reachable, so the
            // app context is taken from the theme module that every screen sets up.
            val dir = ThemeModule.get().appContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw IOException("no external storage")
            return Uri.fromFile(freeName(dir, name))
        }
        val v = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
            ?: throw IOException("Downloads refused $name")
    }

    /** The stream that writes the content of [uri]. */
    fun stream(resolver: ContentResolver, uri: Uri): OutputStream =
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).outputStream()
        else resolver.openOutputStream(uri) ?: throw IOException("cannot write $uri")

    /** The file of [uri] is complete: it becomes visible in Downloads. */
    fun seal(resolver: ContentResolver, uri: Uri) {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return
        val v = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, v, null, null)
    }

    /** Drops the unfinished entry [uri]; a failure leaves only a pending row, which the system clears later. */
    fun discard(resolver: ContentResolver, uri: Uri) {
        try {
            if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).delete()
            else resolver.delete(uri, null, null)
        } catch (_: Exception) {
        }
    }

    /**
     * Copies the finished file [src] into Downloads as [name] of type [mime] and returns its Uri;
     * the copy stops, and the entry is dropped, once [go] answers false.
     */
    fun copyIn(ctx: Context, src: File, name: String, mime: String, go: () -> Boolean): Uri {
        val resolver = ctx.contentResolver
        val uri = insert(resolver, name, mime)
        try {
            stream(resolver, uri).use { out ->
                src.inputStream().use { inp ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (!go()) throw IOException("copy stopped")
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                }
            }
            seal(resolver, uri)
            return uri
        } catch (e: Exception) {
            discard(resolver, uri)
            throw e
        }
    }

    /** [name] in [dir], or "name (2).ext" and onwards when it is taken. */
    private fun freeName(dir: File, name: String): File {
        var f = File(dir, name)
        var n = 2
        while (f.exists()) {
            f = File(dir, name.substringBeforeLast('.') + " ($n)" + name.substring(name.substringBeforeLast('.').length))
            n++
        }
        return f
    }
}
