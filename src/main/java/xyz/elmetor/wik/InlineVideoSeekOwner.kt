/*
 * Binds one row so every FilmSeekBar callback reaches InlineVideo with that row; milliseconds pass
 * through unchanged.
 */
package xyz.elmetor.wik

/** Forwards one row's seek bar events to [InlineVideo]. */
internal class InlineVideoSeekOwner(private val row: InlineVideo.Row) : FilmSeekBar.Owner {
    override fun seekStarted() = InlineVideo.seekBegan(row)

    override fun seekPreview(ms: Int) = InlineVideo.seekPreviewAt(row, ms)

    override fun seekTo(ms: Int) = InlineVideo.seekCommit(row, ms)
}
