/*
 * Builds white decoration tiles for a header band and a body band, and hands them out recolored. A
 * caller first asks layer for a Layer, which is cached by kind, band and colors and carries an
 * SRC_IN ink filter. It then asks tile for a bitmap at a unit size. On a miss, the render is
 * queued on the single build thread. The result is posted back to the main looper, stored in the
 * byte-sized LRU, and every still-reachable waiting PostFrameDrawable gets decorLanded, so its
 * next draw hits the cache. Vector kinds compose a Path through a Drawer, which is stroked into an
 * outline and painted white. Art kinds scale a decoded resource instead.
 */
package xyz.elmetor.wik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Wik vector decorations.
 *
 * Each decoration kind has a drawer for two bands: a header watermark and a self-tiling
 * body cell, both built from path verbs. Art kinds instead decode a bitmap resource.
 *
 * Tiles rasterize white on a single build thread into a byte-budgeted LRU and are recolored
 * at draw time through the layer's SRC_IN ColorFilter, so a theme switch needs no rebuild.
 *
 * The first [MEASURE_FIRST] and [MEASURE_STOP] draws log an average plus a max to logcat.
 */
object WikDecor {

  const val HEADER_MIN_BAND_PX = 24f

  /**
   * Resource pixels that map onto one unit in renderArt: a 64 px wide resource at unit 16 becomes
   * 64 * 16 / 32 = 32 px wide.
   */
  private const val ART_TILE_REF_PX = 32f
  /**
   * Base body cell size in units. Stars and Flowers double it to a 4 by 4 unit cell, while Dragon
   * uses 2 units wide and 2 * 0.8 = 1.6 units tall.
   */
  private const val BODY_CELL_UNITS = 2f
  private const val DRAGON_AMP_SHARE = 0.24f
  private const val DRAGON_ROW_SHARE = 0.8f
  private const val DRAGON_SPIKE_HALF = 0.16f
  private const val DRAGON_SPIKE_TALL = 0.4f
  private const val DRAGON_WAVE_SHARE = 2.6f
  private const val FLOWER_AMP_SHARE = 0.18f
  private const val FLOWER_BODY_SHARE = 0.26f
  private const val FLOWER_HEAD_SHARE = 0.34f
  private const val FLOWER_LEAF_SHARE = 0.26f
  private const val FLOWER_PETALS = 5
  private const val FLOWER_WAVE_SHARE = 2.2f
  /**
   * Every header dimension multiplies the box height h by this share before applying its own
   * share, so motifs scale with the box.
   */
  private const val HEADER_MOTIF_SHARE = 0.56f
  /**
   * Star spacing as a multiple of motif size: h = 29 gives a period of 29 * 0.56 * 1.6 ≈ 26 px.
   */
  private const val HEADER_PITCH_SHARE = 1.6f
  /**
   * Header box height per unit: unit 16 gives round(28.64) = 29 px, floored at 2 by headerBoxPx.
   */
  private const val HEADER_TILE_UNITS = 1.79f
  private const val LINE_MIN_PX = 1.5f
  /**
   * Stroke width as a share of the unit, floored at LINE_MIN_PX: unit 16 gives 0.8 px, which is
   * raised to 1.5 px.
   */
  private const val LINE_SHARE = 0.05f
  private const val MEASURE_FIRST = 50
  private const val MEASURE_STOP = 200
  /**
   * Smaller units are raised to this before the cache key is built, so they all share the same
   * tile.
   */
  private const val MIN_UNIT_PX = 8f
  private const val PETAL_WIDTH_SHARE = 0.34f
  private const val PI_F = 3.1415927f
  /**
   * Line segments per sine wave in serpentine; the total count is then clamped to 8..480.
   */
  private const val SAMPLES_PER_WAVE = 14f
  private const val SPARKLE_WAIST = 0.14f
  private const val STAR_INNER_SHARE = 0.42f
  /**
   * Budget counted in bitmap byteCount through sizeOf, so an ARGB_8888 tile costs 4 bytes per
   * pixel.
   */
  private const val TILE_CACHE_BYTES = 6291456
  private const val TWO_PI = 6.2831855f

