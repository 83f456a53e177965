/*
 * Sets windows edge to edge and turns window insets into padding. dress and dressWindow make a
 * dialog's bars transparent and pass the top and bottom insets to a callback. Bands is such a
 * consumer: it stores them and pads a media view by mediaBands whenever they or the root's size
 * change. fitContent pads an activity's content frame instead, and pill and band build the overlay
 * buttons.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The shared full-screen treatment: edge-to-edge windows with transparent
 * bars, insets reported to the caller, and the pill band drawn over the media.
 */
object WikFullScreen {
  const val TAG = "WikLook"

  // Fixed band heights above and below the media, in dp, added to the insets.
  const val BAND_TOP_DP = 64
  const val BAND_BOTTOM_DP = 72
  const val BAR_TOP_DP = 8
  const val PILL_GAP_DP = 10
  const val TITLE_TOP_DP = 18

  /**
   * With no window, onInsets is never called, so a caller's padding stays as it was; a failed
   * resize is logged and setup continues.
   */
  fun dress(dialog: Dialog, root: View, what: String = "full-screen", onInsets: (Int, Int) -> Unit) {
    val win = dialog.window
    if (win == null) {
      Log.w(TAG, "a full-screen dialog with no window -- the insets are left to the platform")
      return
    }
    try {
      win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    } catch (e: Exception) {
      Log.w(TAG, "full-screen window size: $e")
    }
    dressWindow(win, root, what, onInsets)
  }

