package xyz.elmetor.wik

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Message reporting: the capability read ([WikApi.reviewCaps]) that decides whether the
 * "Report message" item shows at all, and the confirmation dialog that sends the report.
 */
object WikReview {

    private const val TAG = "WikReview"

    /**
     * Capabilities read from the server, kept per origin, in memory, for the process only. When the
     * account that produced [session] is gone, the [session] check in [entry] fails and the entry
     * is ignored without anything having to wipe it.
     *
     * [session] is [String.hashCode] of the bearer the read used, so no copy of the token is kept here.
     */
    private class Caps(
        /** A value matching [TERMS_VERSION_RE], or empty when the server sent anything else. */
        val termsVersion: String,
        val admin: Boolean,
        val session: Int,
        /** Read and validated separately from [termsVersion]. */
        val creditsVersion: String = "",
    )

    /** origin -> capabilities, read whole and replaced whole. */
    @Volatile
    private var byOrigin: Map<String, Caps> = emptyMap()

    /** The version the server is on now, from this process's last read -- empty when there is none. */
    fun termsVersion(context: Context, url: String): String =
        entry(context, url)?.termsVersion.orEmpty()

    /** True when this server publishes terms at all. */
    fun servesTerms(context: Context, url: String): Boolean = termsVersion(context, url).isNotEmpty()

    /** True when this server publishes credits. */
    fun servesCredits(context: Context, url: String): Boolean =
        entry(context, url)?.creditsVersion.orEmpty().isNotEmpty()

    private fun entry(context: Context, url: String): Caps? {
        val caps = byOrigin[WikPrefs.serverOrigin(url)] ?: return null
        val bearer = WikPrefs.tokenFor(context.applicationContext, url)
        return if (bearer.isNotBlank() && bearer.hashCode() == caps.session) caps else null
    }

    /** Whether this room can be reported to: the feature is on and the server publishes terms. */
    fun canReport(context: Context, url: String): Boolean =
        WikFeatures.isOn("report_review", url) && servesTerms(context, url)

    /** Whether the server reported the current account as admin. False means: no extra UI, no elevation. */
    fun adminAt(context: Context, url: String): Boolean =
        WikFeatures.isOn("report_review", url) && entry(context, url)?.admin == true

    /**
     * Re-reads the capabilities after a login. Returns true when the terms version, the admin flag
     * or the credits version differs from what was stored before.
     */
    fun refresh(context: Context, url: String): Boolean {
        val origin = WikPrefs.serverOrigin(url)
        if (origin.isBlank()) return false
        val bearer = WikPrefs.tokenFor(context.applicationContext, url)
        val caps = if (!WikFeatures.isOn("report_review", url) || bearer.isBlank()) null else try {
            parse(WikApi.reviewCaps(context.applicationContext, RoomRegistry.normaliseUrl(url)), bearer.hashCode())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: ApiError) {
            Log.i(TAG, "caps origin=$origin refused ${e.code} ${e.error} -- unsupported")
            null
        } catch (e: Exception) {
            // An unreachable server is treated as one that does not serve review.
            Log.i(TAG, "caps origin=$origin unreachable ${e.javaClass.simpleName} -- unsupported")
            null
        }
        val was = store(origin, caps)
        val changed = was?.termsVersion != caps?.termsVersion || was?.admin != caps?.admin ||
            was?.creditsVersion != caps?.creditsVersion
        val terms = caps?.let { it.termsVersion.ifBlank { "none" } } ?: "unsupported"
        val credits = caps?.let { it.creditsVersion.ifBlank { "none" } } ?: "unsupported"
        Log.i(TAG, "caps origin=$origin terms=$terms credits=$credits admin=${caps?.admin == true} " +
            "changed=$changed")
        return changed
    }

    @Synchronized
    private fun store(origin: String, caps: Caps?): Caps? {
        val previous = byOrigin[origin]
        val next = HashMap(byOrigin)
        if (caps == null) next.remove(origin) else next[origin] = caps
        byOrigin = next
        return previous
    }

