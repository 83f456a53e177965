/*
 * Wraps an item index into a function value that passes it, with nine captured values, to
 * CrossroadsActivity.drawPagedRow.
 */
package xyz.elmetor.wik

import android.widget.LinearLayout

import java.util.HashMap

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class PagedRowsFunction(
    private val counter: Ref.IntRef,
    private val items: List<JSONObject>,
    private val key: String,
    private val byKey: HashMap<String, Int>,
    private val index: Ref.IntRef,
    private val offset: Ref.IntRef,
    private val cache: HashMap<String, JSONObject>,
    private val layout: LinearLayout,
    private val activity: CrossroadsActivity
) : (Int) -> Unit {
    /**
     * The IntRef holders and HashMaps are shared by reference, so each call sees counters and
     * cache entries left by earlier calls and by their creator.
     */
    override fun invoke(itemIndex: Int) = CrossroadsActivity.drawPagedRow(
        counter = counter,
        items = items,
        key = key,
        byKey = byKey,
        index = index,
        offset = offset,
        cache = cache,
        layout = layout,
        activity = activity,
        itemIndex = itemIndex
    )
}
