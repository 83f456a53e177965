/*
 * Streams an upload body to OkHttp in 64 KiB chunks, from either an in-memory array or a content
 * URI, reporting progress and honouring the shared handle's cancel flag. forPart picks the source
 * by size. writeTo opens a fresh stream on each call and checks the bytes read against the
 * declared size, failing with IOException if the content grew or shrank. When seals is true, the
 * handle must grant beginLastChunk before the final bytes go out, and sealBody is called right
 * after them.
 */
package xyz.elmetor.wik

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A request body read either from bytes in memory or from a content:// URI, written in chunks.
 * Every chunk checks the handle's cancel flag and reports progress; a sealing body announces its
 * final chunk to the handle before writing it and seals the handle after.
 */
class CountingBody private constructor(
    private val app: Context?,
    private val uri: Uri?,
    private val bytes: ByteArray?,
    private val size: Long,
    private val type: MediaType?,
    private val handle: WikApps.Handle,
    private val progress: (Long, Long) -> Unit,
) : RequestBody() {
    /** Whether the final byte is announced to the handle ([WikApps.Handle.beginLastChunk] / sealBody). */
    @Volatile var seals = true

    /** True when this body reads from a content URI rather than from bytes in memory. */
    val streamed get() = uri != null

    companion object {
        private const val CHUNK = 64 * 1024

        /**
         * Small files (up to 8 MiB) are read into memory; larger ones are opened once to check
         * they are readable and then streamed from the URI. Null when the URI cannot be opened.
         */
        @Throws(IOException::class)
        fun forPart(ctx: Context, uri: Uri, size: Long, type: MediaType?,
                    handle: WikApps.Handle,
                    progress: (Long, Long) -> Unit): CountingBody? {
            val appCtx = ctx.applicationContext
            // A 5 MiB file is held in memory, while 8 MiB plus one byte is streamed.
            return if (size <= 8_388_608L) {
                val bytes = appCtx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: return null
                ofBytes(bytes, type, handle, progress)
            } else {
                // The stream is opened and closed at once only to return null early; writeTo
                // reopens it.
                appCtx.contentResolver.openInputStream(uri)?.close() ?: return null
                ofUri(appCtx, uri, size, type, handle, progress)
            }
        }

        /** A body streamed from [uri]'s content. */
        fun ofUri(ctx: Context, uri: Uri, size: Long, type: MediaType?,
                   handle: WikApps.Handle, progress: (Long, Long) -> Unit) =
            CountingBody(ctx.applicationContext, uri, null, size, type, handle, progress)
        /** A body written from the given bytes. */
        fun ofBytes(bytes: ByteArray, type: MediaType?, handle: WikApps.Handle,
                    progress: (Long, Long) -> Unit) =
            CountingBody(null, null, bytes, bytes.size.toLong(), type, handle, progress)
    }

    override fun contentType(): MediaType? = type
    override fun contentLength(): Long = size

    override fun writeTo(sink: BufferedSink) {
        val input = bytes?.let { ByteArrayInputStream(it) }
            ?: (app?.contentResolver?.openInputStream(uri ?: throw IOException("no file to send")))
            ?: throw IOException("the file cannot be opened")
        input.use { stream ->
            val buf = ByteArray(CHUNK)
            var sent = 0L
            while (true) {
                // Checked before every read, so a cancellation takes effect within one chunk.
                if (handle.cancelled) throw IOException("cancelled")
                val n = stream.read(buf)
                if (n < 0) {
                    // A stream shorter than size is rejected rather than sent as a truncated body.
                    if (sent != size) throw IOException("the file changed while it was sent ($sent of $size)")
                    // An empty body has no last chunk, so it is sealed at end of input.
                    if (seals && size == 0L) {
                        if (!handle.beginLastChunk()) throw IOException("cancelled")
                        handle.sealBody()
                    }
                    break
                }
                sent += n
                if (sent > size) {
                    throw IOException("the file changed while it was sent (more than $size bytes)")
                }
                // The last chunk is found by byte count, not by read count: for 150 KiB, reads of
                // 64, 64 and 22 KiB make the third one last.
                val last = seals && sent == size
                // A false answer is treated as cancellation, so no byte of the final chunk is
                // written.
                if (last && !handle.beginLastChunk()) throw IOException("cancelled")
                sink.write(buf, 0, n)
                // The body is sealed only after the write returns, so a failing write leaves the
                // handle unsealed.
                if (last) handle.sealBody()
                progress(sent, size)
            }
        }
    }
}
