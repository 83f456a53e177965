/*
 * Drives the shared InlineVideo player from one row's TextureView lifecycle by looking up the row
 * registered for box. Only the row whose id equals playingId changes player state: an available
 * texture is attached, a destroyed one parks or stops playback, and each drawn frame reveals the
 * video.
 */
package xyz.elmetor.wik

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout

/**
 * The row's surface. It is attached only for the row that is playing, and only while no
 * surface is attached yet.
 */
internal class InlineVideoSurfaceListener(private val box: FrameLayout) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(
        st: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        val row = InlineVideo.rows[box]
        if (row == null) {
            // No row is registered for this box, so nothing may attach.
            Log.w("WikVideo", "a surface arrived for a row no post is registered on")
            return
        }
        // Requiring no current surface stops a second available callback from replacing a texture
        // that is already attached.
        if (row.id == InlineVideo.playingId && InlineVideo.surface == null) {
            InlineVideo.attach(st)
        }
    }

    override fun onSurfaceTextureSizeChanged(
        st: SurfaceTexture,
        width: Int,
        height: Int,
    ) = InlineVideo.applyTransform()

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val row = InlineVideo.rows[box]
        // Returning true in every branch tells TextureView the listener is done with the texture,
        // so it is released.
        if (row == null || row.id != InlineVideo.playingId) return true
        if (InlineVideo.want == InlineVideo.Want.MUTED) {
            // An autoplaying row lost its surface: park it instead of stopping.
            InlineVideo.park("the autoplaying row's surface was taken back")
            return true
        }
        // Any other playing row stops: the intent goes to NONE and the surface is detached.
        InlineVideo.dropHeld("lost its surface")
        // The intent becomes NONE and is synced before the surface is detached.
        InlineVideo.want = InlineVideo.Want.NONE
        InlineVideo.sync()
        InlineVideo.detachSurface()
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        val row = InlineVideo.rows[box]
        // Runs on every frame the playing row draws, not only the first.
        if (row != null && row.id == InlineVideo.playingId) InlineVideo.reveal("a frame was drawn")
    }
}
