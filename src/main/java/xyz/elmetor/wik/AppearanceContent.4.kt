/*
 * Builds the colour section of the Appearance screen inside frameColorBox: a sample post, hue and
 * level strips for the main colour, secondary colour, pastel amount, band darkening and menu
 * opacity, then a publish line, a button-transparency switch and an active-button style choice.
 * While a strip is dragged, its onChange or onLevelChange applies the value live through
 * ThemeModule and repaints without storing it. When the strip is released, its commit callback
 * stores the value, and refreshAfterCommit puts every strip back at the stored values and kicks
 * mColourPublish. The strips reach each other through HueRef holders that are filled after each
 * one is built. Because the box is emptied first, wireFrameColor can run again without stacking
 * duplicate views.
 */
package xyz.elmetor.wik

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The body of the Appearance views: the frame colour strips, the shared sample frames and the
 * style choices, each rebuilt on demand and driven live.
 */
class AppearanceContent(private val host: CrossroadsActivity) {
    /**
     * A getter rather than a stored value, so each use reads host.applicationContext afresh.
     */
    private val app get() = host.applicationContext

    /** Publishes colour changes; attached under the colour strips. */
    private val mColourPublish = PublishLine(
        "colors", false,
        onPendingChange = { host.refreshTitleMenu() },
        onReflected = { host.refreshTitleMenu() },
        buildPayload = { mapOf("tailwind" to DisplayPrefs.getTailwindColors(app)) },
    )
    /** Repaints the colour section's sample post. */
    private var mPaintSample: (() -> Unit)? = null

    /** A mutable holder shared by the strip callbacks, so each can reach strips built after it. */
    private class HueRef<T>(var element: T?)

