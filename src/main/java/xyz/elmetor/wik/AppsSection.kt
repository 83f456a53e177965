/*
 * Builds the apps part of a room page on the host activity and the dialogs reached from it. In
 * view mode, draw lists hosted apps, which open their app page, and external links, which pass a
 * disclaimer dialog first. In manage mode, drawManage lists the same entries plus an add row that
 * leads to the APK upload sheet or the shared link create/edit sheet. Writes run on the host's
 * lifecycleScope, either through work, FieldSave or AppsUpload. Each hands a reload or done
 * callback back to the page, and UI work after a background step is skipped once the activity is
 * finishing or destroyed.
 */
package xyz.elmetor.wik

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The room page's APPS section and the manage/upload/link flows around it.
 */
class AppsSection(private val host: CrossroadsActivity) {

    /**
     * SUB_NAME_OK matches exactly one character: a letter or digit in any script, a space, an
     * ampersand, an apostrophe or a hyphen (the trailing hyphen is literal). subNameField tests it
     * one code point at a time, so "Rock & Roll" passes whole while "a/b" loses its slash.
     */
    private companion object {
        /** The characters a sub-category name may contain. */
        val SUB_NAME_OK = Regex("[\\p{L}\\p{N} &'-]")
    }

    // ── The room page card ──────────────────────────────────────────────────

    /**
     * The APPS section on a room page. An empty list draws nothing — a room
     * with no apps carries no Apps header and no empty card.
     */
    fun draw(content: LinearLayout, origin: String, roomKey: String, apps: WikApps.RoomApps, fo: Int) {
        // Returning before pageCard is called is what keeps the header off the page, because
        // pageCard adds the card to content.
        if (apps.apps.isEmpty()) return
        val card = host.pageCard(content, tr(R.string.apps_available_section_label))
        val iconPx = dp(SizeTokens.iconChipDp())
        // The divider goes before every row but the first, so n entries get n-1 rules and no rule
        // trails the last row.
        apps.apps.forEachIndexed { i, e ->
            if (i > 0) card.addView(rule())
            // isHosted alone picks the row kind, so APK and desktop entries share apkRow and
            // differ only in the isDesktop flag passed to faceInto.
            card.addView(if (e.isHosted) apkRow(origin, e, fo, iconPx) else linkRow(e, fo, iconPx))
        }
        // Only the first 8 characters of the room key are logged, and the three counts split the
        // list into APK, desktop and non-hosted entries.
        Log.i("WikApps", "section drawn room=${roomKey.take(8)} " +
                "apks=${apps.apps.count { it.isApk }} desktop=${apps.apps.count { it.isDesktop }} " +
                "links=${apps.apps.count { !it.isHosted }} fo=$fo")
    }

