/*
 * Re-dresses Android view hierarchies in the viewer's font family and re-sizes, pads and
 * translates their labels, keeping all per-view state in view tags so each pass can run again
 * without compounding. dress walks the tree setting typeface, weight by role, synthetic bold and
 * ink-overhang padding, and counts the writes that took effect. sizes rescales text from a base
 * size captured on the first visit and frames controls, while words re-applies translations whose
 * string ids WordsFactory recorded at inflation. face casts one family on a single TextView, and
 * walk honours it until it is cleared. frame skips views already ink-padded by dress, so calling
 * dress before sizes changes which views get framed.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.textfield.TextInputLayout

import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Applies the viewer's fonts, text sizes, touch frames and translated layout
 * words to view hierarchies.
 */
object WikText {
    /**
     * Re-sizes a text whose face was cast by [face]: the viewer's level bias is
     * taken out of its size and the drawn family's bias is put in, in SP. The
     * size without bias is kept in a tag so a repeat call does not compound.
     */
    private fun faceSize(v: TextView, viewer: WikFonts.Family, drawn: WikFonts.Family?) {
        val saved = v.getTag(R.id.wik_face_size) as? FloatArray
        if (drawn == null && saved == null) return

        val metrics = v.resources.displayMetrics
        val px = v.textSize
        val sp = if (Build.VERSION.SDK_INT >= 34) {
            TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, px, metrics)
        } else {
            px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, metrics)
        }

        // If the text's size hasn't changed since we last set it, reuse the
        // stored size without bias.
        val raw = if (saved != null && abs(px - saved[0]) < 0.5f) {
            saved[1]
        } else {
            sp - viewer.levelBias * 1.8806789f
        }

        // Draw with the cast face's bias, or the viewer's when nothing is cast.
        val draw = drawn ?: viewer
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, raw + draw.levelBias * 1.8806789f)
        v.setTag(R.id.wik_face_size, if (drawn != null) floatArrayOf(v.textSize, raw) else null)
    }

    /**
     * (Re)dress the whole hierarchy under the viewer's fonts. Skips views
     * tagged with one of [SKIP_TAGS].
     */
    fun dress(root: View) {
        // Runs the counted pass and drops the count.
        dressCounted(root)
    }

    /**
     * Same as [dress] but returns how many view properties it actually changed.
     */
    fun dressCounted(root: View): Int {
        // Fonts are resolved against the application context, so the result does not depend on
        // which activity owns the views.
        val app = root.context.applicationContext
        val viewerKey = WikFonts.current(app).key
        val viewerTypeface = WikFonts.typefaceOf(app, viewerKey)
        // The counter is shared by the whole object and raised in walk and inkRoom, so the value
        // returned belongs only to the latest call.
        mWrites = 0
        walk(root, app, viewerKey, viewerTypeface)
        return mWrites
    }

    private var mWrites = 0

    private fun walk(v: View, app: Context, viewer: String, viewerTypeface: Typeface?) {
        val tag = v.tag
        // Returning here also skips every child, so a tagged group excludes its whole subtree.
        if (tag is String && tag in SKIP_TAGS) return
        // TextInputLayout draws its hint with its own typeface.
        if (viewerTypeface != null && v is TextInputLayout
            && v.typeface !== viewerTypeface
        ) {
            v.typeface = viewerTypeface
        }

        if (v is TextView) {
            // A face cast by [face] wins over the viewer's while it still loads.
            val own = mFaces[v]?.takeIf { WikFonts.typefaceOf(app, it) != null }
            val cast = own ?: viewer
            // face is null only when the chosen family has no loadable typeface, which leads to
            // the weight-only branch below.
            val face = if (own == null) viewerTypeface else WikFonts.typefaceOf(app, own)
            val current = v.typeface
            val incomingStyle = current?.style ?: Typeface.NORMAL
            // Bold is decided by role; an untagged view gets its role from its
            // current weight.
            val existingRole = v.getTag(R.id.wik_text_role) as? String
            // The role is fixed on the first visit, so a later pass that finds the view drawn
            // without bold still treats a former header as a header rather than re-deriving it
            // from the changed weight.
            val role = existingRole ?: (if (incomingStyle and Typeface.BOLD != 0)
                ROLE_HEADER else ROLE_PLAIN).also { v.setTag(R.id.wik_text_role, it) }
            val bold = WikFonts.boldFor(app, role, incomingStyle)
            // Keep whatever italic the view already had; only the weight is
            // ours.
            val style = (if (bold) Typeface.BOLD else Typeface.NORMAL) or
                (incomingStyle and Typeface.ITALIC)

            if (face != null) {
                // Typefaces are cached per key and style, so an unchanged view
                // compares by identity and is not rewritten.
                val drawn = styled(v, cast, face, style)
                if (current !== drawn) {
                    v.typeface = drawn
                    // The typeface is read back and counted only if the view actually kept it.
                    if (v.typeface === drawn) mWrites++
                }
                // Synthesise the weight only where the font ships no bold.
                val wantFake = bold && !WikFonts.boldIsBuilt(app, cast)
                if (v.paint.isFakeBoldText != wantFake) {
                    v.paint.isFakeBoldText = wantFake
                    // Setting the paint flag directly does not redraw the view, so it is
                    // invalidated by hand.
                    v.invalidate()
                    // Only writes that took effect are counted.
                    if (v.paint.isFakeBoldText == wantFake) mWrites++
                }
            } else if (style != incomingStyle) {
                // Without a loadable face only the style changes, derived from the view's current
                // typeface, and the write counts only if a different typeface resulted.
                val before = v.typeface
                v.setTypeface(Typeface.create(v.typeface, style), style)
                if (v.typeface !== before) mWrites++
            }
            // Ink room is settled for every TextView, whether or not a face was loaded.
            inkRoom(v, WikFonts.familyOf(cast))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), app, viewer, viewerTypeface)
    }

    /**
     * Adds room for the family's ink overhang (in ems of the text size) to a
     * wrap-content label without padding of its own, as padding and as the
     * radius of a transparent shadow. The caller's padding, the added room and
     * the shadow radius are kept in R.id.wik_ink_pad so a repeat pass writes
     * nothing.
     */
    private fun inkRoom(v: TextView, family: WikFonts.Family) {
        // The tag holds caller's left padding, caller's right padding, added left, added right and
        // shadow radius, in that order.
        val old = v.getTag(R.id.wik_ink_pad) as? IntArray
        // The padding is still ours when it equals the stored caller's padding
        // plus the stored room.
        val ours = old != null && v.paddingLeft == old[0] + old[2] && v.paddingRight == old[1] + old[3]
        // The caller's own padding is what remains once our previous
        // contribution is taken out.
        val padL = if (ours) old!![0] else v.paddingLeft
        val padR = if (ours) old!![1] else v.paddingRight

        val lp = v.layoutParams
        val hugs = lp != null && lp.width == WRAP_CONTENT
        // Labels with padding of their own, and all EditTexts, get no room.
        val wrapsLabel = hugs && padL == 0 && padR == 0 && v !is EditText
        val size = v.textSize
        // Example: inkLeftEm 0.05 at a 40px text gives ceil(2.0) = 2px, while at 41px it gives
        // ceil(2.05) = 3px.
        val left = if (wrapsLabel && family.inkLeftEm > 0f) ceil(family.inkLeftEm * size).toInt() else 0
        val right = if (wrapsLabel && family.inkRightEm > 0f) ceil(family.inkRightEm * size).toInt() else 0
        // With no earlier tag and nothing to add, the view is left untouched and untagged.
        if (old == null && left == 0 && right == 0) return

        if (v.paddingLeft != padL + left || v.paddingRight != padR + right) {
            v.setPadding(padL + left, v.paddingTop, padR + right, v.paddingBottom)
            // Counted only when the view reports the padding that was asked for.
            if (v.paddingLeft == padL + left && v.paddingRight == padR + right) mWrites++
        }

        // A transparent shadow is ours when it has the stored radius; any other
        // shadow belongs to the caller and is left alone.
        val oldFall = old != null && old[4] > 0 &&
            v.shadowRadius == old[4].toFloat() && v.shadowColor == Color.TRANSPARENT
        var fallShadow = true
        // A shadow that is not the transparent one recorded here belongs to the caller and is kept
        // as is.
        if (v.shadowRadius != 0f && !oldFall) fallShadow = false

        // The shadow radius is the larger side's room, for example left 3 and right 2 gives 3.
        // When the room drops to 0, the earlier transparent shadow is reset to radius 0.
        val fall = if (fallShadow) max(left, right) else 0
        if (fallShadow && v.shadowRadius != fall.toFloat()) {
            v.setShadowLayer(fall.toFloat(), 0f, 0f, Color.TRANSPARENT)
        }

        val pad = intArrayOf(padL, padR, left, right, fall)
        // The tag is rewritten only when its contents differ, so an unchanged pass writes nothing.
        if (old == null || !old.contentEquals(pad)) v.setTag(R.id.wik_ink_pad, pad)
    }

    /**
     * Scales every label under [root] to the font offset [fo] and frames its
     * controls (see [frame]). The base sp is captured once per view, so a
     * re-apply scales from the original size instead of compounding.
     */
    fun sizes(root: View, fo: Int = DisplayPrefs.getFontOffset(root.context.applicationContext)) {
        sizesWalk(root, fo)
        // Logging runs after the walk so it reports the frame counters the walk produced.
        frameLog(root, fo)
    }

    private fun sizesWalk(root: View, fo: Int) {
        // Navigation bars and everything inside them keep their own sizes.
        if (root is NavigationBarView) return
        // A view tagged to skip zoom, and everything inside it, keeps its own sizes.
        if (root.tag == "skip_zoom") return
        if (root is TextView) {
            var base = root.getTag(R.id.wik_size_base) as? Float
            if (base == null) {
                val metrics = root.resources.displayMetrics
                val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, metrics)
                // Example: a 42px text on a screen where 1sp is 2.625px gives a base of 16sp.
                // Every later call scales from 16 through SizeTokens.at, whatever size the view
                // has reached.
                base = root.textSize / px     // the size it was authored at, once
                root.setTag(R.id.wik_size_base, base)
            }
            root.setTextSize(TypedValue.COMPLEX_UNIT_SP, SizeTokens.at(base, fo))
        }
        // Every view is framed, including the TextView that was just resized.
        frame(root, fo)
        if (root is ViewGroup) for (i in 0 until root.childCount) sizesWalk(root.getChildAt(i), fo)
    }

    /**
     * The set is synchronized, so the once-only check in frameLog holds even when views from
     * several threads reach it.
     */
    private val frameLogged = Collections.synchronizedSet(HashSet<String>())

    /**
     * Logs the frame scale once per screen, root and font offset.
     */
    private fun frameLog(root: View, fo: Int) {
        val screen = root.context.javaClass.simpleName
        val handle = if (root.id == View.NO_ID) "-"
            else try { root.resources.getResourceEntryName(root.id) } catch (_: Resources.NotFoundException) { "?" }
        // Example key: "MainActivity|content|2". A new screen, root id or offset logs again.
        val key = screen + '|' + handle + '|' + fo
        // add returns false for a key already seen, which suppresses the repeat.
        if (!frameLogged.add(key)) return
        Log.i("WikFrame", "screen=$screen root=$handle fo=$fo s=${SizeTokens.frameScale(fo)}" +
            " framePad calls=${SizeTokens.frameCalls} adopted=${SizeTokens.frameAdopted}")
    }

    /**
     * Pads a card, a field or a text label to the font offset [fo] and, while
     * the frame scale is below 1, grows a clickable label's touch target to at
     * least 48dp.
     */
    fun frame(v: View, fo: Int) {
        val tag = v.tag
        // The tallest height the view asks for.
        val h = maxOf(v.minimumHeight, (v as? TextView)?.minHeight ?: 0, v.layoutParams?.height ?: 0)
        if (tag is String && tag in SKIP_TAGS) return
        // A view padded by [inkRoom] or carrying its own frame base is left alone.
        if (v.getTag(R.id.wik_ink_pad) != null || v.getTag(R.id.wik_frame_base) != null) return

        val inset = HitBox.insetOf(v)
        // Any existing hit inset means the view is left exactly as it is.
        if (inset.left != 0 || inset.top != 0 || inset.right != 0 || inset.bottom != 0) return

        // Of the groups, only cards are padded.
        if (v is ViewGroup) {
            if (tag == "wik_card") SizeTokens.framePad(v, fo)
            // Groups other than cards get nothing, and their children are framed by the caller's
            // walk.
            return
        }

        if (v !is EditText) {
            if (v !is TextView) return

            // A label counts as text when it has either text or a hint.
            val isText = !v.text.isNullOrEmpty() || !v.hint.isNullOrEmpty()
            val drawables = v.compoundDrawablesRelative.any { it != null } ||
                    v.compoundDrawables.any { it != null }
            if (isText && !drawables) {
                SizeTokens.framePad(v, fo)
                SizeTokens.frameBox(v, fo, false)
            }
            // Only clickable labels with text and no compound drawables go on to touch-target
            // growth. EditTexts always do.
            if (!isText || drawables || !v.isClickable) return
        } else {
            SizeTokens.framePad(v, fo)
            SizeTokens.frameBox(v, fo, false)
        }

        if (SizeTokens.frameScale(fo) < 1f) {
            val density = v.resources.displayMetrics.density
            // Example: h = 120px at density 3 rounds to 40dp, so the target becomes max(48, 40) =
            // 48dp. h = 180px gives 60dp.
            val dpWanted = (h / density + 0.5f).toInt()
            HitBox.expand(v, max(48, dpWanted))
            HitBox.tuck(v)
        }
    }

    /**
     * Re-applies the translated words to every view under [root] whose layout
     * string ids were recorded by [WordsFactory].
     */
    fun words(root: View) {
        applyWords(root)
        // Depth-first, with each parent translated before its children.
        if (root is ViewGroup) for (i in 0 until root.childCount) words(root.getChildAt(i))
    }

    /**
     * Indices into the id array stored under R.id.wik_text_res, and a zero entry means no id for
     * that slot.
     */
    private const val W_TEXT = 0
    private const val W_HINT = 1
    private const val W_DESC = 2

    private fun applyWords(v: View) {
        // Views not made through WordsFactory carry no ids and are skipped.
        val r = v.getTag(R.id.wik_text_res) as? IntArray ?: return
        if (r[W_TEXT] != 0 && v is TextView) {
            val s = tr(r[W_TEXT])
            // Text is set only when the translation differs, so a repeat pass changes nothing.
            if (v.text?.toString() != s) v.setText(s)
        }
        if (r[W_HINT] != 0) {
            val s = tr(r[W_HINT])
            // TextInputLayout keeps its own hint, so it is set there, and other view types ignore
            // the hint id.
            when (v) {
                is TextInputLayout -> if (v.hint?.toString() != s) v.hint = s
                is TextView -> if (v.hint?.toString() != s) v.hint = s
            }
        }
        if (r[W_DESC] != 0) {
            val s = tr(r[W_DESC])
            if (v.contentDescription?.toString() != s) v.contentDescription = s
        }
    }

    /**
     * The app string ids set on `text`, `hint` and `contentDescription`,
     * indexed by W_TEXT, W_HINT and W_DESC; null when there are none.
     */
    private fun wordIds(context: Context, attrs: AttributeSet): IntArray? {
        // The array is created lazily, so a view with none of the three attributes yields null and
        // the factory leaves it alone.
        var ids: IntArray? = null
        for (i in 0 until attrs.attributeCount) {
            val idx = when (attrs.getAttributeNameResource(i)) {
                android.R.attr.text -> W_TEXT
                android.R.attr.hint -> W_HINT
                android.R.attr.contentDescription -> W_DESC
                else -> -1
            }
            if (idx < 0) continue
            // Literal text in the layout is not a resource reference and yields 0, so only
            // referenced strings are recorded.
            val id = attrs.getAttributeResourceValue(i, 0)
            if (id == 0 || !isAppString(context, id)) continue
            if (ids == null) ids = IntArray(3)
            ids[idx] = id
        }
        return ids
    }

    private val mIsString = ConcurrentHashMap<Int, Boolean>()

    /** True for a plain (unstyled) string resource of this app's package. */
    private fun isAppString(context: Context, id: Int): Boolean {
        // Resource ids of the app's own package carry 0x7f in the top byte, so framework and other
        // ids are rejected without a lookup.
        if (id ushr 24 != 0x7f) return false
        // The answer per id is cached, because each lookup hits the resource tables.
        mIsString[id]?.let { return it }
        val yes = try {
            with(context.resources) {
                getResourceTypeName(id) == "string" &&
                    getResourcePackageName(id) == getResourcePackageName(R.string.app_name) &&
                    getText(id) !is Spanned
            }
        } catch (e: Exception) { false }
        // If two threads race, putIfAbsent keeps the first stored answer and both callers return
        // it.
        return mIsString.putIfAbsent(id, yes) ?: yes
    }

    /** Builds a view the delegate did not make, by its full class name or under
     *  the platform packages; null for tags that are not views made here. */
    private fun makeView(name: String, context: Context, attrs: AttributeSet): View? {
        // Returning null lets the inflater handle these tags itself.
        if (name in NOT_MADE_HERE || name.endsWith("FragmentContainerView")) return null
        val inflater = LayoutInflater.from(context)
        try {
            // A dotted name is a full class name and is made without a prefix.
            if (name.indexOf('.') >= 0) return inflater.createView(context, name, null, attrs)
            for (prefix in PLATFORM_PREFIXES) {
                // A missing class just moves on to the next prefix. Any other failure ends the
                // search in the outer catch.
                try { return inflater.createView(context, name, prefix, attrs) } catch (e: ClassNotFoundException) { }
            }
        } catch (e: Exception) {
            // Reported once.
            if (mMakeFailedSaid.compareAndSet(false, true))
                Log.w("WikStrings", "words: could not make <$name> -- its layout words stay English: $e")
        }
        // With null the inflater makes the view itself, and no word ids are attached to it.
        return null
    }

    private val mMakeFailedSaid = AtomicBoolean(false)

    // Layout tags that are not made here.
    private val NOT_MADE_HERE = setOf("fragment", "include", "merge", "requestFocus", "tag", "blink", "view")

    private val PLATFORM_PREFIXES = arrayOf("android.widget.", "android.webkit.", "android.app.", "android.view.")

    /**
     * Styled typeface per font key and style, memoised because
     * `Typeface.create` allocates.
     */
    private fun styled(v: View, key: String, base: Typeface, style: Int): Typeface {
        // Example key: "serif/3" for bold italic. The passed base typeface is not part of the key.
        val k = "$key/$style"
        mStyled[k]?.let { return it }
        val app = v.context.applicationContext
        // The family's own bold or regular face is used where WikFonts has one, else the base
        // typeface.
        val face = WikFonts.face(app, key, style and Typeface.BOLD != 0) ?: base
        // Italic is applied on top of the chosen face, and the result is stored for the next
        // lookup.
        return (if (style and Typeface.ITALIC != 0) Typeface.create(face, Typeface.ITALIC) else face)
            .also { mStyled[k] = it }
    }

    private val mStyled = HashMap<String, Typeface>()

    // Plain view tags that exclude a view from [walk] and [frame].
    val SKIP_TAGS = setOf("skip_font", "skip_zoom")

    /**
     * Faces cast on single TextViews by [face], used instead of the viewer's.
     */
    private val mFaces = WeakHashMap<TextView, String?>()
    fun face(v: TextView, key: String?) {
        val app = v.context.applicationContext
        // Only a registered family with its own font and a loadable face is cast.
        val cast = if (key != null && key != "system" &&
            WikFonts.FAMILIES.any { it.key == key && it.fontRes != 0 } &&
            WikFonts.typefaceOf(app, key) != null) key else null
        // Both put and remove return the previous cast, so prev tells whether this view had one.
        val prev = if (cast != null) mFaces.put(v, cast) else mFaces.remove(v)
        // Clearing a view that was never cast does nothing.
        if (cast == null && prev == null) return
        val viewer = WikFonts.current(app)
        val viewerTf = WikFonts.typefaceOf(app, viewer.key)
        // walk leaves the typeface alone when the viewer's face cannot load, so a face being
        // uncast is reset to the default here.
        if (cast == null && viewerTf == null) v.typeface = Typeface.DEFAULT
        // The size is re-biased before walk so that inkRoom measures room against the final text
        // size.
        faceSize(v, viewer, cast?.let(WikFonts::familyOf))
        // The walk covers only this view, because a TextView has no children.
        walk(v, app, viewer.key, viewerTf)
    }

    fun scrollIfLong(v: TextView, forever: Boolean) {
        // Marquee and end-ellipsis both apply only to single-line text.
        v.setSingleLine(true)
        val context = v.context
        if (!Motion.allows(context, if (forever) "marquee_head" else "marquee_row")) {
            // Without motion the line is ellipsized instead.
            v.ellipsize = TextUtils.TruncateAt.END
            v.setSelected(false)
            return
        }
        v.ellipsize = TextUtils.TruncateAt.MARQUEE
        // A limit of -1 repeats forever, while 1 scrolls once.
        v.setMarqueeRepeatLimit(if (forever) -1 else 1)
        // marquee needs isSelected(); the delegate keeps accessibility from
        // reporting the view as selected, chained onto any existing delegate.
        val prior = v.accessibilityDelegate
        // An Unselected delegate already in place is not wrapped again, so repeat calls do not
        // stack delegates.
        if (prior !is Unselected) v.accessibilityDelegate = Unselected(prior)
        // Selection is set last, after the delegate is in place.
        v.isSelected = true
    }

    /** Text roles, stored under R.id.wik_text_role. */
    const val ROLE_PLAIN = "plain"
    const val ROLE_MESSAGE = "message"
    const val ROLE_NAME = "name"
    const val ROLE_HEADER = "header"

    /** Tags [v] with the text role that decides its weight. */
    fun role(v: TextView, role: String) {
        // Tags are written only on change. The role takes effect on the next dress pass.
        if (v.getTag(R.id.wik_text_role) != role) v.setTag(R.id.wik_text_role, role)
    }

    /**
     * Forwards to the wrapped delegate (or the default behaviour) but always
     * reports the host as not selected.
     */
    private class Unselected(private val inner: View.AccessibilityDelegate?) : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
            if (inner != null) {
                inner.onInitializeAccessibilityNodeInfo(host, info)
            } else {
                super.onInitializeAccessibilityNodeInfo(host, info)
            }
            // Cleared after the wrapped delegate runs, so it overrides whatever that delegate set.
            info.isSelected = false
        }
        override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
            if (inner != null) inner.onInitializeAccessibilityEvent(host, event)
            else super.onInitializeAccessibilityEvent(host, event)
        }
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            if (inner != null) inner.onPopulateAccessibilityEvent(host, event)
            else super.onPopulateAccessibilityEvent(host, event)
        }
        /**
         * With no wrapped delegate, the default handling from the base class is used.
         */
        override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean =
            inner?.dispatchPopulateAccessibilityEvent(host, event)
                ?: super.dispatchPopulateAccessibilityEvent(host, event)
        override fun sendAccessibilityEvent(host: View, eventType: Int) {
            if (inner != null) inner.sendAccessibilityEvent(host, eventType)
            else super.sendAccessibilityEvent(host, eventType)
        }
        /**
         * Actions go to the wrapped delegate when there is one, else to the default handling.
         */
        override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
            inner?.performAccessibilityAction(host, action, args)
                ?: super.performAccessibilityAction(host, action, args)
    }

    /**
     * Inflater factory that records the app string ids a view is inflated with
     * and applies the translated words to it as it is made.
     */
    class WordsFactory(private val delegate: AppCompatDelegate) : LayoutInflater.Factory2 {
        override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
            // AppCompat gets the first chance, so its widget substitutions are kept.
            val v = delegate.createView(parent, name, context, attrs)
            // A tag without app string ids returns the delegate's result unchanged, even when that
            // is null.
            val ids = wordIds(context, attrs) ?: return v
            // The delegate makes no view for plain platform tags; make it here.
            val view = v ?: makeView(name, context, attrs) ?: return null
            view.setTag(R.id.wik_text_res, ids)
            // Applied at creation, so the first layout already shows the translated words.
            applyWords(view)
            return view
        }
        override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? =
            onCreateView(null, name, context, attrs)
    }
}
