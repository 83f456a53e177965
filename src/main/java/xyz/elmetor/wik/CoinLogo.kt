/*
 * Turns a currency symbol into a small squircle-cut coin image for prices and rows, and also
 * dresses the wallet picker's logo frames and sheet handle. A symbol maps to a drawable resource.
 * drawable renders it at chip size, clips it through framed and caches the result by resource and
 * size. dress, dressRowTitle and label then place that image as a compound drawable or an inline
 * span. Symbols without art yield null or the plain text, so every caller falls back to bare text.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The currency's coin, drawn as a small chip inline with the price, cut into the app's squircle
 * ([WikShape]) and sized from [SizeTokens]. Rasters are cached per resource and pixel size.
 */
object CoinLogo {

    private const val TAG = "WikCoin"
    /**
     * Counts the rows dressRowTitle has skipped; it is only read for its log line.
     */
    @Volatile
    private var mSkips = 0

    private val RES = mapOf(
        "SOL" to R.drawable.coin_sol,
        "SEECAT" to R.drawable.coin_seecat,
        "SKR" to R.drawable.coin_skr,
        "ORE" to R.drawable.coin_ore,
    )

    /**
     * Finished squircle bitmaps, shared by every drawable handed out, so callers must not recycle
     * them. Failed renders are never stored and are retried on the next call.
     */
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()

    /** The coin's drawable resource, or 0 when no art ships for this symbol (case-insensitive). */
    fun resOf(symbol: String): Int = RES[symbol.trim().uppercase(Locale.ROOT)] ?: 0

    /** Chip diameter in pixels for this display density. */
    fun sizePx(ctx: Context): Int =
        (SizeTokens.iconInlineDp() * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The coin as a [px]-sized drawable, already cut into the app's squircle, or null when there is
     * nothing to draw (no art, or the art did not render) -- callers then show the bare text.
     * Rasters are cached per pixel size.
     */
    fun drawable(ctx: Context, symbol: String, px: Int = sizePx(ctx)): Drawable? {
        val res = resOf(symbol)
        if (res == 0 || px <= 0) return null
        // The same coin at 44 px and at 66 px gets two separate entries.
        val key = "$res/$px"
        val shaped = bitmaps[key] ?: run {
            val d = ContextCompat.getDrawable(ctx, res)
            if (d == null) {
                Log.w(TAG, "coin logo $symbol: no drawable"); return null
            }
            val bm = try {
                Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).also {
                    // Bounds are set before drawing so the art fills exactly px by px; without
                    // them the drawable has no area to paint into.
                    d.setBounds(0, 0, px, px)
                    d.draw(Canvas(it))
                }
            } catch (e: Exception) {
                Log.w(TAG, "coin logo $symbol did not decode", e); return null
            }
            framed(bm).also { bitmaps[key] = it }
        }
        // Each call wraps the shared bitmap in a new drawable, so bounds set by one caller do not
        // move another's.
        return BitmapDrawable(ctx.resources, shaped).apply { setBounds(0, 0, px, px) }
    }

    /** The coin's own pixels inside the app's squircle, anti-aliased. */
    private fun framed(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Filling the squircle path with the source's pixels leaves everything outside the
            // path transparent; CLAMP never matters because source and output are the same size.
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(out).drawPath(WikShape.squircle(src.width.toFloat(), src.height.toFloat()), paint)
        return out
    }

    /**
     * The wallet picker: every wallet logo frame is clipped to the squircle, and the sheet
     * handle gets a capsule background.
     */
    fun dressWalletPicker(root: View) {
        val frames = intArrayOf(
            R.id.walletLogoFrameMwa,
            R.id.walletLogoFrameSolflare,
            R.id.walletLogoFramePhantom,
            R.id.walletLogoFrameBackpack,
        )
        for (id in frames) {
            // Missing frames are skipped, so the call also works on layouts that omit a wallet.
            root.findViewById<WikClipFrame>(id)?.setSquircle(true)
        }
        root.findViewById<View>(R.id.walletSheetHandle)?.background = CapsuleDrawable(
            context = root.context, color = -1,
        )
    }

    /**
     * The gap is a third of the chip: a 44 px chip gets 14 px.
     */
    private fun gapPx(px: Int): Int = px / 3

    /** Put the coin on a TextView's leading edge (RTL-aware), spaced by the same [gapPx] rule. */
    fun dress(tv: TextView, symbol: String) {
        // For example, 16 dp at density 2.75 gives 44 + 0.5, truncated to 44 px.
        val px = sizePx(tv.context)
        val d = drawable(tv.context, symbol, px)
        val r = tv.compoundDrawablesRelative // start, top, end, bottom
        // A null coin clears any earlier start drawable, while top, end and bottom are kept.
        // Padding is then left as it was.
        tv.setCompoundDrawablesRelative(d, r[1], r[2], r[3])
        if (d != null) tv.compoundDrawablePadding = gapPx(px)
    }

    /**
     * Prefix a currency row's title with the coin. The title is expected as the first child of
     * the first child of the card's last child (an actionRow); any other layout is logged and
     * skipped.
     */
    fun dressRowTitle(card: ViewGroup, symbol: String) {
        if (resOf(symbol) == 0) return
        // An empty card asks for index -1, which getChildAt answers with null, so it takes the
        // skip path.
        val row = (card.getChildAt(card.childCount - 1) as? ViewGroup)
            ?.getChildAt(0) as? ViewGroup
        val title = row?.getChildAt(0) as? TextView
        if (title == null) {
            mSkips++
            Log.w(TAG, "coin logo $symbol: row skipped, the card's last child is not an actionRow (skips=$mSkips)")
            return
        }
        dress(title, symbol)
    }

    /** The text prefixed with the coin as an inline image, or the plain text when the art is missing. */
    fun label(ctx: Context, symbol: String, text: String): CharSequence {
        val d = drawable(ctx, symbol) ?: return text
        val builder = SpannableStringBuilder()
        // The ImageSpan draws over this one no-break space. The two after it keep the line from
        // breaking between coin and text.
        builder.append("\u00A0")
        builder.setSpan(ImageSpan(d, ImageSpan.ALIGN_CENTER), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.append("\u00A0\u00A0").append(text)
        return builder
    }
}