  /** A layer lives in one band: the header watermark (clamped) or the card scatter (tiled). */
  enum class Band { HEADER, BODY }

  /** A tile bind: the periodic bitmap plus the shader that repeats it. */
  class Tile(
    val bitmap: Bitmap,
    val shader: BitmapShader,
    /** Tile period: header spacing along x, body cell width. */
    val periodXPx: Int,
    /** Tile period: body cell height. Equals the header box height in the header band. */
    val periodYPx: Int,
  )

  /** A decoration kind in one band, with its [ink] and the SRC_IN [tint] filter producing it. */
  class Layer(val kind: String, val band: Band, val ink: Int, val tint: ColorFilter)

  /** Header and body tile geometry of one decoration kind. */
  private interface Drawer {
    /** Compose one watermark period into [p] in local px; caller fills it white once. */
    fun headerTile(p: Path, period: Float, h: Float, ds: Float)
    /**
     * Watermark spacing along x for box height h. render rounds it, and the rounded value becomes
     * both the bitmap width and the period passed to headerTile.
     */
    fun headerPeriod(h: Float, ds: Float): Float
    /** Compose one body cell (cx = 0 .. pxc, cy = 0 .. pyc) into [p]; caller fills once. */
    fun bodyTile(p: Path, pxc: Float, pyc: Float, ds: Float)
    /**
     * Body cell width in px for unit ds. render rounds it and floors it at 1.
     */
    fun bodyPeriodX(ds: Float): Float
    /**
     * Body cell height in px for unit ds. It is rounded and floored the same way as the width.
     */
    fun bodyPeriodY(ds: Float): Float
  }

  // --- geometry kernels ------------------------------------------------------------------

  /** Sinusoidal strand sampled as line segments. */
  private fun serpentine(p: Path, x0: Float, x1: Float, yMid: Float, amp: Float, wave: Float) {
    // Example: Dragon spans three periods with wave equal to the period, giving 3 * 14 = 42
    // segments.
    val samples = ((x1 - x0) / wave * SAMPLES_PER_WAVE).toInt().coerceIn(8, 480)
    // The phase uses absolute x, so whenever the wave divides the tile period, the strand has the
    // same height at both tile edges and joins seamlessly when repeated.
    p.moveTo(x0, yMid + amp * sin(TWO_PI * x0 / wave))
    for (s in 1..samples) {
      val x = x0 + (x1 - x0) * s / samples
      p.lineTo(x, yMid + amp * sin(TWO_PI * x / wave))
    }
  }

  /** Triangular spike of height [tall] peaking at [cx], half-width [halfW], based on [baseY]. */
  private fun spike(p: Path, cx: Float, baseY: Float, halfW: Float, tall: Float) {
    // Each spike is its own closed subpath, so many spikes can share one Path.
    p.moveTo(cx - halfW, baseY)
    p.lineTo(cx, baseY - tall)
    p.lineTo(cx + halfW, baseY)
    p.close()
  }

  /** Upper half-circle arc of radius [r] around (cx, cy). */
  private fun dome(p: Path, oval: RectF, cx: Float, cy: Float, r: Float) {
    // The caller's RectF is reused for every dome rather than allocating one per dome.
    oval.set(cx - r, cy - r, cx + r, cy + r)
    p.moveTo(cx - r, cy)
    // Starting at 180 degrees and sweeping 180 passes through 270, which is the top in y-down
    // canvas coordinates. forceMoveTo false joins the arc to the point just moved to.
    p.arcTo(oval, 180f, 180f, false)
  }

