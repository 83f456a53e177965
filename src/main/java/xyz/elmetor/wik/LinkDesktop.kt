/*
 * Lets the signed-in wallet owner approve a desktop browser's sign-in from a pair QR, or from a
 * pair link handed over by a page. Both entries pass the ready() gate. Scanning may first install
 * the scanner module through ScannerInstall, whose companion-level installing flag is shared by
 * every instance so that only one download runs. onScanned then parses the text, checks for a held
 * session, asks the server for a preview on an IO coroutine, and opens the code dialog on the main
 * thread. sign() has the wallet sign pairMessage, and signed() hands a signature to complete(),
 * while a denial goes through send(); after a LAN pairing, addServer registers the server as a
 * room.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import xyz.elmetor.wik.AuthModule.PairSign

import java.util.Locale

/**
 * Scans a desktop pair QR (`http(s)://<host>/pair.html#<id>`) and signs the
 * browser in as the signed-in wallet owner, after a preview and a typed code.
 */
class LinkDesktop(private val host: CrossroadsActivity, private val wallet: AuthModule) {

    /** Parsed pair QR; [lan] marks the plain-http private-IPv4 form. */
    private class Scanned(val origin: String, val authority: String, val id: String,
                          val lan: Boolean, val port: Int)

    /**
     * Terminal outcomes of a module install: READY opens the scanner, FAILED reports the scanner
     * unavailable, and WAITING (the stall timeout) only tells the user the download is still under
     * way.
     */
    private enum class End { READY, FAILED, WAITING }

    companion object {
        const val TAG = "WikLink"

        /**
         * Six uppercase letters or digits; both the dialog's sign button and sign() itself apply
         * this check.
         */
        private val CODE_RE = Regex("^[A-Z0-9]{6}$")
        /**
         * The pair id taken from the URL fragment: exactly 32 lowercase hex characters, so an
         * uppercase-hex id is refused.
         */
        private val ID_RE = Regex("^[0-9a-f]{32}$")
        private val NONCE_RE = Regex("^[0-9a-f]{64}$")
        /**
         * The browser label from the preview is a letter followed by up to 63 letters or spaces.
         * It goes into the signed message and the dialog title, so it can carry no newline or
         * punctuation.
         */
        private val BROWSER_RE = Regex("^[A-Za-z][A-Za-z ]{0,63}$")
        private const val PAIR_PATH = "/pair.html"
        /**
         * Limit on the trimmed scan length, checked before Uri parsing.
         */
        private const val RAW_MAX = 512
        private const val CODE_LEN = 6
        /**
         * 120 000 ms, so two minutes with no status update counts as a stall.
         */
        private const val INSTALL_STALL_MS = 120_000L

        /** True while a scanner module install is in flight. */
        private var installing = false

        /** Dotted-quad in 10/8, 172.16/12 or 192.168/16; leading zeros are refused. */
        internal fun isPrivateIpv4(h: String): Boolean {
            val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").matchEntire(h)
                ?: return false
            val o = m.groupValues.drop(1)
            if (o.any { it.length > 1 && it[0] == '0' }) return false
            val n = o.map { it.toInt() }
            if (n.any { it > 255 }) return false
            return n[0] == 10 || (n[0] == 192 && n[1] == 168) || (n[0] == 172 && n[1] in 16..31)
        }

        /** The host a LAN preview names must be a loopback name with exactly
         *  the scanned port. */
        internal fun isLoopbackAuthority(hubHost: String, port: Int): Boolean {
            // Lowercasing makes "LOCALHOST:8080" equal to "localhost:8080".
            val lv = hubHost.lowercase(Locale.ROOT)
            // Splitting at the last colon keeps "[::1]:8080" whole as host "[::1]" and port
            // "8080".
            val colon = lv.lastIndexOf(':')
            // A missing colon or an empty host fails. The port is compared as text, so
            // "localhost:08080" fails for port 8080.
            if (colon <= 0 || lv.substring(colon + 1) != port.toString()) return false
            val h = lv.substring(0, colon)
            return h == "localhost" || h == "[::1]" || Regex("^127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$").matches(h)
        }

        /** The text the wallet signs; the server verifies this exact wording. */
        internal fun pairMessage(hubHost: String, browser: String, id: String, code: String, nonce: String): String =
            "Pair a device to Wik\n" +
                "Server: $hubHost\n" +
                "This signs in $browser to this account\n" +
                "Pair: $id\n" +
                "Code: $code\n" +
                "Nonce: $nonce"
    }