    /**
     * Must run on a host whose layout contains frameColorBox, since every child view is rebuilt
     * from the current ThemeModule and DisplayPrefs values.
     */
    private fun wireFrameColor() {
        val box: LinearLayout = v(R.id.frameColorBox)
        val t = ThemeModule.get()
        val density = host.resources.displayMetrics.density
        val scale = DisplayPrefs.getFontOffset(app)
        box.removeAllViews()

        /**
         * The bottom margin is 8dp rounded to the nearest pixel; at density 2.75 that is 22.5
         * truncated to 22.
         */
        val sample = samplePost(isSent = true, bodyWords = tr(R.string.appearance_colour_sample_text_label),
            withLink = true, fo = scale)
        (sample.frame.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            (8f * density + 0.5f).toInt()
        fun paintSample() = paintSamplePost(sample)
        /**
         * Each rebuild overwrites this, so mPaintSample always points at the newest sample.
         */
        mPaintSample = ::paintSample

        // Filled in as the strips are built; the callbacks read them when they fire.
        val mainRef = HueRef<HueStripView?>(null)
        val secondaryRef = HueRef<HueStripView?>(null)
        val pastelRef = HueRef<HueStripView?>(null)
        val shadeRef = HueRef<HueStripView?>(null)

        // Shared by the main and secondary strips: full hue, passed through the theme's accent derivation.
        val hue: (Float) -> Int = { x -> t.deriveAccent(Color.HSVToColor(floatArrayOf(x * 360f, 1f, 1f))) }

        /**
         * The main strip's drag callback dereferences pastelRef and shadeRef with !!. Both are
         * assigned further down in this method, before any strip is added to the box. A live
         * change refreshes those two strips because their gradients are computed from the frame
         * colour. A commit also writes the resulting sent-frame colour as hex to DisplayPrefs.
         */
        val mainStrip = HueStripView(host, hue,
            onChange = { raw ->
                t.applyAccentLive(t.accentForFrame(raw))
                host.stripMoved(); repaintLive()
                pastelRef.element!!.refresh(); shadeRef.element!!.refresh()
            },
            onCommit = { raw ->
                t.setAccent(t.accentForFrame(raw))
                DisplayPrefs.setPostColor(app, ThemeModule.hex(t.frameSent()))
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * 40dp tall at full width; see stripParams.
         */
        mainStrip.layoutParams = stripParams(density)
        mainRef.element = mainStrip

        // The secondary strip exists only when the theme is not one-colour.
        if (!t.oneColor()) {
            // Unlike the main strip, the raw hue goes to ThemeModule without accentForFrame, and a
            // live change refreshes no other strip.
            val secondaryStrip = HueStripView(host, hue,
                onChange = { raw ->
                    t.applySecondaryLive(raw)
                    host.stripMoved(); repaintLive()
                },
                onCommit = { raw ->
                    t.setSecondary(raw)
                    refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
                })
            secondaryStrip.layoutParams = stripParams(density)
            secondaryRef.element = secondaryStrip
        }

        // Pastel: the bar position is flipped into the stored pastel amount.
        val pastelStrip = HueStripView(host,
            { x -> t.pastelOf(t.frameSentBase(), satToPastel(x)) },
            onLevelChange = { x ->
                t.applyPastelLive(satToPastel(x))
                host.stripMoved(); repaintLive()
                shadeRef.element!!.refresh()
            },
            onLevelCommit = { x ->
                t.setPastel(satToPastel(x))
                DisplayPrefs.setPostColor(app, ThemeModule.hex(t.frameSent()))
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * The strip position is inverted before use. Dragging to x = 0.25 stores a pastel amount
         * of 0.75, and the left end (x = 0) stores full pastel.
         */
        pastelStrip.layoutParams = stripParams(density)
        pastelRef.element = pastelStrip

        // Band darkening: the bar spans 0..60% black over the frame colour.
        val shadeStrip = HueStripView(host,
            { x -> t.blendWith(t.frameSent(), Color.BLACK, x * 0.6f) },
            onLevelChange = { x ->
                t.applyStripShadeLive(x * 0.6f)
                host.stripMoved(); repaintLive()
            },
            onLevelCommit = { x ->
                t.setStripShade(x * 0.6f)
                DisplayPrefs.postLookPicked(app)
                refreshAfterCommit(t, mainRef, secondaryRef, pastelRef, shadeRef, sample)
            })
        /**
         * The position is scaled by 0.6 both live and on commit, so x = 0.5 stores 0.3. A commit
         * records postLookPicked rather than rewriting the post colour.
         */
        shadeStrip.layoutParams = stripParams(density)
        shadeRef.element = shadeStrip

        // Menu opacity: fades from the frame colour to the page background and commits as it moves.
        val menuBg = t.pageBg()
        /**
         * menuBg was read once when the strip was built, so the gradient keeps that page
         * background until the next rebuild. The value is stored as a rounded percentage: x =
         * 0.337 becomes 34. This strip does not pass through refreshAfterCommit, so it neither
         * resets the other strips nor kicks the colour publish line.
         */
        val opacityStrip = HueStripView(host,
            { x -> t.blendWith(t.frameSent(), menuBg, x) },
            onLevelCommit = { x ->
                DisplayPrefs.setChromeOpacity(app, (x * 100f + 0.5f).toInt())
                host.repaintChrome("opacity")
                host.stripCommitted()
            },
            liveCommit = true)
        opacityStrip.layoutParams = stripParams(density)

        /**
         * The order of the addView calls is the on-screen order: sample, main, pastel, optional
         * secondary, shade, publish line, opacity, switch, active style. The secondary strip is
         * shown after pastel even though it is built before it.
         */
        box.addView(sample.frame)
        // Each strip sits directly under its caption.
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_main_color_label)), "main", mainStrip))
        box.addView(mainStrip)
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_pastel_label)), "saturation", pastelStrip))
        box.addView(pastelStrip)

        /**
         * secondaryRef stays null for one-colour themes, which skips both its caption and its
         * strip.
         */
        secondaryRef.element?.let { secondary ->
            box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_secondary_color_label)), "secondary", secondary))
            box.addView(secondary)
        }

        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_band_darkening_label)), "shade", shadeStrip))
        box.addView(shadeStrip)

        // The colour publish line sits under the colour strips.
        mColourPublish.attachTo(box)

        // Menu opacity caption, then its bar.
        box.addView(lockedCaption(colourCaption(density, tr(R.string.appearance_menu_opacity_label)), "opacity", opacityStrip))
        box.addView(opacityStrip)

        /**
         * The switch stores its value and repaints the chrome at once; it does not touch the
         * colour publish line.
         */
        box.addView(switchRow(scale, tr(R.string.appearance_button_transparency_label),
            DisplayPrefs.getButtonTransparency(app)) { on ->
            DisplayPrefs.setButtonTransparency(this.app, on)
            host.repaintChrome("frame-transparent")
        })

        /**
         * Every key in DisplayPrefs.ACTIVE_STYLES needs a branch here; a key without one throws
         * while the section is being built.
         */
        box.addView(labelledChoice(scale, tr(R.string.appearance_active_buttons_label),
            DisplayPrefs.ACTIVE_STYLES.map { s ->
                s to tr(when (s) {
                    "outline" -> R.string.appearance_active_outline_label
                    "fill" -> R.string.appearance_active_fill_label
                    else -> throw IllegalArgumentException("active style $s")
                })
            },
            DisplayPrefs.getActiveStyle(app), 64, 12, "active_style",
        ) { v -> DisplayPrefs.setActiveStyle(app, v); host.repaintChrome("active-style") })

        // Paint the sample and put every strip at its stored value.
        paintSample()
        /**
         * These calls invert the drag mappings. The pastel value goes through satToPastel again (a
         * stored 0.75 shows at 0.25), shade is divided by 0.6 (0.3 shows at 0.5), and opacity is
         * divided by 100 (34 shows at 0.34).
         */
        mainStrip.show(t.frameSent())
        secondaryRef.element?.show(t.secondaryRaw())
        pastelStrip.showAt(satToPastel(t.pastel()))
        shadeStrip.showAt(t.stripShade() / 0.6f)
        opacityStrip.showAt(DisplayPrefs.getChromeOpacity(app) / 100f)

        // Screen-reader names for the strips.
        mainStrip.setContentDescription(tr(R.string.appearance_main_color_label))
        /**
         * The safe call skips the description when no secondary strip was built.
         */
        secondaryRef.element?.setContentDescription(tr(R.string.appearance_secondary_color_label))
        pastelStrip.setContentDescription(tr(R.string.appearance_pastel_label))
        shadeStrip.setContentDescription(tr(R.string.appearance_band_darkening_label))
        opacityStrip.setContentDescription(tr(R.string.appearance_menu_opacity_label))
    }

    /** After a strip is released: repaints the sample, puts every strip back at the stored
     *  values, repaints the look and publishes the colour change. */
    private fun refreshAfterCommit(
        t: ThemeModule,
        mainRef: HueRef<HueStripView?>,
        secondaryRef: HueRef<HueStripView?>,
        pastelRef: HueRef<HueStripView?>,
        shadeRef: HueRef<HueStripView?>,
        sample: SamplePost,
    ) {
        // main, pastel and shade must already be assigned, while secondary is optional. On the
        // pastel and shade strips, refresh runs before showAt because their colours come from the
        // frame colour that was just stored.
        paintSamplePost(sample)
        mainRef.element!!.show(t.frameSent())
        secondaryRef.element?.show(t.secondaryRaw())
        pastelRef.element!!.refresh()
        pastelRef.element!!.showAt(satToPastel(t.pastel()))
        shadeRef.element!!.refresh()
        shadeRef.element!!.showAt(t.stripShade() / 0.6f)
        repaintLook()
        host.stripCommitted()
        // Hands the change to mColourPublish, whose payload is the current tailwind colour map
        // from DisplayPrefs.
        mColourPublish.kick("strip")
    }

    /** Flips a bar position into the stored pastel amount (and back), clamped to 0..1. */
    private fun satToPastel(x: Float) = (1f - x).coerceIn(0f, 1f)

    /**
     * The height is rounded to the nearest pixel: at density 2, 40dp gives 80.5, which truncates
     * to 80.
     */
    private fun stripParams(density: Float) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (40f * density + 0.5f).toInt())

    /**
     * The ink colour comes from ThemeModule.get() at build time, so captions follow the theme that
     * is current when the box is rebuilt.
     */
    private fun colourCaption(density: Float, text: String) = TextView(host).apply {
        this.text = text
        textSize = SizeTokens.at(13f, app)
        setTextColor(ThemeModule.get().ink(R.color.c_subtext))
        val p = (8f * density + 0.5f).toInt(); SizeTokens.framePadLR(this, 0, p, 0, p)
    }

}