  /** [points]-point star around (cx, cy); tips at [r], notches at [r] * [innerRatio]. */
  private fun star(p: Path, cx: Float, cy: Float, r: Float, points: Int, innerRatio: Float,
                   startAngle: Float) {
    // Vertices alternate tip and notch, 2 * points in all. The angle step is PI / points, so a
    // 5-point star steps 36 degrees.
    for (i in 0 until points * 2) {
      val rr = if (i % 2 == 0) r else r * innerRatio
      val a = startAngle + PI_F * i / points
      val x = cx + rr * cos(a)
      val y = cy + rr * sin(a)
      // Each star starts a new subpath, which keeps several stars in one Path separate.
      if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
  }

  /** Four-point sparkle: pinched waist, long cardinal points. */
  private fun sparkle(p: Path, cx: Float, cy: Float, r: Float) {
    // Control points sit at ±w on both axes, pulling each curve toward the centre. For r = 10, the
    // waist is 1.4.
    val w = r * SPARKLE_WAIST
    p.moveTo(cx, cy - r)
    p.quadTo(cx + w, cy - w, cx + r, cy)
    p.quadTo(cx + w, cy + w, cx, cy + r)
    p.quadTo(cx - w, cy + w, cx - r, cy)
    p.quadTo(cx - w, cy - w, cx, cy - r)
    p.close()
  }

  /** Petal blossom around (cx, cy); [r] reach, [rot] phase. Petals only, no core. */
  private fun blossom(p: Path, cx: Float, cy: Float, r: Float, petals: Int, rot: Float) {
    for (i in 0 until petals) {
      // Petals are spaced evenly from rot: 5 petals sit 72 degrees apart.
      leaf(p, cx, cy, r, rot + TWO_PI * i / petals)
    }
  }

  /** Pointed petal / leaf from (cx, cy) out to [len] at [angle], built from a pair of cubics. */
  private fun leaf(p: Path, cx: Float, cy: Float, len: Float, angle: Float) {
    val ca = cos(angle)
    val sa = sin(angle)
    val half = len * PETAL_WIDTH_SHARE
    val tipX = cx + len * ca
    val tipY = cy + len * sa
    val midX = cx + len * 0.5f * ca
    val midY = cy + len * 0.5f * sa
    // (px, py) is the leaf direction turned 90 degrees and scaled to half. The first cubic bulges
    // to one side and the second returns on the other, while the 0.3 tip controls sharpen the
    // point.
    val px = -sa * half
    val py = ca * half
    p.moveTo(cx, cy)
    p.cubicTo(midX + px, midY + py, tipX + px * 0.3f, tipY + py * 0.3f, tipX, tipY)
    p.cubicTo(tipX - px * 0.3f, tipY - py * 0.3f, midX - px, midY - py, cx, cy)
    p.close()
  }

  // --- per-kind anatomy ------------------------------------------------------------------

  private object Stars : Drawer {
    /**
     * Depends only on the box height; ds is not used.
     */
    override fun headerPeriod(h: Float, ds: Float) = h * HEADER_MOTIF_SHARE * HEADER_PITCH_SHARE

    override fun headerTile(p: Path, period: Float, h: Float, ds: Float) {
      val cy = h * 0.48f
      val r = h * HEADER_MOTIF_SHARE * 0.46f
      // Stars sit at -0.5, 0.5 and 1.5 periods and sparkles at 0, 1 and 2 periods. Shapes
      // overhanging an edge are clipped by the bitmap, and the horizontal repeat completes them
      // from the neighbouring tile.
      for (k in -1..1) {
        star(p, period * (0.5f + k), cy, r, 5, STAR_INNER_SHARE, -1.5708f)
        // Sparkle between neighbouring stars.
        sparkle(p, period * (1f + k), h * 0.62f, h * HEADER_MOTIF_SHARE * 0.24f)
      }
    }

    override fun bodyPeriodX(ds: Float) = BODY_CELL_UNITS * ds * 2f

    override fun bodyPeriodY(ds: Float) = BODY_CELL_UNITS * ds * 2f

    override fun bodyTile(p: Path, pxc: Float, pyc: Float, ds: Float) {
      // Staggered lattice: stars, with large and small sparkles on alternating cells.
      val sw = pxc * 0.5f
      val sh = pyc * 0.5f
      for (row in -1..2) {
        for (col in -1..2) {
          // Adding 4 keeps the modulo non-negative: in Kotlin, -1 % 2 is -1, but (-1 + 4) % 2 is
          // 1. Odd rows shift by half a lattice step.
          val cx = sw * (col + 0.5f) + if ((row + 4) % 2 == 0) 0f else sw * 0.5f
          val cy = sh * (row + 0.5f)
          // Even row with odd column gets a large sparkle, odd row with even column a small one,
          // and the rest get stars. Two rows and two columns per cell make the pattern repeat
          // every cell.
          if ((row + 4) % 2 == 0 && (col + 4) % 2 == 1) {
            sparkle(p, cx, cy, sw * 0.17f)
          } else if ((row + 4) % 2 == 1 && (col + 4) % 2 == 0) {
            sparkle(p, cx, cy, sw * 0.10f)
          } else {
            star(p, cx, cy, sw * 0.24f, 5, STAR_INNER_SHARE, -1.5708f)
          }
        }
      }
    }
  }

  private object Flowers : Drawer {
    /**
     * One header period holds two vine waves.
     */
    override fun headerPeriod(h: Float, ds: Float) =
      h * HEADER_MOTIF_SHARE * FLOWER_WAVE_SHARE * 2f

    override fun headerTile(p: Path, period: Float, h: Float, ds: Float) {
      val bandY = h * 0.58f
      val amp = h * HEADER_MOTIF_SHARE * FLOWER_AMP_SHARE
      val wave = period * 0.5f
      val flower = h * HEADER_MOTIF_SHARE * FLOWER_HEAD_SHARE
      // The vine is drawn from -period to 2 * period, so the bitmap's single period is covered
      // edge to edge.
      serpentine(p, -period, period * 2, bandY, amp, wave)
      var k = -2
      // k from -2 to 5 places motifs from -1.25 to 5.75 waves, overhanging both tile edges.
      while (k < 6) {
        val cx = wave * (k + 0.75f)
        // Blossom above the vine, a leaf below it with alternating angles.
        blossom(p, cx, bandY - amp - h * HEADER_MOTIF_SHARE * 0.3f, flower, FLOWER_PETALS, -1.5708f)
        leaf(p, cx + wave * 0.5f, bandY + amp, h * HEADER_MOTIF_SHARE * FLOWER_LEAF_SHARE,
          if ((k + 4) % 2 == 0) 0.9f else 2.2f)
        k++
      }
    }

    override fun bodyPeriodX(ds: Float) = BODY_CELL_UNITS * ds * 2f

    override fun bodyPeriodY(ds: Float) = BODY_CELL_UNITS * ds * 2f

    override fun bodyTile(p: Path, pxc: Float, pyc: Float, ds: Float) {
      // Staggered lattice of blossoms; smaller and rotated ones alternate.
      val cw = pxc * 0.5f
      val ch = pyc * 0.5f
      val r = cw * FLOWER_BODY_SHARE
      for (row in -1..2) {
        for (col in -1..2) {
          val cx = cw * (col + 0.5f) + if ((row + 4) % 2 == 0) 0f else cw * 0.5f
          val cy = ch * (row + 0.5f)
          // Odd-row, odd-column positions take 0.62 of the radius.
          val big = (row + 4) % 2 == 1 && (col + 4) % 2 == 1
          // Blossoms on a checkerboard are rotated 0.6 radians, so neighbours do not line up petal
          // to petal.
          val flip = if ((row + col + 8) % 2 == 0) 0f else 0.6f
          blossom(p, cx, cy, if (big) r * 0.62f else r, FLOWER_PETALS, flip)
        }
      }
    }
  }

  private object Dragon : Drawer {
    override fun headerPeriod(h: Float, ds: Float) = h * HEADER_MOTIF_SHARE * DRAGON_WAVE_SHARE

    override fun headerTile(p: Path, period: Float, h: Float, ds: Float) {
      val bandY = h * 0.60f
      val amp = h * HEADER_MOTIF_SHARE * DRAGON_AMP_SHARE
      // The wave equals the period, giving exactly one sine per tile.
      serpentine(p, -period, period * 2, bandY, amp, period)
      var k = -1
      while (k < 2) {
        // At 0.75 of a period, sin(2π * 0.75) = -1, so the strand is at bandY - amp and each spike
        // base sits on the wave's crest.
        spike(p, period * (k + 0.75f), bandY - amp, h * HEADER_MOTIF_SHARE * DRAGON_SPIKE_HALF,
          h * HEADER_MOTIF_SHARE * DRAGON_SPIKE_TALL)
        k++
      }
    }

    override fun bodyPeriodX(ds: Float) = BODY_CELL_UNITS * ds

    override fun bodyPeriodY(ds: Float) = BODY_CELL_UNITS * ds * DRAGON_ROW_SHARE

    override fun bodyTile(p: Path, pxc: Float, pyc: Float, ds: Float) {
      // Scales: staggered rows of domes.
      val rw = pxc * 0.5f
      val rh = pyc * 0.5f
      val oval = RectF()
      for (row in -1..2) {
        // Odd rows shift by one radius. With domes 2 * rw apart, adjacent domes touch and rows
        // interlock like scales.
        val offset = if ((row + 4) % 2 == 0) 0f else rw
        var col = -1
        while (col <= 2) {
          dome(p, oval, offset + rw * 2f * col, rh * (row + 1f), rw)
          col++
        }
      }
    }
  }

  /**
   * Only vector kinds resolve here. render sends art kinds to renderArt before calling this, and
   * any other kind throws.
   */
  private fun drawerOf(kind: String): Drawer = when (kind) {
    "stars" -> Stars
    "flowers" -> Flowers
    "dragon" -> Dragon
    else -> throw IllegalArgumentException("decoration kind: $kind")
  }

  // --- recolor, cache, and the one request point ------------------------------------------

  /** Layers per (kind, band, fill, strip). */
  private val layers = LruCache<String, Layer>(LAYER_CACHE_ENTRIES)

  /**
   * Recolored layer for [kind] in [band]; null when the kind is "none", unknown, or not
   * available (see [isAvailable]).
   *
   * Body layers take [ThemeModule.decorInkBody] of [fill]. Header layers take
   * [ThemeModule.decorInkOnBand] of [strip] when given, else [ThemeModule.decorInkHeader]
   * of [fill].
   */
  fun layer(kind: String, band: Band, fill: Int, strip: Int? = null): Layer? {
    if (kind == "none") return null
    if (kind !in DisplayPrefs.DECOR_KINDS) {
      Log.w("WikLook", "decor unknown kind=$kind band=${band.name} -- drawn as none")
      return null
    }
    if (!isAvailable(kind)) return null
    // fill and strip are part of the key, so each background gets its own Layer; a missing strip
    // appears in the key as null.
    val key = "$kind|${band.name}|$fill|$strip"
    layers[key]?.let { return it }
    val module = ThemeModule.get()
    // Body ink depends only on fill. Header ink prefers the strip color when one is given.
    val ink = when {
      band == Band.BODY -> module.decorInkBody(fill)
      strip != null -> module.decorInkOnBand(strip)
      else -> module.decorInkHeader(fill)
    }
    // SRC_IN keeps the tile's alpha and replaces its color with ink, which is why tiles are
    // rendered white.
    val created = Layer(kind, band, ink, PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN))
    layers.put(key, created)
    return created
  }

