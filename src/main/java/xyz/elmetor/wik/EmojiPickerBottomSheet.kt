/*
 * Presents a bottom-sheet emoji picker that loads category lists, recently used codepoints and a
 * name table on an IO coroutine, then publishes them on the main thread into fields that search
 * and tab switching read later. One main grid shows either the selected category or the search
 * matches, and a separate grid shows recent picks. The selection callback sits in a companion
 * field set by create, so create must run before the sheet is shown. That callback is dropped
 * after one pick or on dismiss. Hidden codepoints are normalized by the same key function when
 * they are stored and when they are filtered.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Emoji picker used for chat emoji insertion, folder icon selection, and reaction picking.
 *
 * Every [Mode] shows the same full picker: search + recent + categories.
 *
 * All IO (reading emoji data) is performed off the main thread via Dispatchers.IO,
 * with UI updates switched to Dispatchers.Main.
 */
class EmojiPickerBottomSheet : BottomSheetDialogFragment() {

    /**
     * Every value reaches the same loader in onViewCreated, so the mode changes nothing that is
     * shown.
     */
    enum class Mode { CHAT, FOLDER, REACTION }

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_HIDE = "hide"

        /**
         * Normalizes a codepoint key: trimmed, lowercased, without a trailing
         * "-fe0f" and without leading zeros.
         */
        private fun hideKey(cp: String): String =
            cp.trim().lowercase().removeSuffix("-fe0f").trimStart('0')

        /**
         * Lives in the companion, so it is process-wide and not part of the Bundle; the latest
         * create call replaces whatever callback an earlier picker left here.
         */
        private var pendingCallback: ((emoji: String, cp: String) -> Unit)? = null