    /**
     * A hosted app row: its face, the title and a chevron, tapping through
     * to the app page.
     */
    private fun apkRow(origin: String, e: WikApps.Entry, fo: Int, iconPx: Int): View {
        val row = rowBox()
        val face = ImageView(host).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // The face is a fixed iconPx square with a 12dp gap before the title, so every row's title
        // starts at the same x.
        row.addView(face, LinearLayout.LayoutParams(iconPx, iconPx).apply { marginEnd = dp(12) })
        // faceInto fills the image view asynchronously on the activity's lifecycleScope, so the
        // row is returned before its icon appears.
        WikApps.faceInto(host.lifecycleScope, face, origin, e.icon, iconPx, e.isDesktop)
        val title = BadgeShelf.label(host, e.title, SizeTokens.main(fo), R.color.c_text, false).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        WikText.scrollIfLong(title, false)
        // Width 0 with weight 1 lets the title take all space left between the face and the
        // chevron, which is what makes the ellipsis or scroll kick in.
        row.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ImageView(host).apply {
            setImageResource(R.drawable.ic_chevron_right)
            imageTintList = ColorStateList.valueOf(ThemeModule.get().ink(R.color.c_dim))
        })
        // The whole row is the tap target; origin and appRoomId are captured when the row is
        // built.
        row.setOnClickListener {
            Log.i("WikApps", "room -> app page app=${e.appRoomId.take(8)}")
            host.openAppPage(origin, e.appRoomId)
        }
        return row
    }

    /**
     * A LINK row: the ``title || host`` line, the host, the free description
     * and a small link button. Tapping the row opens the same disclaimer as
     * the button.
     */
    private fun linkRow(e: WikApps.Entry, fo: Int, iconPx: Int): View {
        val row = rowBox()
        row.addView(ImageView(host).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_link_24)
            imageTintList = ColorStateList.valueOf(ThemeModule.get().accent())
        }, LinearLayout.LayoutParams(iconPx, iconPx).apply { marginEnd = dp(12) })
        val text = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        // A blank title falls back to the link's host, so a link saved with no label still shows a
        // readable first line.
        val title = BadgeShelf.label(host, e.title.ifBlank { e.host }, SizeTokens.main(fo), R.color.c_text, false)
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        WikText.scrollIfLong(title, false)
        text.addView(title)
        text.addView(BadgeShelf.label(host, tr(R.string.apps_link_host_format, e.host),
            SizeTokens.sub(fo), R.color.c_dim, false))
        // The description line is only added when it has non-blank text, so a bare link has two
        // text lines rather than an empty third.
        if (e.description.isNotBlank())
            text.addView(BadgeShelf.label(host, e.description, SizeTokens.sub(fo), R.color.c_subtext, false))
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The button's side is sized from the usable screen width.
        val iconSide = WikViews.iconSide(host,
            host.resources.displayMetrics.widthPixels - dp(32), 4, "WikApps", "link")
        row.addView(WikViews.iconButton(host, R.drawable.ic_link_24, tr(R.string.apps_open_link_label),
            WikViews.Tone.PLAIN, false, iconSide) { confirmLink(e) })
        // Row and button call the same confirmLink, so either tap shows one disclaimer and nothing
        // opens without the positive button.
        row.setOnClickListener { confirmLink(e) }
        return row
    }

    private fun confirmLink(e: WikApps.Entry) {
        // The message stacks the general disclaimer, the leaving-the-app notice and the host line,
        // each separated by a blank line.
        val d = AlertDialog.Builder(host)
            .setTitle(tr(R.string.apps_open_link_label))
            .setMessage(tr(R.string.apps_disclaimer_label) + "\n\n" +
                    tr(R.string.apps_link_leaves_label) + "\n\n" +
                    tr(R.string.apps_link_host_format, e.host))
            .setPositiveButton(tr(R.string.apps_open_link_label)) { _, _ ->
                WikApps.openLink(host, e) { host.toast(it) }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        // dress is applied after show(), on the dialog instance that is already on screen.
        WikDialogs.dress(d)
    }

    /**
     * The app page's website flow: the link disclaimer for a URL whose host
     * [WikApps.websiteHost] accepts; anything else is refused with a toast.
     */
    fun confirmWebsite(url: String) {
        // This local host is the URL's host string and shadows the activity field, which is why
        // the activity is reached as this.host below.
        val host = WikApps.websiteHost(url)
        // A null from websiteHost means refusal: no dialog is shown and only a toast and a warning
        // log result.
        if (host == null) {
            Log.w("WikApps", "website open REFUSED")
            this.host.toast(tr(R.string.apps_link_refused_toast))
            return
        }
        // Unlike confirmLink, this message has no general disclaimer paragraph, only the leaving
        // notice and the host.
        val d = AlertDialog.Builder(this.host)
            .setTitle(tr(R.string.apps_open_link_label))
            .setMessage(tr(R.string.apps_link_leaves_label) + "\n\n" +
                    tr(R.string.apps_link_host_format, host))
            .setPositiveButton(tr(R.string.apps_open_link_label)) { _, _ ->
                Log.i("WikApps", "website open host=$host")
                // The original url string, not just its host, is handed to the browser helper once
                // the user confirms.
                WikLinks.toBrowser(this.host, url) { this.host.toast(it) }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        WikDialogs.dress(d)
    }

    // ── Manage mode on a room the caller may arrange ────────────────────────

    /**
     * The manage-mode rows: one row per entry — hosted apps route to their
     * app page, links open Edit/Delete — then the add row with the slot and
     * link counters.
     */
    fun drawManage(content: LinearLayout, origin: String, roomKey: String,
                   apps: WikApps.RoomApps, reload: () -> Unit) {
        // Rooms the caller cannot arrange get no manage card at all, not even the empty note.
        if (!apps.canManage) return
        val card = host.pageCard(content, tr(R.string.apps_available_section_label))
        if (apps.apps.isEmpty())
            // The empty note stands in for rows, but the add row below is still drawn, so an empty
            // room can get its first app.
            card.addView(host.noteView(tr(R.string.apps_none_yet_label)))
        for (e in apps.apps) {
            if (e.isHosted) {
                // Hosted apps are not edited here; the row only routes to the app page where they
                // are managed.
                host.actionRow(card, e.title, tr(R.string.apps_manage_on_page_sub),
                    onClick = {
                        Log.i("WikApps", "settings -> app page app=${e.appRoomId.take(8)}")
                        host.openAppPage(origin, e.appRoomId)
                    })
            } else {
                // Link rows use the same title-or-host fallback as linkRow and open the
                // Edit/Delete chooser.
                host.actionRow(card, e.title.ifBlank { e.host },
                    tr(R.string.apps_link_manage_sub_format, e.host),
                    onClick = { manageLink(origin, roomKey, e, reload) })
            }
        }
        // A null slotsCap selects the uncapped format that shows only the used count; links always
        // show used against their cap.
        val slots = if (apps.slotsCap == null) tr(R.string.apps_slots_uncapped_format, apps.slotsUsed)
                    else tr(R.string.apps_slots_format, apps.slotsUsed, apps.slotsCap)
        host.actionRow(card, tr(R.string.apps_add_app_label),
            slots + " · " + tr(R.string.apps_links_format, apps.linksUsed, apps.linksCap),
            onClick = { addApp(origin, roomKey, apps, reload) })
        Log.i("WikApps", "manage drawn room=${roomKey.take(8)} apks=${apps.apps.count { it.isApk }} " +
                "desktop=${apps.apps.count { it.isDesktop }} links=${apps.apps.count { !it.isHosted }}")
    }

    /**
     * The chooser index maps 0 to Edit and 1 to Delete, matching the order of the two labels
     * listed.
     */
    private fun manageLink(origin: String, roomKey: String, e: WikApps.Entry, reload: () -> Unit) {
        WikDialogs.choose(host, e.title,
            listOf(tr(R.string.apps_edit_label), tr(R.string.apps_delete_label))) { which ->
            when (which) {
                // Edit reuses linkSheet with the existing entry, which routes to linkEdit rather
                // than the add flow.
                0 -> linkSheet(origin, roomKey, e, reload)
                1 -> confirmDelete(origin, roomKey, e, reload)
                else -> throw IllegalArgumentException("link action $which")
            }
        }
    }

    /**
     * Both caps are checked against the RoomApps snapshot the section was drawn from, not
     * refetched here.
     */
    private fun addApp(origin: String, roomKey: String, apps: WikApps.RoomApps, reload: () -> Unit) {
        Log.i("WikApps", "add app room=${roomKey.take(8)} " +
                "slot_free=${apps.slotFree} link_free=${apps.linkFree}")
        WikDialogs.choose(host, tr(R.string.apps_add_app_label),
            listOf(tr(R.string.apps_upload_apk_label), tr(R.string.apps_external_link_label))) { which ->
            when (which) {
                // When no slot is free the picker never opens; a cancelled pick delivers a null
                // uri and nothing further happens.
                0 -> if (!apps.slotFree) host.toast(WikErrors.text("slots_full"))
                     else host.pickApkFor { uri -> if (uri != null) uploadSheet(origin, roomKey, apps.maxBytes, uri, reload) }
                // The cap is checked before the link sheet opens.
                1 -> if (!apps.linkFree) host.toast(WikErrors.text("links_full"))
                     else linkSheet(origin, roomKey, null, reload)
                else -> throw IllegalArgumentException("add app $which")
            }
        }
    }

    // ── Upload flow ─────────────────────────────────────────────────────────

    /**
     * The confirm-and-describe sheet for a picked APK: the file line, the
     * name and description fields, the optional category, the icon slot,
     * and then [AppsUpload] runs the upload.
     */
    fun uploadSheet(origin: String, roomKey: String, maxBytes: Long,
                 uri: Uri, reload: () -> Unit) {
        // fileInfo runs on the IO dispatcher, and the sheet is then built back on the main thread.
        host.lifecycleScope.launch(Dispatchers.IO) {
            val (label, size) = WikApps.fileInfo(host.applicationContext, uri)
            withContext(Dispatchers.Main) {
                // The activity can close while fileInfo runs, so the sheet is only built if it is
                // still alive.
                if (host.isFinishing || host.isDestroyed) return@withContext
                val box = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
                // A size above zero adds the formatted size to the file line; zero or less shows
                // the label alone.
                box.addView(BadgeShelf.label(host,
                    if (size > 0) tr(R.string.apps_file_line_format, label, WikApps.sizeText(host, size)) else label,
                    SizeTokens.sub(fontOffset()), R.color.c_subtext, false))
                // Name is capped at 40 characters on one line and description at 300 on several;
                // the last argument selects multi-line.
                val name = field(tr(R.string.apps_name_hint), "", 40, false)
                val desc = field(tr(R.string.apps_description_hint), "", 300, true)
                box.addView(name)
                box.addView(desc)
                // The category slot — only where the server serves categories.
                val cat: CategoryPick? = if (WikApps.categoriesServed()) categoryPick("") else null
                // The sub-name field exists only alongside the spinner, so sub is null whenever
                // cat is.
                val sub: EditText? = if (cat != null) subNameField("") else null
                if (cat != null) box.addView(cat.row)
                if (sub != null) box.addView(sub)
                // The optional icon picture, previewed once cropped.
                var icon: ByteArray? = null
                val preview = ImageView(host).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    visibility = View.GONE
                }
                val pick = BadgeShelf.label(host, tr(R.string.apps_icon_picture_label),
                    SizeTokens.main(fontOffset()), R.color.c_text, true).apply {
                    setTextColor(ThemeModule.get().textAccent())
                    setPadding(0, dp(12), 0, dp(12))
                    isClickable = true; isFocusable = true
                    setOnClickListener {
                        // A cancelled pick gives null and leaves the icon untouched; a picture is
                        // cropped to roomIconSidePx before it is accepted.
                        host.pickPictureFor { p ->
                            if (p != null) PictureCrop.open(host, host.lifecycleScope, p,
                                ConfigSets.Limits.roomIconSidePx, tr(R.string.apps_icon_picture_label),
                                { host.toast(tr(R.string.common_that_picture_could_not_be_read_toast)) }) { jpg, bmp ->
                                icon = jpg; preview.setImageBitmap(bmp); preview.visibility = View.VISIBLE
                                // After the first crop the label switches to its change wording,
                                // and further taps replace both icon and preview.
                                text = tr(R.string.apps_icon_picture_change_label)
                            }
                        }
                    }
                }
                box.addView(pick)
                val side = dp(SizeTokens.iconChipDp())
                box.addView(preview, LinearLayout.LayoutParams(side, side))
                val d = AlertDialog.Builder(host)
                    .setTitle(tr(R.string.apps_upload_apk_label))
                    .setView(pad(box))
                    .setPositiveButton(tr(R.string.apps_upload_button)) { _, _ ->
                        // The default category with no sub-name sends no category.
                        val cValue = cat?.value ?: "misc"
                        val cSub = sub?.text?.toString()?.trim() ?: ""
                        // The fifth argument is passed as null, and reload is the completion
                        // handed to AppsUpload.
                        host.appsUpload.start(origin, roomKey, uri, maxBytes,
                            null,
                            name.text.toString().trim(),
                            desc.text.toString().trim(),
                            icon,
                            if (cValue == "misc" && cSub.isBlank()) null else cValue,
                            cSub.ifBlank { null }) { reload() }
                    }
                    .setNegativeButton(tr(R.string.common_cancel_button), null).show()
                WikDialogs.dress(d)
            }
        }
    }

    // ── Link create / edit (one body) ───────────────────────────────────────

    private fun linkSheet(origin: String, roomKey: String, existing: WikApps.Entry?,
                          reload: () -> Unit) {
        val box = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        val url = field(tr(R.string.apps_link_url_hint), existing?.url ?: "https://", 500, false)
            .apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI }
        val label = field(tr(R.string.apps_link_label_hint), existing?.label ?: "", 60, false)
        val descr = field(tr(R.string.apps_description_hint), existing?.description ?: "", 300, true)
        box.addView(url); box.addView(label); box.addView(descr)
        box.addView(BadgeShelf.label(host, tr(R.string.apps_link_leaves_label),
            SizeTokens.meta(fontOffset()), R.color.c_dim, false))
        // A new link goes to FieldSave.linkAdd, which takes the padded box; an edit keeps the raw
        // box so linkEdit can wrap it with a status line.
        if (existing == null) {
            FieldSave.linkAdd(host, origin, roomKey, pad(box), url, label, descr, reload)
            return
        }
        linkEdit(origin, roomKey, existing, reload, box, url, label, descr)
    }

    /**
     * The link-edit dialog: the pre-filled fields, a status line for
     * refusals, and a PATCH of the entry on save.
     */
    private fun linkEdit(origin: String, roomKey: String, existing: WikApps.Entry,
                         reload: () -> Unit, box: LinearLayout,
                         url: EditText, label: EditText, descr: EditText) {
        // The status line sits under the fields inside the dialog, so a refusal is shown without
        // closing it.
        val status = FieldSave.statusLine(host)
        val wrap = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            addView(pad(box))
            addView(status)
        }
        val d = AlertDialog.Builder(host)
            .setTitle(tr(R.string.apps_edit_label))
            .setView(wrap)
            .setPositiveButton(tr(R.string.common_save_label), null)
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        WikDialogs.dress(d)
        // The flow dismisses the dialog on success and then reloads, but only while the activity
        // is alive.
        val save = FieldSave.Flow(host, origin,
            "link edit id=${existing.id.take(8)}",
            { d.dismiss() }, status,
            d.getButton(DialogInterface.BUTTON_POSITIVE),
            FieldSave.field("link_edit")) { _, _ -> if (!host.isFinishing && !host.isDestroyed) reload() }
        // Dismissing the dialog, by cancel or back, cancels save.book.
        d.setOnDismissListener { save.book.cancel() }
        // Set after show() so a refused link keeps the dialog open.
        d.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // Each field is trimmed before validation and before it is sent, so surrounding spaces
            // never reach the server.
            val u = url.text.toString().trim()
            val l = label.text.toString().trim()
            val x = descr.text.toString().trim()
            // linkOk gates the PATCH; a refused URL shows the status line and the dialog stays
            // open for correction.
            if (!WikApps.linkOk(u)) {
                status.text = tr(R.string.apps_link_refused_toast)
                status.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // All three fields are always sent, so clearing the label or description in the dialog
            // sends an empty string.
            val body = JSONObject().put("url", u).put("label", l).put("description", x)
            save.submit(u.length) {
                // The account generation is read before the call and checked after it; if the
                // account changed meanwhile, staleError is thrown and the reply is not used.
                val gen = AccountScope.gen(origin)
                // Both path segments are URI-encoded, so ids with slashes or spaces stay a single
                // segment each.
                val obj = WikApi.call(host.applicationContext, origin, "PATCH",
                    "/rooms/${Uri.encode(roomKey)}/apps/${Uri.encode(existing.id)}", body)
                if (AccountScope.isStale(origin, gen, "link edit")) throw AccountScope.staleError()
                obj
            }
        }
    }

    // ── Delete and background writes ────────────────────────────────────────

    /** The one destructive dialog both row kinds share, then the write. */
    fun confirmDelete(origin: String, roomKey: String, e: WikApps.Entry, done: () -> Unit) {
        // Hosted entries and links get different body text, and the title carries the entry's
        // title.
        val d = AlertDialog.Builder(host)
            .setTitle(tr(R.string.apps_delete_title_format, e.title))
            .setMessage(tr(if (e.isHosted) R.string.apps_delete_apk_body else R.string.apps_delete_link_body))
            .setPositiveButton(tr(R.string.apps_delete_label)) { _, _ ->
                work(if (e.isDesktop) "desktop delete" else if (e.isApk) "apk delete" else "link delete", done) {
                    WikApps.delete(host.applicationContext, origin, roomKey, e.id) }
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null).show()
        WikDialogs.dress(d)
    }

    /**
     * Runs [call] off the main thread. Success runs [done]; an [ApiError]
     * is toasted through the error vocabulary; anything else toasts
     * "not reached".
     */
    fun work(what: String, done: () -> Unit, call: () -> Unit) {
        // The call runs on the IO dispatcher, and only the outcome message crosses back to the
        // main thread.
        host.lifecycleScope.launch(Dispatchers.IO) {
            // The try yields a message: blank when call returned, otherwise the text to toast, so
            // one main-thread branch handles every outcome.
            val said: String = try {
                call()
                ""
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops when the lifecycleScope is
                // cancelled, instead of toasting as a failure.
                throw e
            } catch (e: ApiError) {
                Log.i("WikApps", "$what: ${e.code} ${e.error}")
                // ApiError carries a server error name that WikErrors.text turns into readable
                // text inside the not-done format.
                tr(R.string.common_not_done_format, WikErrors.text(e.error))
            } catch (e: Exception) {
                Log.w("WikApps", "$what: $e")
                tr(R.string.apps_not_reached_label)
            }
            withContext(Dispatchers.Main) {
                // done and toasts are skipped entirely if the activity has closed meanwhile.
                if (host.isFinishing || host.isDestroyed) return@withContext
                // A failure only toasts and never calls done, so the page is not reloaded after a
                // failed write.
                if (said.isNotBlank()) host.toast(said) else {
                    Log.i("WikApps", "$what ok")
                    done()
                }
            }
        }
    }

    // ── Field factories ─────────────────────────────────────────────────────

    /** A category spinner row and the category ids behind its entries. */
    class CategoryPick(val row: LinearLayout, private val spin: Spinner,
                       private val ids: List<String>) {
        /** The chosen category id, ``misc`` when nothing valid is selected. */
        val value: String
            get() {
                // selectedItemPosition can fall outside ids, for example -1 when nothing is
                // selected, and then misc is returned instead of throwing.
                val i = spin.selectedItemPosition
                return if (i in ids.indices) ids[i] else "misc"
            }
    }

    /** The category spinner under its label; an unknown [current] is listed first. */
    fun categoryPick(current: String): CategoryPick {
        // A blank current value is treated as misc, so a new entry starts on the misc category.
        val cur = current.ifBlank { "misc" }
        var pairs = WikApps.categories()
        // Example: current "games" not among the served pairs is prepended with its label, so the
        // spinner can still show it and ids stays aligned with the labels.
        if (pairs.none { it.first == cur }) pairs = listOf(cur to WikApps.categoryLabel(cur, "")) + pairs
        val ids = pairs.map { it.first }
        // Labels and ids are passed in the same order, which is what lets CategoryPick index ids
        // by spinner position; the selection callback does nothing.
        val spin = host.discoverPicker(pairs.map { it.second }, ids, cur) { }
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            SizeTokens.framePadLR(this, 0, dp(8), 0, dp(4))
            addView(BadgeShelf.label(host, tr(R.string.apps_category_label),
                SizeTokens.main(fontOffset()), R.color.c_text, false).apply {
                // The label gets 12dp on its end side to separate it from the spinner.
                SizeTokens.framePadLR(this, 0, 0, dp(12), 0)
            })
            addView(spin)
        }
        return CategoryPick(row, spin, ids)
    }

    /**
     * The free sub-category name: characters outside [SUB_NAME_OK] are
     * dropped as they are typed or pasted.
     */
    fun subNameField(value: String): EditText =
        field(tr(R.string.apps_category_sub_hint), value, 24, false).apply {
            // Filters run in array order, so disallowed characters are removed before the
            // 24-character length cap is applied.
            filters = arrayOf(
                InputFilter { src, start, end, _, _, _ ->
                    val sb = StringBuilder()
                    // Walking by code point keeps surrogate pairs together, so a character outside
                    // the basic plane is tested and kept or dropped whole.
                    var i = start
                    while (i < end) {
                        val cp = Character.codePointAt(src, i)
                        // Each code point is turned back into its one- or two-char string so the
                        // single-character regex can match it.
                        if (SUB_NAME_OK.matches(String(Character.toChars(cp)))) sb.appendCodePoint(cp)
                        i += Character.charCount(cp)
                    }
                    // null keeps the input as typed; otherwise only the
                    // allowed characters go in.
                    if (sb.length == end - start) null else sb
                },
                InputFilter.LengthFilter(24),
            )
        }

    /**
     * Every text field in these sheets is built here, so hint, start value, length cap and
     * multi-line mode all come from one place.
     */
    fun field(hint: String, value: String, max: Int, multi: Boolean): EditText =
        appsFieldOf(host, hint, value, max, multi)

    /**
     * Wraps a dialog body with 20dp on both sides and 8dp on top, stretched to the dialog's width.
     */
    fun pad(v: View): FrameLayout = FrameLayout(host).apply {
        SizeTokens.framePadVertLR(this, dp(20), dp(8), dp(20), 0)
        addView(v, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shared by apkRow and linkRow so both kinds of row line up and respond to taps the same way.
     */
    private fun rowBox(): LinearLayout = LinearLayout(host).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        // A minimum height only, so multi-line rows can grow.
        minimumHeight = dp(SizeTokens.iconChipDp()) + dp(16)
        // The 8dp top and bottom padding add up to the 16dp added to the minimum height above.
        setPadding(0, dp(8), 0, dp(8))
        isClickable = true; isFocusable = true
    }

    /** A faint row divider in the theme's card-border colour. */
    private fun rule() = View(host).apply {
        // The border colour is read from the theme each time a rule is made, so it follows the
        // theme active when the section is drawn.
        setBackgroundColor(ThemeModule.get().cardBorder())
        alpha = 0.5f
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    /**
     * Read fresh on every call, so each sheet picks up the current display preference.
     */
    fun fontOffset() = DisplayPrefs.getFontOffset(host.applicationContext)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 1dp at density 1.5 gives 1.5 + 0.5
     * = 2px, and 12dp at density 2.75 gives 33.5, which truncates to 33px.
     */
    fun dp(v: Int): Int = (v * host.resources.displayMetrics.density + 0.5f).toInt()
}

/*
 * Builds an EditText for the apps form that caps input at max characters through a LengthFilter
 * and uses sentence-capitalised text input, then sizes and styles it.
 */
/**
 * A text field for the apps form: length-limited, single- or multi-line, sized
 * and dressed like the rest of the app.
 */
fun appsFieldOf(
    ctx: Context, hint: String, value: String, max: Int, multi: Boolean,
): EditText = EditText(ctx).apply {
    setHint(hint)
    setText(value)
    filters = arrayOf(InputFilter.LengthFilter(max))
    inputType = if (multi) {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    } else {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    // Multi-line fields take their size from WikDialogs, while single-line ones take their text
    // size from the font offset.
    if (multi) {
        WikDialogs.sizeMultiline(this)
    } else {
        isSingleLine = true
        // Text size follows the user's font offset.
        textSize = SizeTokens.main(DisplayPrefs.getFontOffset(ctx.applicationContext))
    }
    WikText.dress(this)
}
