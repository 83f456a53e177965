/*
 * Lets the user pick a square crop of a photo given by a content Uri and returns it as PNG bytes
 * plus the cropped bitmap. open decodes the image on the IO dispatcher and returns to Main, where
 * show builds a dialog: a cropping ZoomImageView inside a square stage, with zoom-out and zoom-in
 * buttons beneath it. Confirming the dialog crops to sidePx, compresses to PNG on IO, then calls
 * onDone on Main. If the activity is finishing or destroyed when a result comes back, neither
 * callback runs.
 */
package xyz.elmetor.wik

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

object PictureCrop {
  // A fixed square stage, in dp.
  private const val STAGE_DP = 300
  private const val TOUCH_MIN_DP = 48 // ...and never smaller than one touch target

  private const val WINDOW_MARGIN_DP = 16 // crop frame inset inside the stage

  // Longest decoded side; larger photos are subsampled by powers of two.
  private const val DECODE_MAX_PX = 2048

  // Decodes on IO, then shows the cropper; onFail on any failure. Square only.
  fun open(
    activity: Activity,
    scope: CoroutineScope,
    uri: Uri,
    sidePx: Int,
    title: String,
    onFail: () -> Unit,
    onDone: (png: ByteArray, preview: Bitmap) -> Unit,
  ) {
    scope.launch(Dispatchers.IO) {
      val photo =
        try {
          // Any exception from decoding becomes null, which leads to onFail rather than crashing
          // the coroutine.
          decode(activity, uri)
        } catch (e: Exception) {
          Log.w("WikPicture", "photo not readable", e)
          null
        }
      withContext(Dispatchers.Main) {
        // The activity may have closed while decoding ran; returning here skips both onFail and
        // the dialog.
        if (activity.isFinishing || activity.isDestroyed) return@withContext
        if (photo == null) onFail() else show(activity, scope, photo, sidePx, title, onFail, onDone)
      }
    }
  }

  private fun show(
    activity: Activity,
    scope: CoroutineScope,
    photo: Bitmap,
    sidePx: Int,
    title: String,
    onFail: () -> Unit,
    onDone: (png: ByteArray, preview: Bitmap) -> Unit,
  ) {
    val density = activity.resources.displayMetrics.density

    val view =
      ZoomImageView(activity).apply {
        setCropper(true)
        // Converts dp to px with rounding: 16 dp at density 2.75 gives 44.5, truncated to 44 px.
        setCropMarginPx((WINDOW_MARGIN_DP * density + 0.5f).toInt())
        setImageBitmap(photo)
      }

    // A fixed square stage, capped to whatever width and height the parent allows.
    val stagePx = (STAGE_DP * density + 0.5f).toInt()
    val stage =
      object : FrameLayout(activity) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
          var side = stagePx
          // For example, a 300 dp stage at density 3 is 900 px; an AT_MOST width of 800 px shrinks
          // it to 800, while an UNSPECIFIED spec leaves it unchanged.
          if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            side = minOf(side, MeasureSpec.getSize(widthMeasureSpec))
          if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            side = minOf(side, MeasureSpec.getSize(heightMeasureSpec))
          val exact = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
          // Passing the same EXACTLY spec for both dimensions keeps the stage square.
          super.onMeasure(exact, exact)
        }
      }
    // -1 is MATCH_PARENT, so the image view fills the whole stage.
    stage.addView(view, FrameLayout.LayoutParams(-1, -1))

    val tone = ThemeModule.get()
    // Zoom controls sized from the stage, but at least one touch target.
    val childSide = maxOf(
      (TOUCH_MIN_DP * density + 0.5f).toInt(),
      WikViews.iconSide(activity, stagePx, 2, "WikPicture", "crop zoom"),
    )
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    for ((icon, desc, dir) in listOf(
      Triple(R.drawable.ic_zoom_minus_24, tr(R.string.picture_zoom_out_cd), -1),
      Triple(R.drawable.ic_zoom_plus_24, tr(R.string.picture_zoom_in_cd), +1),
    )) {
      val btn =
        WikViews.iconButton(activity, icon, desc, WikViews.Tone.PLAIN, false, childSide) { view.zoomStep(dir) }
        // Capsule background tinted with the theme accent.
        .apply {
          background =
            CapsuleDrawable(
              activity,
              color = tone.accent(),
            )
        }
      row.addView(btn)
    }
    // The row's top and bottom padding is set to the first button's start margin.
    val rowPad = (row.getChildAt(0).layoutParams as LinearLayout.LayoutParams).marginStart
    row.setPadding(0, rowPad, 0, rowPad)

    val root =
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // -2 is WRAP_CONTENT; weight 1 lets the stage take leftover height, while its own
        // onMeasure still caps the side.
        addView(stage, LinearLayout.LayoutParams(-2, -2, 1f))
        addView(row, LinearLayout.LayoutParams(-1, -2))
      }

    val dialog =
      AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(root)
        .setNegativeButton(tr(R.string.common_cancel_button), null)
        .setPositiveButton(tr(R.string.picture_use_button)) { _, _ ->
          val cropped = view.cropBitmap(sidePx)
          // If cropBitmap returns null, onFail runs and nothing is compressed.
          if (cropped == null) {
            onFail()
          } else {
            // PNG is lossless, so the quality argument of 100 has no effect; compression runs off
            // the main thread.
            scope.launch(Dispatchers.IO) {
              val bytes = ByteArrayOutputStream()
              cropped.compress(Bitmap.CompressFormat.PNG, 100, bytes)
              val png = bytes.toByteArray()
              withContext(Dispatchers.Main) {
                // Same check as in open, so onDone is never called after the activity has gone.
                if (!activity.isFinishing && !activity.isDestroyed) onDone(png, cropped)
              }
            }
          }
        }
        .show()
    WikDialogs.dress(dialog)
  }

  private fun decode(activity: Activity, uri: Uri): Bitmap {
    val source = ImageDecoder.createSource(activity.contentResolver, uri)
    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      var sample = 1
      // A 6000×4000 photo gives 6000/2 = 3000, which is still over 2048, then 6000/4 = 1500, so
      // the sample size is 4.
      while (maxOf(info.size.width, info.size.height) / sample > DECODE_MAX_PX) sample *= 2
      decoder.setTargetSampleSize(sample)
    }
  }
}
