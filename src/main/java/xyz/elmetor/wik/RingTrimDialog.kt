/*
 * Builds a dialog for choosing a cut of one audio file: a span readout, a RangeStripView whose
 * thumbs hold the start and end, and a Play chip inside a row the caller supplies. Dragging
 * updates the readout live, and a settled change also stops any running preview. Play sends the
 * current thumbs to RingPlayer.previewRegion, OK passes them to onOk, and a dismissal by any route
 * stops the preview.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup

/**
 * The trim dialog for a custom ringtone: a range strip over the whole file,
 * a one-line readout of the span, a Play chip, and OK + Cancel.
 */
object RingTrimDialog {

  private const val PAD_DP = 20f
  private const val STRIP_H_DP = 40f

  /**
   * Opens the trim dialog over [uri]. OK hands the selected range to [onOk];
   * closing the dialog in any way stops the preview.
   */
  fun open(
      activity: Activity,
      uri: Uri,
      totalMs: Int,
      minMs: Int,
      maxMs: Int,
      title: String,
      okLabel: String,
      chip: (label: String) -> TextView,
      row: () -> ViewGroup,
      gapPx: Int,
      onOk: (startMs: Int, endMs: Int) -> Unit,
  ): AlertDialog {
    val app = activity.applicationContext
    val fontOffset = DisplayPrefs.getFontOffset(app)
    val dp = activity.resources.displayMetrics.density

    val span = TextView(activity).apply {
        textSize = SizeTokens.at(13f, fontOffset)
        setTextColor(ThemeModule.get().ink(R.color.c_subtext))
        // A polite live region lets screen readers announce the span as it changes.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
      }
    // the range strip: its two thumbs are the cut
    val strip = RangeStripView(
        activity, totalMs = totalMs, minSpanMs = minMs, maxSpanMs = maxMs,
        onMove = { s, e -> showSpan(span, s, e) },
        onPick = { s, e ->
          showSpan(span, s, e)
          // the playing preview belongs to the previous selection
          RingPlayer.stopPreview("region_moved")
        },
      )
    // Fills the readout before the first drag.
    showSpan(span, strip.startMs, strip.endMs)

    // the Play chip previews the selected region
    val play = chip(tr(R.string.ringtone_trim_play_label)).apply {
        setOnClickListener {
          // The thumbs are read at tap time, and previewRegion halts a running preview first, so a
          // second tap restarts from the start thumb.
          RingPlayer.previewRegion(activity, uri, strip.startMs, strip.endMs)
        }
      }

    // Converts dp to px with rounding: 20 dp at density 2.625 is 52.5, plus 0.5 gives 53 px.
    val pad = (PAD_DP * dp + 0.5f).toInt()
    val col = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      SizeTokens.framePadVertLR(this, pad, pad, pad, 0)
      addView(span, LinearLayout.LayoutParams(-1, -2))
      addView(strip, LinearLayout.LayoutParams(-1, (STRIP_H_DP * dp + 0.5f).toInt()).apply {
        topMargin = gapPx / 2
      })
      // the caller's row, holding the Play chip
      addView(row().apply { addView(play) }, LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = gapPx / 2
      })
    }

    val dlg = AlertDialog.Builder(activity)
      .setTitle(title)
      .setView(col)
      .setPositiveButton(okLabel) { _, _ -> onOk(strip.startMs, strip.endMs) }
      .setNegativeButton(tr(R.string.common_cancel_button), null)
      .show()
    WikDialogs.dress(dlg)
    // every way out ends the preview with the dialog
    dlg.setOnDismissListener { RingPlayer.stopPreview("trim_closed") }
    return dlg
  }

  /** The readout of the selected span, in whole seconds, rounded. */
  private fun showSpan(span: TextView, startMs: Int, endMs: Int) {
    // Adding 500 rounds half up: 29499 ms shows 29 s, and 29500 ms shows 30.
    val s = (endMs - startMs + 500) / 1000
    span.text = trQty(R.plurals.ringtone_trim_span, s)
  }
}