    /** Entry 1: a pair link handed over by a page. Only the LAN form is
     *  accepted here. */
    fun openLink(raw: String) {
        val p = parse(raw)
        // The https form is refused on this entry, so a page can only hand over a LAN pair link.
        if (p == null || !p.lan) {
            Log.i(TAG, "pair link refused: not the LAN form")
            host.toast(tr(R.string.w164e_not_a_desktop_code_toast))
            return
        }
        val wallet = ready() ?: return
        Log.i(TAG, "pair link handed over by a page")
        // The raw text is passed on rather than p because onScanned parses it again itself.
        onScanned(raw, wallet)
    }

    /** Wallet/session gate shared by open() and openLink(); returns the
     *  wallet address, or null after telling the user why not. */
    private fun ready(): String? {
        val ctx = host.applicationContext
        val address = WikPrefs.getWalletAddress(ctx)
        // A wallet address alone is not enough; the stored JWT must also still be valid.
        if (address.isBlank() || !WikPrefs.isJwtValid(ctx)) {
            host.toast(tr(R.string.home_sign_in_with_your_wallet_label))
            return null
        }
        // Refuse before the camera opens when the wallet type cannot sign.
        if (!wallet.canSignPair()) {
            Log.i(TAG, "refused before the scanner: wallet type cannot sign here")
            host.toast(
                if (!wallet.anyMwaWallet()) tr(R.string.w164e_no_wallet_toast)
                else tr(R.string.w164e_wallet_cannot_sign_format, Wallets.titleOf(wallet.walletType())))
            return null
        }
        return address
    }

