/*
 * Drives a dialog flow for one hub's app categories, keyed by the origin that open stores in
 * mOrigin, so open must run before any other call. Picking an entry in the list leads to add,
 * rename or remove. Each of those ends in write, which sends a request under /me on the IO
 * dispatcher. On success, write refetches the app_categories config set, and in every case it
 * reads the list again on the main thread. read and write both turn refusals and network failures
 * into toast text, and drop their result once the activity is finishing or destroyed.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists a hub's app categories and lets the user add, rename and remove them; after every change the list is read again from the hub.
 */
class HostAppTypes(private val host: CrossroadsActivity) {

    /**
     * Hub origin used for every request and for the list title; it stays empty until open sets it.
     */
    private var mOrigin = ""

    private class AppType(
        val id: String,
        val label: String,
        val builtin: Boolean,
        val used: Int,
    )

    fun open(origin: String) {
        mOrigin = origin
        read { showList(it) }
    }

    private fun words(t: AppType) = WikApps.categoryLabel(t.id, t.label)

    private fun used(n: Int): String =
        if (n == 0) tr(R.string.app_types_unused_label)
        else trQty(R.plurals.app_types_used, n)

    private fun showList(given: List<AppType>) {
        // Row 0 of the dialog is the add entry, so pick i maps to types[i - 1]; for example, pick
        // 3 opens types[2] of this sorted list.
        val types = ShownNames.sortedByShown(given, { it.id }, { words(it) })
        val items = listOf(tr(R.string.app_types_add_label)) +
            types.map { "${words(it)}  ·  ${used(it.used)}" }
        WikDialogs.choose(host, tr(R.string.app_types_title_format,
            RoomRegistry.hostOf(mOrigin)), items) { i ->
            if (i == 0) add() else showType(types, i - 1)
        }
    }

    private fun showType(types: List<AppType>, at: Int) {
        val t = types[at]
        val menu = mutableListOf<Pair<String, () -> Unit>>()
        // Built-in categories can't be renamed.
        if (!t.builtin) menu += tr(R.string.topics_rename_label) to { rename(t) }
        // The misc category and a lone remaining category are never offered for removal.
        if (t.id != "misc" && types.size > 1) menu += tr(R.string.common_remove_label) to { remove(t) }
        // A built-in misc entry, or a lone built-in entry, offers nothing, so no dialog opens.
        if (menu.isEmpty()) return
        WikDialogs.choose(host, "${words(t)}  ·  ${used(t.used)}", menu.map { it.first }) {
            menu[it].second()
        }
    }

    private fun add() {
        WikDialogs.askText(host, tr(R.string.app_types_new_label),
            tr(R.string.topics_its_name_label), "", 64, tr(R.string.common_add_label)) {
                // Blank input sends nothing; the name is capped at 64 characters.
                if (it.isNotBlank()) write("POST", "/app-types", JSONObject().put("label", it))
        }
    }

    private fun rename(t: AppType) {
        WikDialogs.askText(host, tr(R.string.topics_rename_format, words(t)),
            tr(R.string.topics_its_name_label), t.label, 64) {
                // A blank or unchanged name sends no PATCH.
                if (it.isNotBlank() && it != t.label) {
                    // Uri.encode keeps an id containing slashes or spaces inside a single path
                    // segment.
                    write("PATCH", "/app-types/${Uri.encode(t.id)}",
                        JSONObject().put("label", it))
                }
        }
    }

    private fun remove(t: AppType) {
        WikDialogs.dress(AlertDialog.Builder(host)
            .setTitle(tr(R.string.topics_remove_title_format, words(t)))
            .setMessage(used(t.used))
            .setPositiveButton(tr(R.string.common_remove_button)) { _, _ ->
                write("DELETE", "/app-types/${Uri.encode(t.id)}", null)
            }.setNegativeButton(tr(R.string.common_cancel_button), null)
            .show())
    }

    // Turns a refusal from the hub into text for the user.
    private fun refusal(e: ApiError): String = when {
        // Two known codes get their own text, and any other code goes through WikErrors.text.
        e.error == "duplicate_label" -> tr(R.string.apptype_exists_in_apptypes)
        e.error == "bad_order" -> tr(R.string.app_types_bad_order_label)
        else -> tr(R.string.common_not_done_format, WikErrors.text(e.error))
    }

    private fun write(method: String, path: String, body: JSONObject?) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // An empty result means success; otherwise it holds the text to toast.
            val said = try {
                host.api(mOrigin, method, "/me$path", body)
                Log.i(TAG, "$method ok")
                ""
            } catch (e: ApiError) {
                Log.w(TAG, "$method refused ${e.code} ${e.error}")
                refusal(e)
            } catch (e: Exception) {
                Log.w(TAG, "$method unreachable: ${e.javaClass.simpleName}")
                HubOnly.unreachableText(e, mOrigin)
            }
            withContext(Dispatchers.Main) {
                // The activity may have gone while the request ran, so its views must not be
                // touched.
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (said.isNotBlank()) host.toast(said)
                else ConfigSets.refetch(host, mOrigin, "app_categories")
                // The list is read again even after a failure, so the user returns to fresh data.
                read { showList(it) }
            }
        }
    }

    private fun read(then: (List<AppType>) -> Unit) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var said = ""
            val arr: JSONArray? = try {
                val found = host.api(mOrigin, "GET", "/me/app-types").optJSONArray("app_types")
                // An answer without an app_types array is treated as a failure and named after the
                // hub's host.
                if (found == null) {
                    said = tr(R.string.topics_did_not_answer_as_its_host_toast_format, RoomRegistry.hostOf(mOrigin))
                }
                found
            } catch (e: ApiError) {
                Log.w(TAG, "read refused ${e.code} ${e.error}")
                said = refusal(e)
                null
            } catch (e: Exception) {
                Log.w(TAG, "read unreachable: ${e.javaClass.simpleName}")
                said = HubOnly.unreachableText(e, mOrigin)
                null
            }
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                // A null array always comes with toast text already set above.
                if (arr == null) {
                    host.toast(said)
                    return@withContext
                }
                val types = parse(arr)
                Log.i(TAG, "read n=${types.size}")
                then(types)
            }
        }
    }

    private fun parse(arr: JSONArray): List<AppType> {
        val out = mutableListOf<AppType>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that have blank ids, are skipped. For example,
            // {"id":"games"} yields label "games", builtin false and used 0.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            if (id.isBlank()) continue
            out += AppType(id = id, label = o.optString("label", id),
                builtin = flag(o.opt("builtin")), used = o.optInt("used", 0))
        }
        return out
    }

    // A flag may arrive as a JSON boolean or as the number 1.
    private fun flag(v: Any?) = v == true || (v is Number && v.toInt() == 1)

    private companion object {
        // Log tag shared by read and write.
        const val TAG = "WikAppTypes"
    }
}
