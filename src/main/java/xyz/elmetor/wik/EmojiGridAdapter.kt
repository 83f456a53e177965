/*
 * Shows a grid of emoji images, one per entry, and reports a tapped entry's emoji and cp through
 * onSelected. Binding first asks IconPackManager for a bitmap cached under the entry's cp and the
 * current emoji theme. On a miss it blanks the image, renders on an IO coroutine, then switches to
 * the main thread to apply the result. Because holders are recycled while rendering runs, a bitmap
 * is applied only if the holder still shows the entry and theme it was rendered for.
 */
package xyz.elmetor.wik

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmojiGridAdapter(
    private var items: List<IconPackManager.EmojiEntry>,
    private val onSelected: (String, String) -> Unit
) : RecyclerView.Adapter<EmojiGridAdapter.EmojiViewHolder>() {

    /**
     * SupervisorJob keeps one failed child from cancelling the other renders in this scope.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun updateItems(newItems: List<IconPackManager.EmojiEntry>) {
        items = newItems
        // The whole list is replaced with no diffing, so every visible holder rebinds and checks
        // the cache again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_emoji, parent, false) as ImageView
        return EmojiViewHolder(layout)
    }

    // Tag the holder with its entry and theme and re-check them once the bitmap is rendered
    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val entry = items[position]
        val context = holder.imageView.context
        // The theme is read on every bind and is part of the cache key, so a theme change takes
        // effect on the next bind.
        val emojiStyle = IconPackPrefs.getEmojiTheme(context)

        // The listener is set on every bind so a recycled holder reports its current entry, not
        // its previous one.
        holder.imageView.setOnClickListener { onSelected(entry.emoji, entry.cp) }
        val shown = entry.cp to emojiStyle
        holder.imageView.tag = shown

        val cached = IconPackManager.getCachedEmoji(entry.cp, emojiStyle)
        if (cached != null) {
            holder.imageView.setImageBitmap(cached)
            return
        }

        // Blanking stops a recycled holder from showing its previous emoji while rendering, and
        // the image stays blank if rendering fails.
        holder.imageView.setImageBitmap(null)

        loadScope.launch {
            // Any exception becomes null, which leaves the image blank.
            val bitmap = try {
                IconPackManager.renderEmoji(context, entry.cp, emojiStyle)
            } catch (e: Exception) { null }

            withContext(Dispatchers.Main) {
                // Only apply if the holder is still showing this entry in this theme
                if (holder.imageView.tag == shown && bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    inner class EmojiViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