  fun labelOf(kind: String): String = when (kind) {
    "dragon" -> tr(R.string.decor_dragon_label)
    "flowers" -> tr(R.string.decor_flowers_label)
    "none" -> tr(R.string.decor_none_label)
    "stars" -> tr(R.string.decor_stars_label)
    else -> {
      // Anything that is not a vector kind or an art kind throws IllegalArgumentException.
      require(OrnamentSpecs.isArt(kind)) { "decoration kind: $kind" }
      OrnamentSpecs.label(kind)
    }
  }

  /** Wearable decorations with labels; [now] is appended when it is a known kind not in the list. */
  fun pickerOptions(ctx: Context, now: String): List<Pair<String, String>> {
    val wearable = ConfigSets.Looks.decor().filter { PeopleLooks.wearable(ctx, it) }
    // The current choice is kept selectable even when it is no longer wearable, as long as it is a
    // known kind.
    val ids = if (now !in wearable && now in DisplayPrefs.DECOR_KINDS) wearable + now else wearable
    return ids.map { it to labelOf(it) }
  }

  private const val LAYER_CACHE_ENTRIES = 32

  // --- tile lifecycle: byte-budgeted LRU + one build thread + post back to main -----------

  private val tiles: LruCache<String, Tile> = object : LruCache<String, Tile>(TILE_CACHE_BYTES) {
    // Measures entries by bitmap bytes, so the cache capacity is a byte budget.
    override fun sizeOf(key: String, value: Tile) = value.bitmap.byteCount
  }