        fun create(
            mode: Mode,
            hide: Set<String> = emptySet(),
            onSelected: (emoji: String, cp: String) -> Unit
        ): EmojiPickerBottomSheet {
            // Stored before the fragment exists, because the lambda cannot go into the arguments
            // Bundle.
            pendingCallback = onSelected
            val f = EmojiPickerBottomSheet()
            f.arguments = Bundle().apply {
                putString(ARG_MODE, mode.name)
                // Keys are normalized here and again in loadChatMode with hideKey, so the forms
                // match: " 01F44D-FE0F " is lowercased, loses "-fe0f", then loses its leading zero
                // and becomes "1f44d".
                putStringArray(ARG_HIDE, hide.map(::hideKey).toTypedArray())
            }
            return f
        }
    }

    private lateinit var rvRecent: RecyclerView
    private lateinit var rvEmoji: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var categoryTabContainer: LinearLayout
    private lateinit var categoryTabScroll: HorizontalScrollView
    private lateinit var dividerRecent: View
    private lateinit var dividerTabs: View

    private lateinit var recentAdapter: EmojiGridAdapter
    private lateinit var emojiAdapter: EmojiGridAdapter

    /**
     * Loads run on IO; the SupervisorJob keeps one failed child from cancelling the scope for the
     * others.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** The callback that create stored for this picker. */
    private val ownCallback = pendingCallback
    private var tabViews = listOf<View>()
    /**
     * Remembered so that clearing the search returns to the tab the user was on, not always the
     * first one.
     */
    private var selectedCategoryIndex = 0

    // Full emoji pool for search, populated by loadChatMode
    private var searchPool = emptyList<IconPackManager.EmojiEntry>()
    /**
     * Keyed by codepoint as written in the JSON; matches lowercases the entry's cp before the
     * lookup.
     */
    private var names      = emptyMap<String, String>()
    /**
     * Stays empty until loading finishes, so clearing the search before then leaves the tab strip
     * hidden.
     */
    private var categoriesLoaded = emptyList<IconPackManager.EmojiCategory>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_emoji_picker, container, false)

    /**
     * Paints the dialog face with the live card color on every show.
     */
    override fun onStart() {
        super.onStart()
        // Without a dialog there is no frame to style, so the method stops here.
        val frame = dialog ?: return
        // onStart runs after onViewCreated, so this removes the card fill set there and lets the
        // color applied by dressSheet show through.
        view?.background = null
        WikDialogs.dressSheet(frame) { ThemeModule.get().ink(R.color.c_card) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.etEmojiSearch).background = DialogFrameDrawable(view.context)

        val modeName = arguments?.getString(ARG_MODE) ?: Mode.CHAT.name
        // A missing or unknown stored name falls back to CHAT instead of throwing.
        val mode = try { Mode.valueOf(modeName) } catch (_: Exception) { Mode.CHAT }
        // These strings were already normalized by create, so the loader compares them directly
        // with hideKey output.
        val hidden = arguments?.getStringArray(ARG_HIDE)?.toSet() ?: emptySet()

        rvRecent          = view.findViewById(R.id.rvRecentEmoji)
        dividerRecent     = view.findViewById(R.id.dividerRecent)
        categoryTabScroll = view.findViewById(R.id.categoryTabScroll)
        categoryTabScroll.setBackgroundColor(ThemeModule.get().pageBg())
        categoryTabContainer = view.findViewById(R.id.categoryTabContainer)
        dividerTabs       = view.findViewById(R.id.dividerTabs)

        // Theme flow: background and dividers derive from the active theme.
        view.setBackgroundColor(ThemeModule.get().cardFill())
        dividerRecent.setBackgroundColor(ThemeModule.get().cardBorder())
        dividerTabs.setBackgroundColor(ThemeModule.get().cardBorder())
        // A single rvEmoji (not one-per-category) is swapped in on tab tap.
        rvEmoji           = view.findViewById(R.id.rvEmoji)
        etSearch          = view.findViewById(R.id.etEmojiSearch)

        // Apply the text sizes to the picker's views.
        WikText.sizes(view)

        // Both grids send taps to the same handler, so a recent pick and a category pick are
        // recorded and delivered the same way.
        recentAdapter = EmojiGridAdapter(emptyList()) { emoji, cp -> onEmojiSelected(emoji, cp) }
        emojiAdapter  = EmojiGridAdapter(emptyList()) { emoji, cp -> onEmojiSelected(emoji, cp) }

        val cols       = SizeTokens.pickerCols()
        val gridHeight = dp(SizeTokens.pickerGridDp())
        rvRecent.layoutManager = GridLayoutManager(requireContext(), cols)
        rvRecent.adapter       = recentAdapter
        rvRecent.itemAnimator  = null

        // Main emoji grid: fixed-height viewport, scrollable content — tabs switch
        // the backing list rather than showing/hiding separate RecyclerViews.
        rvEmoji.layoutManager = GridLayoutManager(requireContext(), cols)
        rvEmoji.adapter       = emojiAdapter
        rvEmoji.itemAnimator  = null
        // A fixed height keeps the sheet the same size when a tab or a search swaps in a shorter
        // list.
        rvEmoji.layoutParams  = rvEmoji.layoutParams.also { it.height = gridHeight }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs after every edit and filters the whole pool again, with no debounce.
            override fun afterTextChanged(s: Editable?) { applySearch(s?.toString() ?: "") }
        })

        // Launch IO work in coroutine scope — off main thread.
        // Only the application context is handed to the loaders, so the IO work keeps no
        // reference to the hosting activity.
        val ctx = requireContext().applicationContext
        loadScope.launch {
            when (mode) {
                Mode.CHAT, Mode.FOLDER -> loadChatMode(ctx, hidden)
                Mode.REACTION          -> loadChatMode(ctx, hidden) // same full picker
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity?.isChangingConfigurations != true && pendingCallback === ownCallback) {
            pendingCallback = null
        }
    }

    override fun onDestroy() {
        loadScope.cancel()
        super.onDestroy()
    }

    // ── Mode loaders (IO) then UI update on Main ──────────────────────────────

    /** Full picker with search, recent, categories (used by every mode). */
    private suspend fun loadChatMode(ctx: Context, hidden: Set<String> = emptySet()) {
        var cats   = IconPackManager.getEmojiCategories(ctx)
        if (hidden.isNotEmpty()) {
            // Rebuilds each category without hidden entries; the recent strip and the search pool
            // both come from these filtered lists, so hidden emoji appear nowhere.
            cats = cats.map { it.copy(emoji = it.emoji.filter { e -> hideKey(e.cp) !in hidden }) }
        }
        val recent = IconPackPrefs.getLastUsed(ctx)
        val nm     = readEmojiNames(ctx)
        val allEmoji = cats.flatMap { it.emoji }
        // Keeps the stored order of recents and drops any codepoint that is absent from the
        // filtered categories. The comparison uses the raw cp, not hideKey.
        val recentEntries = recent.mapNotNull { cp -> allEmoji.find { it.cp == cp } }

        // All heavy IO is done above — switch to Main to update UI
        withContext(Dispatchers.Main) {
            // The fragment may have gone while IO ran, so the update is dropped instead of
            // touching views and resources.
            if (!isAdded) return@withContext
            searchPool       = allEmoji
            names            = nm
            categoriesLoaded = cats

            if (recentEntries.isNotEmpty()) {
                recentAdapter.updateItems(recentEntries)
                // Recency strip: one row up to 12 items, two rows beyond;
                // height is rows × cell size plus a 6dp gap.
                val cellDp  = SizeTokens.pickerCellDp()
                // Two rows is the cap however many recents exist. For example, with a 40dp cell at
                // density 2.0, 13 entries give 2 × 80 + 12 = 172px.
                val rows    = if (recentEntries.size <= 12) 1 else 2
                val scale      = resources.displayMetrics.density
                val cellPx     = (cellDp * scale + 0.5f).toInt()
                val gapPx      = (6f * scale + 0.5f).toInt()
                val hPx        = rows * cellPx + gapPx
                rvRecent.layoutParams = rvRecent.layoutParams.also { it.height = hPx }
                rvRecent.visibility  = View.VISIBLE
                dividerRecent.visibility = View.VISIBLE
            }

            // Build category tabs and load the first category into the main grid.
            // All category emoji are pre-loaded above so tab switches are instant (no IO on tap).
            if (cats.isNotEmpty()) {
                // Tabs are built first so that showCategory can highlight the first tab view.
                buildCategoryTabs(ctx, cats)
                categoryTabScroll.visibility = View.VISIBLE
                dividerTabs.visibility       = View.VISIBLE
                showCategory(cats, 0)
            }
        }
    }

    /** Loads a plain list of emoji into the main grid. */
    private suspend fun loadSimpleMode(items: List<IconPackManager.EmojiEntry>) {
        // The list is applied on Main and skipped when the fragment is no longer added.
        withContext(Dispatchers.Main) {
            if (!isAdded) return@withContext
            emojiAdapter.updateItems(items)
        }
    }

    // ── Emoji names (for search) — IO, called off main thread ────────────────

    /**
     * Reads assets/emoji_names.json on the calling thread (must be IO).
     */
    private fun readEmojiNames(ctx: Context): Map<String, String> {
        // Any read or parse failure yields an empty map, and then search matches nothing.
        return try {
            val json = ctx.assets.open("emoji_names.json")
                .bufferedReader().use { it.readText() }
            val obj  = JSONObject(json)
            val map  = HashMap<String, String>(obj.length())
            // optString with an empty default turns non-string values into strings instead of
            // failing the whole read.
            for (key in obj.keys()) map[key] = obj.optString(key, "")
            map
        } catch (_: Exception) { emptyMap() }
    }

    // ── Name-based search ─────────────────────────────────────────────────────

    private fun matches(cp: String, terms: List<String>): Boolean {
        // An emoji with no name entry can never match, whatever the query is.
        val name = names[cp.lowercase()] ?: return false
        val words = name.split(' ')
        // Every term must prefix some word of the name. For example, "thu u" matches "thumbs up"
        // but not "thumbs down".
        return terms.all { t -> words.any { it.startsWith(t) } }
    }

    private fun applySearch(raw: String) {
        if (!isAdded) return
        val q = raw.trim().lowercase()
        // Splitting on any whitespace and dropping empty pieces means a query of only spaces
        // counts as cleared.
        val terms = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isNotEmpty()) {
            // Active search: hide recency + category browser, show the match pool.
            rvRecent.visibility          = View.GONE
            dividerRecent.visibility     = View.GONE
            categoryTabScroll.visibility = View.GONE
            dividerTabs.visibility       = View.GONE
            // Searches across all categories at once, ignoring the selected tab.
            val matched = searchPool.filter { matches(it.cp, terms) }
            emojiAdapter.updateItems(matched)
            rvEmoji.scrollToPosition(0)
        } else {
            // Search cleared — restore recency + the selected category.
            rvRecent.visibility = if (recentAdapter.itemCount > 0) View.VISIBLE else View.GONE
            dividerRecent.visibility = rvRecent.visibility
            if (categoriesLoaded.isNotEmpty()) {
                categoryTabScroll.visibility = View.VISIBLE
                dividerTabs.visibility = View.VISIBLE
                showCategory(categoriesLoaded, selectedCategoryIndex)
            }
        }
    }

    // ── Category tabs ─────────────────────────────────────────────────────────

    /**
     * Builds the horizontal tab strip from pre-fetched category data (no IO here).
     * All emoji for every category are already loaded before this is called so
     * tab switches are instant.
     */
    private fun buildCategoryTabs(ctx: Context, categories: List<IconPackManager.EmojiCategory>) {
        // Old tabs are removed so that a rebuild does not append duplicates.
        categoryTabContainer.removeAllViews()
        val scale   = ctx.resources.displayMetrics.density
        val fontOff = DisplayPrefs.getFontOffset(ctx)
        val tabW    = (SizeTokens.pickerTabDp() * scale + 0.5f).toInt()
        // Each size is rounded to the nearest pixel: a 4dp margin at density 1.75 gives 7 + 0.5 =
        // 7.5, which becomes 7.
        val tabMgn  = (4f * scale + 0.5f).toInt()

        tabViews = categories.mapIndexed { index, cat ->
            TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(tabW, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginEnd = tabMgn
                }
                gravity  = Gravity.CENTER
                textSize = SizeTokens.text(16f, fontOff)
                text     = IconPackManager.cpToEmoji(cat.icon)
                isClickable = true
                isFocusable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
                tag = index
                // Each listener captures its index and this categories list, and the tabs share
                // the grid and the selection state.
                setOnClickListener { showCategory(categories, index) }
                categoryTabContainer.addView(this)
            }
        }

        // The first tab is marked before showCategory highlights it again.
        highlightTab(0)
    }

    /**
     * Shows the emoji for the given category index.
     * All emoji lists are already in memory — no IO needed, just swap the adapter data.
     */
    private fun showCategory(categories: List<IconPackManager.EmojiCategory>, index: Int) {
        // An index out of range leaves the grid, the selection and the highlight unchanged.
        if (index < 0 || index >= categories.size) return
        selectedCategoryIndex = index
        emojiAdapter.updateItems(categories[index].emoji)
        rvEmoji.scrollToPosition(0)
        highlightTab(index)
    }

    private fun highlightTab(selectedIndex: Int) {
        tabViews.forEachIndexed { i, v ->
            if (v is TextView) {
                // Tab labels follow the "plain" text role; the selected tab is always bold.
                WikText.role(v, "plain")
                // The selected tab is always bold; the others are bold only when WikFonts reports
                // bold for the plain role.
                val bold = i == selectedIndex ||
                    WikFonts.boldFor(v.context, "plain", 0)
                v.setTypeface(
                    WikFonts.face(v.context, WikFonts.current(v.context).key, bold),
                    if (bold) Typeface.BOLD else Typeface.NORMAL
                )
                // Inactive tabs are dimmed rather than hidden, so every category stays reachable.
                v.alpha    = if (i == selectedIndex) 1f else 0.55f
            }
        }
        // Scroll the tab strip so the active tab sits 16dp from the left edge
        if (selectedIndex < tabViews.size) {
            // Posted so the scroll happens after layout, when the tab's left position is known.
            categoryTabScroll.post {
                val tab = tabViews[selectedIndex]
                // The target is 16dp short of the tab's left edge, so the tab before it stays
                // partly visible.
                categoryTabScroll.smoothScrollTo(tab.left - dp(16), 0)
            }
        }
    }

    // ── Emoji selection ───────────────────────────────────────────────────────

    private fun onEmojiSelected(emoji: String, cp: String) {
        val ctx = requireContext()
        // Persist in recent
        IconPackPrefs.addLastUsed(ctx, cp)
        pendingCallback?.invoke(emoji, cp)
        // Cleared so that the pick is delivered only once.
        pendingCallback = null
        dismiss()
    }

    /**
     * Rounds to the nearest pixel. For example, 6dp at density 1.75 is 10.5, plus 0.5 gives 11.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