  /**
   * A throw in the first block skips the remaining window settings, but the insets listener is
   * still installed, and a throwing onInsets is logged without breaking inset dispatch.
   */
  fun dressWindow(win: Window, root: View, what: String, onInsets: (Int, Int) -> Unit) {
    try {
      WindowCompat.setDecorFitsSystemWindows(win, false)
      win.statusBarColor = 0
      win.navigationBarColor = 0
      // No contrast scrim behind the transparent bars.
      win.isStatusBarContrastEnforced = false
      win.isNavigationBarContrastEnforced = false
      // Reassigning attributes is what applies the changed cutout mode to the window.
      win.attributes = win.attributes.also {
        it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
      val ins = WindowCompat.getInsetsController(win, root)
      ins.isAppearanceLightStatusBars = false
      ins.isAppearanceLightNavigationBars = false
    } catch (e: Exception) {
      Log.w(TAG, "full-screen window setup: $e")
    }
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, ins2 ->
      val bars = ins2.getInsets(WindowInsetsCompat.Type.systemBars())
      // The top is the largest of the system bars, the status bar even when
      // hidden, and the display cutout.
      val statusOnly = ins2.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())
      val notch = ins2.getInsets(WindowInsetsCompat.Type.displayCutout())
      // For example, a hidden status bar gives bars.top 0, while statusOnly 63 and notch 80 give
      // top 80.
      val top = maxOf(bars.top, statusOnly.top, notch.top)
      Log.i(TAG, "$what insets: systemBars top=${bars.top} bottom=${bars.bottom} " +
        "statusBarAlways=${statusOnly.top} cutout=${notch.top} -> top=$top")
      try {
        // The bottom comes from the system bars alone; the cutout and hidden-bar checks feed only
        // the top.
        onInsets(top, bars.bottom)
      } catch (e: Exception) {
        Log.w(TAG, "inset consumer: $e")
      }
      // The insets are returned unconsumed, so child views still receive them.
      ins2
    }
  }

  /** The media box's bands, {top, bottom}. Wider than tall drops the top band
   *  and keeps the bottom band only when asked to. */
  fun mediaBands(w: Int, h: Int, top: Int, bottom: Int, density: Float, keepBottom: Boolean): IntArray {
    // Dp rounds to the nearest pixel before the inset is added: at density 2.75 with a top inset
    // of 80, 64 dp gives 176 + 80 = 256.
    val t = (BAND_TOP_DP * density + 0.5f).toInt() + top
    val b = (BAND_BOTTOM_DP * density + 0.5f).toInt() + bottom
    // Zero sizes, as before first layout, count as portrait and get both bands; a 2400x1080 box
    // with keepBottom false gives {0, bottom}, only the raw inset.
    return if (w > 0 && h > 0 && w > h) intArrayOf(0, if (keepBottom) b else bottom) else intArrayOf(t, b)
  }

  /**
   * Fit the activity's content frame to the window: the window stops fitting
   * itself, and the content is padded by the system bars, the cutout and the
   * keyboard.
   */
  fun fitContent(activity: Activity, what: String) {
    val win = activity.window
    val content = activity.findViewById<View>(android.R.id.content)
    if (win == null || content == null) {
      Log.w(TAG, "$what: no window or content frame -- the insets are left to the platform")
      return
    }
    try {
      WindowCompat.setDecorFitsSystemWindows(win, false)
      // Replaces only the adjust bits with resize, leaving the other soft input bits intact.
      win.setSoftInputMode(
        (win.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    } catch (e: Exception) { Log.w(TAG, "$what window setup: $e") }
    ViewCompat.setOnApplyWindowInsetsListener(content) { v, ins ->
      val bars = ins.getInsets(WindowInsetsCompat.Type.systemBars() or
        WindowInsetsCompat.Type.displayCutout())
      // The bottom is whichever is taller, the bars or the keyboard.
      val ime = ins.getInsets(WindowInsetsCompat.Type.ime())
      // A 900 px keyboard over a 48 px bar gives 900, so the two never add up.
      val bottom = maxOf(bars.bottom, ime.bottom)
      if (v.paddingLeft != bars.left || v.paddingTop != bars.top ||
          v.paddingRight != bars.right || v.paddingBottom != bottom) {
        v.setPadding(bars.left, bars.top, bars.right, bottom)
        Log.i(TAG, "$what content insets: left=${bars.left} top=${bars.top} " +
          "right=${bars.right} bottom=${bars.bottom} ime=${ime.bottom}")
      }
      // CONSUMED stops views inside the content frame from padding for the same insets again.
      WindowInsetsCompat.CONSUMED
    }
    // Requests a dispatch now, so the padding is set without waiting for the next inset change.
    ViewCompat.requestApplyInsets(content)
  }

  /**
   * Side cut-outs only: pads the left and right of `root` by the display
   * cutout, keeping its top and bottom padding.
   */
  fun padSideCutout(root: View, ins: WindowInsetsCompat) {
    val cut = ins.getInsets(WindowInsetsCompat.Type.displayCutout())
    if (root.paddingLeft != cut.left || root.paddingRight != cut.right) {
      root.setPadding(cut.left, root.paddingTop, cut.right, root.paddingBottom)
      Log.i(TAG, "side cut-out padding left=${cut.left} right=${cut.right}")
    }
  }
  /**
   * A pill: a labelled rounded box with a dark fill and an ink frame. Padding
   * is in dp, converted here; the text size goes through SizeTokens.
   */
  fun pill(activity: Activity, words: String, onClick: () -> Unit): TextView =
    TextView(activity).apply {
      text = words
      setTextColor(0xFFFFFFFF.toInt())
      // Assigned through setTextSize(float), so the value from SizeTokens.at is read as sp.
      textSize = SizeTokens.at(14f, activity.applicationContext)
      setPadding(pillDp(activity, 16), pillDp(activity, 8),
        pillDp(activity, 16), pillDp(activity, 8))
      // A filled capsule under a framed one.
      background = LayerDrawable(arrayOf(
        CapsuleDrawable(activity, color = Color.argb(220, 4, 10, 38)),
        CapsuleDrawable(activity, fill = false, color = ThemeModule.get().ink(R.color.c_logo_frame)),
      ))
      isClickable = true
      setOnClickListener { onClick() }
    }

  /** Dp to whole device pixels for the pill's own padding. */
  private fun pillDp(a: Activity, v: Int): Int =
    (v * a.resources.displayMetrics.density + 0.5f).toInt()

  /**
   * The two pills in a row: back to wik, and open the page on its site.
   */
  fun band(activity: Activity, site: String, onBack: () -> Unit, onOpen: () -> Unit): LinearLayout =
    LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      addView(pill(activity, tr(R.string.embed_back_to_wik_label), onBack),
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT))
      // The 10 dp start margin separates the pills and follows the layout direction.
      addView(pill(activity, tr(R.string.card_open_in_format, site), onOpen),
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = pillDp(activity, PILL_GAP_DP) })
    }

  /**
   * Keeps the media box's top and bottom padding at the bands for the latest
   * insets, and again whenever the root changes size.
   */
  class Bands(
    private val root: View,
    private val media: View,
    private val keepBottom: Boolean,
    private val what: String,
  ) {
    /**
     * Latest values from insets(); zero until the first call, so an earlier size change pads with
     * the fixed bands only.
     */
    private var top = 0
    private var bottom = 0

    init {
      // Only a change of width or height re-applies, since the aspect decides which bands
      // mediaBands returns; a move alone is ignored.
      root.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
        if (r - l != oldR - oldL || b - t != oldB - oldT) {
          // Posted rather than run here, so padding is not changed in the middle of a layout pass.
          root.post { apply("size") }
        }
      }
    }

    fun insets(top: Int, bottom: Int) {
      this.top = top
      this.bottom = bottom
      apply("insets")
    }

    private fun apply(why: String) {
      val bands = WikFullScreen.mediaBands(root.width, root.height, top, bottom,
        root.resources.displayMetrics.density, keepBottom)
      // Unchanged bands return early, so repeated inset and size events cause no extra padding or
      // log line.
      if (media.paddingTop == bands[0] && media.paddingBottom == bands[1]) return
      media.setPadding(media.paddingLeft, bands[0], media.paddingRight, bands[1])
      Log.i(WikFullScreen.TAG, "$what media box ${root.width}x${root.height} bands top=${bands[0]} " +
        "bottom=${bands[1]} ($why)")
    }
  }
}