  /**
   * Keys whose render is queued or running, so a tile is built only once at a time.
   */
  private val building = HashSet<String>()
  /** Build failures are remembered so one broken tile costs one attempt, not a storm. */
  private val failed = HashSet<String>()

  /**
   * Drawables waiting for a key, held weakly so a pending build does not keep them alive.
   */
  private val waiting = HashMap<String, MutableList<WeakReference<PostFrameDrawable>>>()

  /**
   * One thread, so renders run one at a time in request order.
   */
  private val builder: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, "wik-decor-tile") }
  private val main = Handler(Looper.getMainLooper())

  private var builds = 0
  private var drawn = 0
  private var totalNs = 0L
  private var maxNs = 0L

  /**
   * Tile for [layer] at [unitPx] (at least [MIN_UNIT_PX]). Null until the build thread
   * delivers it, then [waiter] is notified; the next draw takes the LRU hit.
   */
  fun tile(layer: Layer, unitPx: Float, waiter: PostFrameDrawable): Tile? {
    val unit = unitPx.coerceAtLeast(MIN_UNIT_PX)
    // The key rounds the unit, so 15.6 and 16.4 share key 16. The tile is rendered at the
    // unrounded unit of whichever request arrived first.
    val key = "${layer.kind}|${layer.band.name}|${unit.roundToInt()}"
    tiles[key]?.let { return it }
    if (key in failed) return null
    // The waiter is registered before the building check, so a second caller arriving mid-build is
    // also notified.
    waiting.getOrPut(key) { ArrayList(4) }.add(WeakReference(waiter))
    // A build for this key is already pending, so no second render is queued.
    if (!building.add(key)) return null
    val kind = layer.kind
    val band = layer.band
    builder.execute {
      var error: Throwable? = null
      // Any Throwable is caught, so a failed render still posts back, clears building and marks
      // the key failed.
      val built: Tile? = try {
        render(kind, band, unit)
      } catch (t: Throwable) {
        error = t
        null
      }
      // The cache and the sets are updated inside the post, on the main looper.
      main.post {
        building.remove(key)
        if (built != null) {
          tiles.put(key, built)
          builds++
          Log.i("WikLook", "decor tile kind=$kind band=${band.name} " +
            "period=${built.periodXPx}x${built.periodYPx} bytes=${built.bitmap.byteCount} " +
            "builds=$builds")
        } else {
          failed.add(key)
          Log.w("WikLook", "decor tile build failed, not retried, key=$key", error)
        }
        // Waiters are notified only after the put, so the redraw they trigger finds the tile in
        // the cache.
        waiting.remove(key)?.forEach { it.get()?.decorLanded() }
      }
    }
    // The first request always returns null; the tile arrives through decorLanded.
    return null
  }

  private fun render(kind: String, band: Band, ds: Float): Tile {
    if (OrnamentSpecs.isArt(kind)) return renderArt(kind, ds)
    val d = drawerOf(kind)
    val p = Path()
    val pxc: Int
    val pyc: Int
    if (band == Band.HEADER) {
      // Header band: one period wide, the header box tall; the shader clamps vertically.
      val h = headerBoxPx(ds)
      // Example: at unit 16, h = 29 and the Stars width is round(25.98) = 26 px.
      pxc = d.headerPeriod(h.toFloat(), ds).roundToInt().coerceAtLeast(1)
      pyc = h
      d.headerTile(p, pxc.toFloat(), h.toFloat(), ds)
    } else {
      pxc = d.bodyPeriodX(ds).roundToInt().coerceAtLeast(1)
      pyc = d.bodyPeriodY(ds).roundToInt().coerceAtLeast(1)
      d.bodyTile(p, pxc.toFloat(), pyc.toFloat(), ds)
    }
    // The stroke outline of the composed path is turned into a fill path and drawn white once.
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    fillPaint.style = Paint.Style.STROKE
    fillPaint.strokeWidth = (ds * LINE_SHARE).coerceAtLeast(LINE_MIN_PX)
    fillPaint.strokeJoin = Paint.Join.ROUND
    fillPaint.strokeCap = Paint.Cap.ROUND
    val filled = Path()
    // getFillPath turns the stroke outline into a fillable path, so every motif is drawn as a line
    // outline, not a solid shape.
    fillPaint.getFillPath(p, filled)
    val bitmap = Bitmap.createBitmap(pxc, pyc, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = Color.WHITE
    canvas.drawPath(filled, paint)
    // Header tiles repeat along x only and clamp vertically; body tiles repeat on both axes.
    val vertical = if (band == Band.HEADER) Shader.TileMode.CLAMP else Shader.TileMode.REPEAT
    val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, vertical)
    return Tile(bitmap, shader, pxc, pyc)
  }

  /**
   * A tile that ships as a decoded resource, scaled so [ART_TILE_REF_PX] resource pixels map
   * onto [unit] px, and repeated on both axes.
   */
  private fun renderArt(kind: String, unit: Float): Tile {
    val o = BitmapFactory.Options()
    // Disabling inScaled decodes at the resource's own pixel size, so ART_TILE_REF_PX scaling is
    // the only scaling applied.
    o.inScaled = false
    o.inPreferredConfig = Bitmap.Config.ARGB_8888
    val decoded = BitmapFactory.decodeResource(WikStrings.resources(), OrnamentSpecs.tileRes(kind), o)
      ?: error("art tile not decoded: $kind")
    // Example: a 48 px resource at unit 16 gives round(24) = 24 px, floored at 2.
    val pxc = (decoded.width * unit / ART_TILE_REF_PX).roundToInt().coerceAtLeast(2)
    val pyc = (decoded.height * unit / ART_TILE_REF_PX).roundToInt().coerceAtLeast(2)
    val bitmap = Bitmap.createScaledBitmap(decoded, pxc, pyc, true)
    if (bitmap !== decoded) decoded.recycle() // same size returns the source
    val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    return Tile(bitmap, shader, pxc, pyc)
  }

  /**
   * Header box height: the unit times HEADER_TILE_UNITS, rounded and floored at 2.
   */
  private fun headerBoxPx(unit: Float) = (unit * HEADER_TILE_UNITS).roundToInt().coerceAtLeast(2)

  // --- draw timing -------------------------------------------------------------------------

  /** True while draws are still being timed. */
  fun measuring(): Boolean = drawn < MEASURE_STOP

  /** Records one draw of [ns]; logs average and max at [MEASURE_FIRST] and [MEASURE_STOP] draws. */
  fun measured(ns: Long) {
    // drawn is checked by measuring, so callers stop timing after MEASURE_STOP draws.
    drawn++
    totalNs += ns
    if (ns > maxNs) maxNs = ns
    // Logs only at exactly 50 and 200 draws.
    if (drawn != MEASURE_FIRST && drawn != MEASURE_STOP) return
    // Average and max are converted from nanoseconds to microseconds: a total of 5,000,000 ns over
    // 50 draws logs 100 us.
    Log.i("WikLook", "decor draw avg=${totalNs / drawn / 1000} us max=${maxNs / 1000} us " +
      "draws=$drawn tiles=${tiles.snapshot().size} bytes=${tiles.size()} builds=$builds " +
      "failed=${failed.size}")
  }

  fun isAvailable(kind: String): Boolean = true
}