    /** Null means the body was not in the expected form -- read as "does not serve review". */
    private fun parse(d: JSONObject, session: Int): Caps? {
        if ((d.opt("v") as? Number)?.toInt() != 1) return null
        // A missing or non-string terms_version removes the entry; a string that does not match the
        // version pattern is kept as "unknown" (empty) instead.
        val version = (d.opt("terms_version") as? String ?: return null)
            .takeIf { TERMS_VERSION_RE.matches(it) } ?: ""
        val admin = d.opt("admin") == true
        // Read independently, so an invalid value here only empties the credits version.
        val credits = (d.opt("credits_version") as? String)?.takeIf { TERMS_VERSION_RE.matches(it) } ?: ""
        return Caps(version, admin, session, credits)
    }

    // -- terms ----------------------------------------------------------------

    /**
     * Shows the server's rules in the app's own About surface. The change mark turns off on open:
     * opening it counts as the acknowledgement.
     */
    fun openTerms(activity: Activity, url: String) {
        WikPrefs.setTermsSeen(activity, url, termsVersion(activity, url))
        activity.startActivity(
            Intent(activity, AboutActivity::class.java)
                .putExtra("extra_about_url", RoomRegistry.normaliseUrl(url).trimEnd('/') + "/terms")
        )
    }

    private fun termsChanged(context: Context, url: String, version: String): Boolean {
        val seen = WikPrefs.getTermsSeen(context, url)
        return seen.isNotEmpty() && version.isNotEmpty() && seen != version
    }

    // -- reporting -------------------------------------------------------------

    /** Entry from the Report menu item. Gated again here: the item is a convenience, not the gate. */
    fun startReport(host: WikActivity, url: String, messageId: String, myName: String, myAccount: String) {
        val origin = RoomRegistry.normaliseUrl(url)
        if (!canReport(host.applicationContext, origin)) {
            Log.i(TAG, "report: $origin does not take reports (now) -- nothing sent")
            return
        }
        val keys = WikConstants.REVIEW_REASONS
        chooseSecure(host, tr(R.string.msgreport_reason_title_format, RoomRegistry.hostOf(origin)),
            keys.map { reasonWord(it) }) { reason -> confirm(host, origin, messageId, keys[reason], myName, myAccount) }
    }

    private fun confirm(host: WikActivity, origin: String, messageId: String, reason: String,
                        myName: String, myAccount: String) {
        val ctx = host.applicationContext
        val server = RoomRegistry.hostOf(origin)
        val terms = termsVersion(ctx, origin)
        // The name shown is one the sender controls; mark it inert so it cannot restyle the rest of the text.
        val who = inertName(myName.ifBlank { shortAccount(myAccount) })
        val body = tr(R.string.msgreport_body_format, server, who, shortAccount(myAccount),
            5) + "\n\n" + tr(R.string.msgreport_app_facts_format, server)
        val builder = AlertDialog.Builder(host)
            .setTitle(tr(R.string.msgreport_confirm_title_format, reasonWord(reason)))
            .setMessage(body)
            .setPositiveButton(tr(R.string.msgreport_send_button)) { _, _ ->
                send(host, origin, messageId, reason)
            }
            .setNeutralButton(tr(if (termsChanged(ctx, origin, terms)) R.string.msgreport_rules_changed_button
                else R.string.msgreport_rules_button)) { _, _ ->
                openTerms(host, origin)   // reachable before sending; returning restores this choice
                confirm(host, origin, messageId, reason, myName, myAccount)
            }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
        // Secured because it carries the reporter's name and account.
        WikDialogs.dress(secureDialog(builder))
    }

