/*
 * Decodes pictures in two passes through the same reader lambda. boundsWith reads only the header,
 * and decodeWith checks that box against sourceSideCap before reading again with a sample size.
 * Both passes catch exceptions and OutOfMemoryError and return null, so callers only ever get a
 * bitmap or null. For a file, this means it is opened twice.
 */
package xyz.elmetor.wik

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

/**
 * Bounded, failure-contained picture decoding: the declared size is read
 * first, pictures over the source cap are refused, and the rest is decoded
 * with a power-of-two sample size for the side the caller needs.
 */
object BoundedBitmap {

    private const val TAG = "WikBitmap"

    /** The source side allowed is this factor times the side the caller needs. */
    const val SOURCE_SIDE_FACTOR = 16

    /** The bounds the source side cap is held within. */
    const val MAX_SOURCE_SIDE_PX = 8192
    const val MIN_SOURCE_SIDE_PX = 1024

    /**
     * Example: 100 px gives 1600; 10 px gives 160, which is raised to 1024; 1000 px gives 16000,
     * which is lowered to 8192. The Long math keeps a huge maxSidePx from overflowing before the
     * clamp.
     */
    fun sourceSideCap(maxSidePx: Int) =
        (maxSidePx.toLong() * SOURCE_SIDE_FACTOR)
            .coerceIn(MIN_SOURCE_SIDE_PX.toLong(), MAX_SOURCE_SIDE_PX.toLong()).toInt()

    /** Whether a declared box may be decoded for a surface [maxSidePx] wide. */
    fun fits(width: Int, height: Int, maxSidePx: Int): Boolean {
        // An empty box or a missing target size never fits.
        if (width <= 0 || height <= 0 || maxSidePx <= 0) return false
        val cap = sourceSideCap(maxSidePx)
        return width <= cap && height <= cap
    }

    /** The header's box, or null when it cannot be read. */
    fun boundsOf(bytes: ByteArray): Bounds? = boundsWith {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
    }
    fun boundsOf(file: File): Bounds? = boundsWith {
        BitmapFactory.decodeFile(file.absolutePath, it)
    }

    /** A decode for a surface [maxSidePx] wide, or null when the picture is
     *  refused or does not decode; every refusal is logged. */
    fun decode(bytes: ByteArray, maxSidePx: Int): Bitmap? =
        decodeWith("bytes(${bytes.size} B)", maxSidePx) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
        }
    fun decodeFile(file: File, maxSidePx: Int): Bitmap? =
        decodeWith("file ${file.name} (${file.length()} B)", maxSidePx) {
            BitmapFactory.decodeFile(file.absolutePath, it)
        }

    data class Bounds(val width: Int, val height: Int)

    private fun boundsWith(read: (BitmapFactory.Options) -> Bitmap?): Bounds? = try {
        BitmapFactory.Options().run {
            // With inJustDecodeBounds set, the decoder fills outWidth and outHeight without
            // allocating pixels, and the returned bitmap is ignored.
            inJustDecodeBounds = true; read(this)
            // A header the decoder cannot read leaves the sizes non-positive, which reads as null.
            if (outWidth > 0 && outHeight > 0) Bounds(outWidth, outHeight) else null
        }
    } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }

    private fun decodeWith(
        what: String, maxSidePx: Int,
        read: (BitmapFactory.Options) -> Bitmap?
    ): Bitmap? {
        // No usable display size => no decode at all.
        if (maxSidePx <= 0) {
            Log.w(TAG, "$what: no display size ($maxSidePx px) -- not decoded")
            return null
        }
        val b = boundsWith(read)
        if (b == null) {
            Log.i(TAG, "$what: no readable header -- not decoded")
            return null
        }
        if (!fits(b.width, b.height, maxSidePx)) {
            Log.w(TAG, "$what: declares ${b.width}x${b.height} px, over the " +
                "${sourceSideCap(maxSidePx)} px source cap for a $maxSidePx px picture -- refused")
            return null
        }
        // Largest power-of-two sample that still leaves the longer side at
        // least maxSidePx.
        var sample = 1
        // Example: 4000x3000 for 500 px: 4000/2, /4 and /8 stay at or above 500, while /16 gives
        // 250. So sample ends at 8 and the decode is about 500x375. fits has already capped the
        // side at 8192, which keeps the loop short.
        while (Math.max(b.width, b.height) / (sample * 2) >= maxSidePx) sample *= 2
        return try {
                // A fresh Options, so inJustDecodeBounds is off and this pass allocates pixels.
                BitmapFactory.Options().apply { inSampleSize = sample }
                    .let {
                        read(it) ?: run {
                            Log.i(TAG, "$what: the decoder returned nothing (${b.width}x${b.height})")
                            null
                        }
                    }
        } catch (_: OutOfMemoryError) {
            // Even the sampled decode did not fit the heap: refused, not fatal.
            Log.w(TAG, "$what: out of memory at ${b.width}x${b.height} / $sample -- refused")
            null
        } catch (e: Exception) {
            Log.w(TAG, "$what: did not decode: ${e.javaClass.simpleName}")
            null
        }
    }
}