    /** Entry 2: scan a desktop code with the Play services scanner,
     *  installing its module first when absent. */
    fun open() {
        val wallet = ready() ?: return

        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).enableAutoZoom().build()
        // Checked before any module query, so a tap during a download opens nothing and starts no
        // second install.
        if (installing) {
            stillGetting()
            return
        }
        val scanner = GmsBarcodeScanning.getClient(host, options)
        val modules = ModuleInstall.getClient(host)
        // The availability query is asynchronous. installing is checked again in its callback
        // because an install may have started while the query was pending.
        modules.areModulesAvailable(scanner).addOnSuccessListener { res ->
            if (res.areModulesAvailable()) scan(scanner, wallet)
            else if (installing) stillGetting()
            else ScannerInstall(modules, scanner, wallet).start()
        }.addOnFailureListener { e -> scannerFailed(e) }
    }

    /** A tap while the module download is in flight starts no second install. */
    private fun stillGetting() {
        Log.i(TAG, "scanner module download in flight: tap starts no second install")
        host.toast(tr(R.string.w166l_scanner_still_getting_toast))
    }

    private fun scan(scanner: GmsBarcodeScanner, wallet: String) {
        // The activity is checked again because the scan result can arrive after it has closed. A
        // null raw value becomes "", which parse refuses as empty.
        scanner.startScan()
            .addOnSuccessListener { code ->
                if (!host.isFinishing && !host.isDestroyed) onScanned(code.rawValue ?: "", wallet)
            }.addOnFailureListener { e -> scannerFailed(e) }
    }

    private fun scannerFailed(e: Exception) {
        // Only the exception class is logged, not its message.
        Log.w(TAG, "scanner failed: ${e.javaClass.simpleName}")
        if (!host.isFinishing && !host.isDestroyed) host.toast(tr(R.string.w164e_scanner_unavailable_toast))
    }

    /** Accepts only the exact pair URL shape; anything else is null. */
    private fun parse(raw: String): Scanned? {
        val s = raw.trim()
        // An empty scan, or one longer than 512 characters after trimming, is refused before
        // parsing.
        if (s.isEmpty() || s.length > RAW_MAX) return null
        val uri = try { Uri.parse(s) } catch (_: Exception) { return null }

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return null
        val host = uri.host?.lowercase(Locale.ROOT)
        if (host.isNullOrEmpty()) return null
        // Any user info or query makes the link invalid, whatever the path and fragment.
        if (uri.userInfo != null || uri.encodedQuery != null) return null
        // The encoded path must match exactly, so percent spellings do not pass.
        if (uri.encodedPath != PAIR_PATH) return null
        val fragment = uri.encodedFragment ?: return null
        // The fragment is the whole id: "#<32 hex>/x" or uppercase hex fails.
        if (!ID_RE.matches(fragment)) return null

        if (scheme == "http") {
            // Plain http only for a private IPv4 host with an explicit port.
            if (!isPrivateIpv4(host) || uri.port !in 1..65535) return null
            val authority = "$host:${uri.port}"
            return Scanned("http://$authority", authority, fragment, lan = true, port = uri.port)
        }
        // The default port is dropped from the authority: ":443" or no port gives "example.org"
        // with port 443, while ":8443" stays as "example.org:8443".
        val ih = if (uri.port == -1 || uri.port == 443) host else "$host:${uri.port}"
        return Scanned("https://$ih", ih, fragment, lan = false,
            port = if (uri.port == -1) 443 else uri.port)
    }

    /** Validates the scan, previews the pairing on its server and, when the
     *  answer checks out, asks the owner for the code. */
    private fun onScanned(raw: String, wallet: String) {
        val p = parse(raw)
        if (p == null) {
            Log.i(TAG, "scanned text is not a pair code")
            host.toast(tr(R.string.w164e_not_a_desktop_code_toast))
            return
        }
        // This runs on IO because heldFor and the preview both make network calls.
        host.lifecycleScope.launch(Dispatchers.IO) {
            val held = heldFor(p.origin)
            // An https scan needs a session on that server. A LAN scan may go on without one and
            // then signs through the join path.
            var failure = if (!held && !p.lan) {
                Log.i(TAG, "refused: no live session on the scanned server under any of its names")
                tr(R.string.w164e_not_signed_in_on_format, p.authority)
            } else ""
            var approval: Approval? = null
            if (held || p.lan) {
                try {
                    // The preview is posted only with the id. Its host, browser and nonce are
                    // checked below before anything is shown.
                    val pv = host.api(p.origin, "POST", "/auth/pair/preview", JSONObject().put("id", p.id))
                    val oh = pv.optString("host", "")
                    val br = pv.optString("browser", "")
                    val nonce = pv.optString("nonce", "")
                    when {
                        p.lan && !isLoopbackAuthority(oh, p.port) -> {
                            Log.w(TAG, "LAN preview names a non-loopback or other-port host: refused")
                            failure = tr(R.string.w164e_other_server_toast)
                        }
                        // For https, the named host must equal the scanned authority exactly after
                        // lowercasing, so "example.org:443" does not match "example.org".
                        !p.lan && oh.lowercase(Locale.ROOT) != p.authority -> {
                            Log.w(TAG, "preview names another host: refused")
                            failure = tr(R.string.w164e_other_server_toast)
                        }
                        !BROWSER_RE.matches(br) || !NONCE_RE.matches(nonce) -> {
                            Log.w(TAG, "preview answer not understood")
                            failure = tr(R.string.w164e_not_a_desktop_code_toast)
                        }
                        else -> {
                            // join is true only for a LAN scan with no held session.
                            approval = Approval(p.origin, p.authority, p.id, oh, br, nonce,
                                join = p.lan && !held, lan = p.lan)
                        }
                    }
                } catch (e: ApiError) {
                    Log.w(TAG, "preview refused ${e.code} ${e.error}")
                    failure = refusal(e)
                } catch (e: Exception) {
                    Log.w(TAG, "preview unreachable: ${e.javaClass.simpleName}")
                    failure = tr(R.string.common_could_not_reach_format, p.authority)
                }
            }
            // The captured vars are copied into vals so the main-thread block sees fixed values
            // and the null check on a can smart-cast.
            val a = approval
            val note = failure
            withContext(Dispatchers.Main) {
                // The activity may have finished during the network calls, in which case nothing
                // is shown.
                if (host.isFinishing || host.isDestroyed) return@withContext
                if (a == null) host.toast(note) else ask(a, wallet)
            }
        }
    }

    /** True when a session token is held for [origin], directly or under
     *  another name of the same server (per its /auth/relay/caps origin). */
    private fun heldFor(origin: String): Boolean {
        val ctx = host.applicationContext
        // A token stored under the exact scanned origin is enough.
        if (WikPrefs.getServerToken(ctx, origin).isNotBlank()) return true
        for (o in WikPrefs.sessionOrigins(ctx)) {
            // The scanned origin itself and origins without a token are skipped, since only a held
            // session can count.
            if (o == origin || WikPrefs.getServerToken(ctx, o).isBlank()) continue
            val named = try {
                // Each other held server is asked for its caps in turn, on the caller's thread,
                // which must not be the main thread. A failure counts as no match, not as an
                // error.
                host.api(o, "GET", "/auth/relay/caps").optString("origin", "")
            } catch (e: Exception) {
                Log.i(TAG, "caps of a held server not read: ${e.javaClass.simpleName}")
                ""
            }
            if (named.isNotBlank() && WikPrefs.serverOrigin(named) == origin) {
                Log.i(TAG, "session held under another name of the scanned server")
                return true
            }
        }
        return false
    }

    /**
     * Everything the dialog and the later POSTs need: origin is where calls go, authority is what
     * the user sees, and hubHost, browser and nonce come from the preview and go into the signed
     * message.
     */
    private class Approval(
        val origin: String, val authority: String, val id: String,
        val hubHost: String, val browser: String, val nonce: String,
        /** Sign through the join path (LAN scan without a held session). */
        val join: Boolean = false,
        /** Scanned in the LAN form. */
        val lan: Boolean = false,
    )

    private fun ask(p: Approval, wallet: String) {
        val input = EditText(host).apply {
            hint = tr(R.string.w164e_code_hint)
            // The visible-password variation, together with the no-suggestions flag, keeps the
            // keyboard from offering suggestions for the code.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            // The length and caps filters apply to typing. codeOf uppercases again for text that
            // bypasses them.
            filters = arrayOf(
                InputFilter.LengthFilter(CODE_LEN),
                InputFilter.AllCaps(Locale.ROOT)
            )
            isSingleLine = true
        }
        val dialog = AlertDialog.Builder(host)
            .setTitle(tr(R.string.w164e_sign_in_title_format, p.browser, p.authority))
            .setMessage(tr(R.string.w164e_as_account_format, host.accountTitle(wallet)))
            .setView(WikDialogs.wrapInput(host, input))
            .setPositiveButton(tr(R.string.home_sign_in_label)) { _, _ -> sign(p, wallet, codeOf(input)) }
            .setNegativeButton(tr(R.string.w164e_deny_button)) { _, _ -> deny(p) }
            .setNeutralButton(tr(R.string.common_cancel_button), null)
            .show()
        WikDialogs.dress(dialog)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        /**
         * The positive button exists only after show(). It stays disabled until the text is a full
         * code.
         */
        ok.isEnabled = false
        input.addTextChangedListener(object : TextWatcher {
            // Re-evaluated after every edit, so deleting a character disables the button again.
            override fun afterTextChanged(s: Editable?) { ok.isEnabled = CODE_RE.matches(codeOf(input)) }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
        })
    }

    /** The typed code, trimmed and uppercased; the AllCaps filter does not
     *  reach text set programmatically. */
    private fun codeOf(input: EditText): String = input.text.toString().trim().uppercase(Locale.ROOT)

    private fun sign(p: Approval, wallet: String, code: String) {
        // Checked again here, so sign() never signs a malformed code even if called without the
        // dialog's gate.
        if (!CODE_RE.matches(code)) return
        val message = pairMessage(p.hubHost, p.browser, p.id, code, p.nonce)
        // A LAN scan without a held session signs through signJoinPair, which also gets the
        // origin. Both branches report to signed().
        if (p.join) this.wallet.signJoinPair(host, wallet, p.origin, message) { r -> signed(p, code, r) }
        else this.wallet.signPair(host, wallet, message) { r -> signed(p, code, r) }
    }

    private fun signed(p: Approval, code: String, r: PairSign) {
        // The wallet answer can arrive after the activity has closed; then nothing is shown.
        if (host.isFinishing || host.isDestroyed) return
        // Only Signed goes on to the server. Every other result ends with a toast.
        when (r) {
            is PairSign.Signed -> complete(p, code, r)
            is PairSign.Failed -> { Log.w(TAG, "wallet failed: ${r.why}"); host.toast(tr(R.string.w164e_wallet_failed_toast)) }
            PairSign.Cancelled -> host.toast(tr(R.string.w164e_wallet_cancelled_toast))
            PairSign.NoWallet -> host.toast(tr(R.string.w164e_no_wallet_toast))
            PairSign.WrongWallet -> host.toast(tr(R.string.w164e_wrong_wallet_toast))
            PairSign.Busy -> host.toast(tr(R.string.web_signin_try_again_shortly_label))
            PairSign.Timeout -> host.toast(tr(R.string.w164e_wallet_timeout_toast))
            PairSign.NotAdmitted -> host.toast(tr(R.string.error_not_whitelisted))
            PairSign.Unreachable -> host.toast(tr(R.string.common_could_not_reach_format, p.authority))
        }
    }

    /** After a LAN pairing: add the server to the rooms once, from its /health room. */
    private fun addServer(p: Approval) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            val ctx = host.applicationContext
            // If a room already lists this origin, nothing is fetched.
            if (RoomRegistry.findByUrl(ctx, p.origin) != null) return@launch
            val entry = try {
                // A /health answer without a room object gives a null entry, and nothing is added.
                host.api(p.origin, "GET", "/health").optJSONObject("room")?.let {
                    val mode = it.optString("mode", "")
                    // A blank icon falls back to the default for the room's mode, and a blank kind
                    // becomes "personal".
                    RoomEntry(RoomRegistry.newId(), it.optString("name", ""),
                        it.optString("icon", "").ifBlank { RoomRegistry.defaultIconFor(mode) },
                        it.optString("kind", "").ifBlank { "personal" }, listOf(p.origin),
                        it.optString("id", ""), serverMode = mode)
                }
            } catch (e: Exception) {
                Log.w(TAG, "home server room not read: ${e.javaClass.simpleName}")
                null
            }
            withContext(Dispatchers.Main) {
                if (entry == null || host.isFinishing || host.isDestroyed) return@withContext
                // Checked again on the main thread before writing.
                if (RoomRegistry.findByUrl(ctx, p.origin) != null) return@withContext
                // upsert runs only after the second lookup, and only on the main thread.
                RoomRegistry.upsert(ctx, entry)
                Log.i(TAG, "home server added to the rooms")
                // The room list and server list are refreshed so the new room appears at once.
                host.renderRooms()
                host.refreshServers()
            }
        }
    }

    private fun complete(p: Approval, code: String, s: PairSign.Signed) {
        // The completion carries the id and code that were typed, with the wallet address and
        // base58 signature from the wallet result.
        val body = JSONObject().put("id", p.id).put("code", code)
            .put("wallet", s.wallet).put("signature", s.signatureB58)
        send(p, "/auth/pair/complete", body, tr(R.string.w164e_signed_in_toast), "complete") {
            // Only a LAN pairing registers the server as a room, and only after the completion
            // succeeds.
            if (p.lan) addServer(p)
        }
    }

    /**
     * A denial sends just the id; no signature is needed.
     */
    private fun deny(p: Approval) =
        send(p, "/auth/pair/deny", JSONObject().put("id", p.id), tr(R.string.w164e_denied_toast), "deny")

    /** POSTs [body] to [path]; toasts [okSaid] or the reason, and runs [onOk]
     *  only on success. */
    private fun send(p: Approval, path: String, body: JSONObject, okSaid: String, what: String, onOk: (() -> Unit)? = null) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            var ok = false
            val said = try {
                host.api(p.origin, "POST", path, body)
                Log.i(TAG, "$what ok")
                // ok becomes true only when the call returns without throwing.
                ok = true
                okSaid
            } catch (e: ApiError) {
                Log.w(TAG, "$what refused ${e.code} ${e.error}")
                refusal(e)
            } catch (e: Exception) {
                Log.w(TAG, "$what unreachable: ${e.javaClass.simpleName}")
                tr(R.string.common_could_not_reach_format, p.authority)
            }
            // Copied into a val for the main-thread block.
            val done = ok
            withContext(Dispatchers.Main) {
                if (host.isFinishing || host.isDestroyed) return@withContext
                host.toast(said)
                // onOk runs only after the success toast and only while the activity is alive.
                if (done) onOk?.invoke()
            }
        }
    }

    /**
     * "gone" and "refused" have their own messages. Any other error code is worded by WikErrors.
     */
    private fun refusal(e: ApiError): String = when (e.error) {
        "gone" -> tr(R.string.w164e_expired_toast)
        "refused" -> tr(R.string.w164e_refused_toast)
        else -> tr(R.string.common_not_done_format, WikErrors.text(e.error))
    }

    /** Installs the scanner module and opens the scanner once it is ready. */
    private inner class ScannerInstall(
        private val modules: ModuleInstallClient, private val scanner: GmsBarcodeScanner, private val wallet: String
    ) : InstallStatusListener {

        /** Only the first terminal outcome counts. */
        private var settled = false
        /**
         * Start time, used only to log how long the install took.
         */
        private val t0 = SystemClock.elapsedRealtime()
        /**
         * Posts the stall timer on the main thread, where install callbacks also run.
         */
        private val main = Handler(Looper.getMainLooper())
        /** Fires when no status update arrived for a whole stall window;
         *  each non-terminal update pushes it out again. */
        private val stall = Runnable { settle("made no progress for 120 s", End.WAITING) }

        fun start() {
            // The stall timer is armed before the request, so a request that never answers still
            // ends as WAITING.
            main.postDelayed(stall, INSTALL_STALL_MS)
            // The flag is shared by all instances and is cleared only in settle().
            installing = true
            Log.i(TAG, "scanner module absent: install requested")
            host.toast(tr(R.string.w166l_scanner_getting_toast))
            val request = ModuleInstallRequest.newBuilder()
                .addApi(scanner).setListener(this, host.mainExecutor).build()
            modules.installModules(request)
                .addOnSuccessListener { res ->
                    if (res.areModulesAlreadyInstalled()) settle("found already installed", End.READY)
                    else Log.i(TAG, "scanner module install accepted: waiting for its status")
                }
                .addOnFailureListener { e -> settle("request failed: ${e.javaClass.simpleName}", End.FAILED) }
        }

        override fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate) {
            // Completed, failed and canceled settle the install. Any other state, while unsettled,
            // pushes the stall timer back by a full window.
            when (update.installState) {
                ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> settle("completed", End.READY)
                ModuleInstallStatusUpdate.InstallState.STATE_FAILED ->
                    settle("failed (error ${update.errorCode})", End.FAILED)
                ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> settle("canceled", End.FAILED)
                else -> { if (!settled) { main.removeCallbacks(stall); main.postDelayed(stall, INSTALL_STALL_MS) } }
            }
        }

        private fun settle(outcome: String, end: End) {
            // The first outcome wins. A late status update after the stall timer, or the reverse,
            // is ignored.
            if (settled) return
            settled = true
            // Cleared for every outcome, including WAITING, so the next tap queries availability
            // again and may start a fresh install.
            installing = false
            main.removeCallbacks(stall)
            // The listener is removed so later updates from this request reach nothing. A failure
            // to unregister is only logged.
            modules.unregisterListener(this)
                .addOnFailureListener { e -> Log.i(TAG, "status listener not unregistered: ${e.javaClass.simpleName}") }
            // When the activity is gone the outcome is logged, but no scanner or toast is shown.
            val gone = host.isFinishing || host.isDestroyed
            Log.i(TAG, "scanner module install $outcome after ${SystemClock.elapsedRealtime() - t0} ms -> " + when {
                gone -> "activity gone, nothing shown"
                end == End.READY -> "opening the scanner"
                end == End.FAILED -> "scanner unavailable"
                else -> "still getting, guard released"
            })
            if (gone) return
            when (end) {
                End.READY -> scan(scanner, wallet)
                End.FAILED -> host.toast(tr(R.string.w164e_scanner_unavailable_toast))
                End.WAITING -> host.toast(tr(R.string.w166l_scanner_still_getting_toast))
            }
        }
    }
}