    private fun send(host: WikActivity, origin: String, messageId: String, reason: String) {
        val server = RoomRegistry.hostOf(origin)
        host.lifecycleScope.launch(Dispatchers.IO) {
            val text = try {
                val r = WikApi.reportMessage(host.applicationContext, origin, messageId, reason)
                Log.i(TAG, "report sent id=${r.reportId.take(4)} duplicate=${r.duplicate}")
                tr(if (r.duplicate) R.string.msgreport_duplicate_toast_format
                else R.string.msgreport_sent_toast_format, server)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: ApiError) {
                Log.i(TAG, "report refused ${e.code} ${e.error}")
                tr(R.string.common_not_done_format, errorText(e.error))
            } catch (e: Exception) {
                Log.w(TAG, "report unreachable: ${e.javaClass.simpleName}")
                HubOnly.unreachableText(e, origin)
            }
            withContext(Dispatchers.Main) {
                if (!host.isFinishing && !host.isDestroyed) Toast.makeText(host, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Error codes from the server are shown via their catalogued strings. */
    fun errorText(code: String): String = when (code) {
        "unavailable" -> tr(R.string.msgreport_err_unavailable)
        else -> WikErrors.text(code)
    }

    /** The localised label for a reason key; unknown keys read as "other". */
    fun reasonWord(reason: String): String = tr(
        when (reason) {
            "spam" -> R.string.msgreport_reason_spam
            "harassment" -> R.string.msgreport_reason_harassment
            "sexual" -> R.string.msgreport_reason_sexual
            "violence" -> R.string.msgreport_reason_violence
            "illegal" -> R.string.msgreport_reason_illegal
            else -> R.string.msgreport_reason_other
        }
    )

    fun shortAccount(a: String): String = if (a.length > 12) a.take(4) + "…" + a.takeLast(4) else a

    private val LINE_BREAKS = Regex("\r\n|[\r\n\u2028\u2029]")
    private val NAME_BREAKS = Regex("[\r\n\u2028\u2029]+")

    /**
     * Marks a quoted field as text: every line is wrapped in a first-strong isolate and stripped of
     * control characters, direction marks and invisible format characters.
     */
    fun inert(s: String): String = s.split(LINE_BREAKS).joinToString("\n") { isolate(it) }

    /** [inert] as ONE line, for a label: line breaks become spaces and the result is trimmed. */
    fun inertName(s: String): String = isolate(s.replace(NAME_BREAKS, " ").trim())

    private fun isolate(s: String): String {
        val sb = StringBuilder(s.length + 2).append('\u2068')
        for (c in s) if (!dropped(c)) sb.append(c)
        return sb.append('\u2069').toString()
    }

    private fun dropped(c: Char): Boolean = when (c) {
        '\n', '\t' -> false
        in '\u0000'..'\u001F', in '\u007F'..'\u009F' -> true
        else -> c in '\u202A'..'\u202E' || c in '\u2066'..'\u2069' ||   // direction overrides/isolates
                c == '\u200E' || c == '\u200F' || c == '\u061C' ||      // the three strong marks
                c in '\u200B'..'\u200D' || c == '\u2060' || c == '\uFEFF'
    }

    /** Shows [b] with screenshots and recents closed. Every sensitive dialog goes through here. */
    fun secureDialog(b: AlertDialog.Builder): AlertDialog {
        val d = b.create()
        d.window?.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE)
        d.show()
        return d
    }

    /** [secureDialog] for a choice dialog with a cancel button. */
    fun chooseSecure(ctx: android.content.Context, title: String, labels: List<String>,
                     onPick: (Int) -> Unit) {
        val b = AlertDialog.Builder(ctx).setTitle(title)
            .setItems(labels.toTypedArray()) { _, which -> onPick(which) }
            .setNegativeButton(tr(R.string.common_cancel_button), null)
        WikDialogs.dress(secureDialog(b))
    }

    private val ID_RE = Regex("^[A-Za-z0-9_-]{1,64}$")

    fun isReportId(s: String): Boolean = ID_RE.matches(s)

    /** The accepted form of a published terms or credits version. */
    private val TERMS_VERSION_RE = Regex("^[A-Za-z0-9._-]{1,64}$")
}
