/*
 * Runs a four-step setup wizard and a wallet sign-in that visits every known server in turn. The
 * wizard step is saved through SettingsModule, and onWizardStepChanged draws each step: it flips
 * the ViewFlipper, tints the dots and fills in that step's fields. Sign-in starts in beginSignIn,
 * which builds a SignInLoop.Run queue. runStep probes each server's /health and calls
 * AuthModule.startAuth, and onAuthSuccess or onAuthFailed feed stepDone, which moves the index on
 * until endRun or stopRun clears mRun and reports. The run is saved after every change and
 * reloaded in onCreate, because the wallet app can take over while it is in flight.
 */
package xyz.elmetor.wik

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Gets reports back from the AuthModule and SettingsModule it creates in onCreate: auth progress,
 * success and failure, wizard step changes and completion. Step changes are asked for through
 * mSettings, and the views follow in onWizardStepChanged.
 */
class OnboardingActivity : WikActivity(), AuthModule.Callback, SettingsModule.Callback {

    /**
     * Created in onCreate only after the views are bound and the sign-in state is loaded. onStart,
     * onResume and every listener assume it already exists.
     */
    internal lateinit var mAuth: AuthModule
    internal lateinit var mSettings: SettingsModule
    /**
     * The origin this screen was opened to sign in to, read back from prefs in onCreate. When it
     * is blank the screen acts as the plain setup wizard. When it is set, success and back leave
     * the screen instead of moving through wizard steps, and a network failure does not offer to
     * finish offline.
     */
    private var mSignInServer = ""

    companion object {
        /**
         * A getter, so it reads WikConstants.ACCOUNT_HUB_ORIGIN on every access rather than once.
         */
        val DEFAULT_VPS_ADDRESS get() = WikConstants.ACCOUNT_HUB_ORIGIN

        const val EXTRA_CAN_CLOSE = "extra_can_close"
        const val EXTRA_SIGN_IN_SERVER = "extra_sign_in_server"

        /**
         * Saved into prefs together with the sign-in server. When both are present, finishing or
         * going back calls returnToExplore instead of opening MainActivity or Crossroads directly.
         */
        const val EXTRA_RETURN_EXPLORE = "extra_return_explore"

        /**
         * Read with a default of -1, so any negative value means no explicit start step.
         */
        const val EXTRA_START_STEP = "extra_start_step"

        /** Opens the wizard for wallet sign-in only: no account create/login buttons. */
        const val EXTRA_WALLET_ONLY = "extra_wallet_only"

        /**
         * Step numbers are what SettingsModule stores. They are indices into STEP_TO_CHILD, not
         * layout positions.
         */
        const val STEP_SERVER_TYPE = 0
        const val STEP_ADDRESS = 1
        const val STEP_WALLET = 2
        const val STEP_COMPLETE = 3

        // Wizard step -> ViewFlipper child index.
        private val STEP_TO_CHILD = intArrayOf(1, 2, 0, 3)

        /**
         * Opens the wallet step to sign in to [origin], returning to Crossroads
         * afterwards.
         */
        fun walletFirstIntent(ctx: Context, origin: String): Intent =
            Intent(ctx, OnboardingActivity::class.java)
                .putExtra(EXTRA_START_STEP, STEP_WALLET)
                .putExtra(EXTRA_SIGN_IN_SERVER, origin)
                .putExtra(EXTRA_RETURN_EXPLORE, true)
                .putExtra(EXTRA_WALLET_ONLY, true)

        // Create account / I have an account are offered unless the wizard is
        // wallet-only, and only when no sign-in server is set or it is the
        // account hub itself.
        fun accountButtonsAllowed(walletOnly: Boolean, signInServer: String, accountHub: String): Boolean =
            !walletOnly && (signInServer.isBlank() ||
                    signInServer.trimEnd('/').equals(accountHub.trimEnd('/'), ignoreCase = true))
    }

    // Views.
    private lateinit var viewFlipper: ViewFlipper
    /**
     * Four dots whose list index equals the wizard step they stand for; updateStepDots relies on
     * that order.
     */
    private lateinit var stepDots: List<View>

    private lateinit var tilStep0Address: TextInputLayout
    private lateinit var etStep0Address: TextInputEditText
    private lateinit var btnConnect: WikButton
    private lateinit var pbAuth: ProgressBar
    private lateinit var tvAuthStep: TextView
    private lateinit var tvAuthError: TextView
    /**
     * The three install buttons stay hidden until showAuthError gets WalletNotInstalled (or the
     * Backpack row finds its wallet missing). clearStep0Error hides them again.
     */
    private lateinit var btnInstallPhantom: WikButton
    private lateinit var btnInstallSolflare: WikButton
    private lateinit var btnInstallBackpack: WikButton
    // "Create account" / "I have an account".
    private lateinit var btnAccountCreate: WikButton
    private lateinit var btnAccountLogin: WikButton
    /**
     * The coroutine asking the hub whether accounts are offered. refreshAccountButtons starts no
     * second one while this is still active, so repeated onResume calls do not stack requests.
     */
    private var mAccountCapsJob: Job? = null

    private lateinit var rgServerType: RadioGroup
    private lateinit var rbHome: RadioButton
    private lateinit var rbVps: RadioButton
    private lateinit var rbBoth: RadioButton
    private lateinit var btnStep1Next: WikButton

    private lateinit var tilLan: TextInputLayout
    private lateinit var etLan: TextInputEditText
    private lateinit var tilVps: TextInputLayout
    private lateinit var etVps: TextInputEditText
    private lateinit var tvAddressError: TextView
    internal lateinit var pbValidate: ProgressBar
    internal lateinit var btnValidate: WikButton
    /**
     * Set true after a failed reachability check, which turns the Validate button into "continue
     * anyway". populateStep2Fields clears it each time the address step is shown.
     */
    private var step2ContinueAnyway: Boolean = false

    private lateinit var btnDone: WikButton

    // Close button.
    private lateinit var ibBack: ImageButton
    /**
     * Not part of the layout: addCloseButton builds it and inserts it into the back arrow's row.
     */
    private lateinit var ibClose: ImageButton
    /**
     * Restored from saved state before the intent. onNewIntent updates it only when the new intent
     * carries EXTRA_CAN_CLOSE.
     */
    private var mCanClose = false
    /**
     * Hides the account buttons and feeds the StoreFirstRun gateway and own-server decisions. It
     * survives recreation through onSaveInstanceState.
     */
    private var mWalletOnly = false
    /**
     * Only true when a sign-in server is set. returnToExplore clears it so the return happens
     * once.
     */
    private var mReturnExplore = false

    // Seeker's own wallet button, inserted above Connect only on certified devices.
    private var mSeekerButton: SeekerButton? = null

    /**
     * Registered as a property initializer, because the Activity Result API needs registration
     * before the activity reaches STARTED. Only RESULT_OK continues, and only when no sign-in run
     * is active, since a running loop already owns the success path.
     */
    private val mAccountResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode == RESULT_OK && mRun == null) continueAfterAuth()
    }

    // Server endpoints confirmed reachable on the address step.
    internal var reachableUrls: List<String> = emptyList()

    /**
     * Shared by address validation and the per-step reachability probe. The 5-second connect and
     * read timeouts bound how long one dead address can hold up a step, and WikWrites.interceptor
     * is added to every call.
     */
    internal val validationHttp = OkHttpClient.Builder().addInterceptor(WikWrites.interceptor)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    // Selected server type from the server type step.
    private var selectedServerType = "server_home"

    // Session issued by the current step, carried to that server's siblings.
    private var mStepToken = ""
    /**
     * Milliseconds, paired with mStepToken. carrySiblingsThenNext reads both and then blanks them,
     * so a token is handed to one step's siblings at most once.
     */
    private var mStepExpiry = 0L

    // Set while a step is being started, so a second sign-in is not begun meanwhile.
    internal var mStepStarting = false

    // The sign-in run walking the known servers, or null. Persisted through
    // SignInLoop so it survives the activity being recreated while the wallet is open.
    internal var mRun: SignInLoop.Run? = null
    // The last failure of the run, shown when a single-server run ends with nothing ready.
    private var mLastFail: AuthModule.AuthError? = null

    // ══════════════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        WikFullScreen.fitContent(this, "onboarding")

        // Must come before setupListeners, addCloseButton and anything else that touches a
        // lateinit view.
        bindViews()
        setupListeners()

        // With a saved Bundle, getBoolean returns false for a missing key instead of null, so
        // after recreation the saved value always wins and the intent extra is consulted only on a
        // first creation.
        mCanClose = savedInstanceState?.getBoolean(EXTRA_CAN_CLOSE)
            ?: intent.getBooleanExtra(EXTRA_CAN_CLOSE, false)

        mWalletOnly = savedInstanceState?.getBoolean(EXTRA_WALLET_ONLY)
            ?: intent.getBooleanExtra(EXTRA_WALLET_ONLY, false)

        // Reads mCanClose to set the X's visibility, so it must follow that assignment.
        addCloseButton()

        // Remember the server this screen was opened to sign in to, if any.
        val explicitSignInServer = intent.getStringExtra(EXTRA_SIGN_IN_SERVER) ?: ""
        val initialIntentData = intent?.data
        // True when the activity was created by the auth deep link, meaning a wallet handing
        // control back rather than a fresh opening.
        val isStoreOnboarding = initialIntentData?.scheme == AuthModule.DEEPLINK_SCHEME
        // An explicit server overwrites the pref together with its return flag. A deep-link start
        // keeps whatever server was stored before the wallet took over, and any other start clears
        // it.
        if (explicitSignInServer.isNotBlank()) {
            WikPrefs.setSignInServer(applicationContext, explicitSignInServer, intent.getBooleanExtra(EXTRA_RETURN_EXPLORE, false))
        } else if (!isStoreOnboarding) {
            // A fresh opening: drop any sign-in server left behind in prefs.
            WikPrefs.setSignInServer(applicationContext, "")
        }
        // Read back from prefs rather than the extra, so a deep-link start still knows which
        // server the interrupted sign-in targeted.
        mSignInServer = WikPrefs.getSignInServer(applicationContext)
        mReturnExplore = mSignInServer.isNotBlank() && WikPrefs.isSignInReturnExplore(applicationContext)

        // A fresh opening starts clean; a deep link or a recreated activity
        // continues the stored run.
        if (!isStoreOnboarding && savedInstanceState == null) {
            // A fresh opening discards any stored run, while a deep link or a recreation
            // (savedInstanceState present) reloads it so the loop can pick up where the wallet
            // left it.
            SignInLoop.clear(applicationContext, "screen opened")
        } else {
            mRun = SignInLoop.load(applicationContext)
            mRun?.let { run ->
                Log.i("WikAuth", "signin run ${run.id} continues after the wallet came back: " +
                    "step ${run.index + 1}/${run.size}")
            }
        }

        // Only retitles the wallet step. The generic titles from the layout stay when no specific
        // server is targeted.
        if (mSignInServer.isNotBlank()) applySignInServerTexts()

        // Both modules take this activity as their callback, so they are created only after views
        // and run state are ready for those callbacks.
        mAuth = AuthModule(applicationContext, this)
        mSettings = SettingsModule(applicationContext, this)

        // Prefs are loaded before the server type and wizard step are read below.
        mAuth.loadPrefs()
        mSettings.loadPrefs()

        // Load the saved server type from prefs.
        selectedServerType = WikPrefs.getServerTarget(applicationContext)

        // Sync the server type RadioGroup to the saved server type.
        syncStep1RadioToServerType()

        // Open on an explicit step when one is asked for; otherwise resume the
        // saved wizard step.
        val startStep = intent.getIntExtra(EXTRA_START_STEP, -1)
        // Three outcomes: StoreFirstRun's shortcut jumps straight to the hosted server's wallet
        // step, an explicit EXTRA_START_STEP is stored through mSettings, and otherwise the saved
        // step is redrawn by calling onWizardStepChanged directly without writing it again.
        if (StoreFirstRun.takesShortcut(
                onAccountHub(),
                startStep,
                mSignInServer,
                WikPrefs.isWizardComplete(applicationContext),
                WikPrefs.getWizardStep(applicationContext),
                WikPrefs.getLanAddress(applicationContext),
                WikPrefs.getVpsAddress(applicationContext),
            )
        ) {
            toHosted("store first run")
        } else if (startStep >= 0) {
            // A caller's explicit step overrides the saved one, for example STEP_WALLET from
            // walletFirstIntent.
            mSettings.setWizardStep(startStep)
        } else {
            onWizardStepChanged(WikPrefs.getWizardStep(applicationContext))
        }

        // The deep link that created this activity.
        intent?.data?.let { data ->
            if (data.scheme == AuthModule.DEEPLINK_SCHEME) AuthModule.handleDeepLinkResult(data)
        }
    }

    /**
     * mAuth stays registered through onStop and is unregistered only in onDestroy, so it remains
     * registered while the wallet app is in front. mSettings is paired with onStop instead.
     */
    override fun onStart() {
        super.onStart()
        mAuth.register()
        mSettings.register()
    }

    /**
     * Settings are saved on every stop, not only when the wizard finishes.
     */
    override fun onStop() {
        super.onStop()
        mSettings.unregister()
        mSettings.savePrefs()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAuth.unregister()
    }

    /** A new intent delivered while this activity is running (e.g. a wallet
     *  returning through a deep link). */
    override fun onNewIntent(intent: Intent) {
        // Replaces getIntent so later reads of intent extras see this intent rather than the one
        // that created the activity.
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra(EXTRA_CAN_CLOSE)) {
            mCanClose = intent.getBooleanExtra(EXTRA_CAN_CLOSE, false)
            showClose()
        }
        // The wallet-only flag is refreshed only for intents that name a sign-in server.
        // mSignInServer itself is not re-read here.
        if (intent.hasExtra(EXTRA_SIGN_IN_SERVER)) {
            mWalletOnly = intent.getBooleanExtra(EXTRA_WALLET_ONLY, false)
        }
        intent.data?.let { data ->
            if (data.scheme == AuthModule.DEEPLINK_SCHEME) AuthModule.handleDeepLinkResult(data)
        }
    }

    override fun onResume() {
        super.onResume()
        // When AuthModule says the pending deep link was abandoned, its state is reset and mAuth
        // is told, so a wallet that returned without a result does not leave the flow waiting.
        if (AuthModule.shouldResetOnResume()) {
            AuthModule.resetDeeplinkState()
            mAuth.onDeeplinkAbandoned()
        }
        // Both refreshes run on every resume, so certification changes and hub account
        // availability are picked up after leaving and returning.
        refreshSeekerButton()
        refreshAccountButtons()
    }

    // Shows the account buttons only when allowed here and the hub offers accounts.
    private fun refreshAccountButtons() {
        // Not allowed here means both buttons are hidden at once, without asking the hub.
        if (!accountButtonsAllowed(mWalletOnly, mSignInServer, WikAccountApi.hubOrigin())) {
            btnAccountCreate.visibility = View.GONE
            btnAccountLogin.visibility = View.GONE
            return
        }
        if (mAccountCapsJob?.isActive == true) return
        mAccountCapsJob = lifecycleScope.launch {
            // The availability request runs on the IO dispatcher, and the visibility changes after
            // it run back on the main thread inside lifecycleScope.
            val on = withContext(Dispatchers.IO) { WikAccountApi.available() }
            val visibility = if (on) View.VISIBLE else View.GONE
            btnAccountCreate.visibility = visibility
            btnAccountLogin.visibility = visibility
            // The gateway layout depends on the create button's visibility (Connect becomes
            // SECONDARY), so it is redrawn once that is known.
            bindGateway(WikPrefs.getWizardStep(applicationContext))
            Log.i("WikAccount", "wallet step: Wik account buttons " + (if (on) "shown" else "hidden") + "" +
                RoomRegistry.hostOf(WikAccountApi.hubOrigin()))
        }
    }

    // Adds or removes the Seeker wallet button depending on certification.
    private fun refreshSeekerButton() {
        // Either removes an existing Seeker button when certification is gone, or creates one when
        // certified and none exists yet. Nothing changes otherwise, so repeated resumes do not add
        // duplicates.
        val certified = mAuth.seekerCertified()
        val seeker = mSeekerButton
        if (!certified) {
            if (seeker != null) {
                (seeker.view.parent as? ViewGroup)?.removeView(seeker.view)
                mSeekerButton = null
            }
        } else if (seeker == null) {
            // Without Connect's parent there is nowhere to insert the button, and the method
            // quietly does nothing.
            val group = btnConnect.parent as? ViewGroup ?: return
            val button = SeekerButton(this, !ThemeModule.get().isLight()) {
                clearStep0Error()
                beginSignIn("mwa_certified")
            }
            // Starts in the same enabled state as Connect; later busy and idle changes update both
            // together.
            button.enabled = btnConnect.isEnabled
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Converts 12 dp to pixels, rounding to nearest: at density 2.0 that is 24.5, which
            // becomes 24 px.
            params.bottomMargin = (12 * resources.displayMetrics.density + 0.5f).toInt()
            params.gravity = Gravity.CENTER_HORIZONTAL
            // Inserted at Connect's current index, which pushes Connect down by one so the Seeker
            // button sits directly above it.
            group.addView(button.view, group.indexOfChild(btnConnect), params)
            mSeekerButton = button
            Log.i("WikSeeker", "wallet step: Connect with Seeker shown (certified)")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both flags are written here so the restore logic in onCreate prefers them over the
        // original intent.
        outState.putBoolean(EXTRA_CAN_CLOSE, mCanClose)
        outState.putBoolean(EXTRA_WALLET_ONLY, mWalletOnly)
    }

    private fun bindViews() {
        ibBack                 = findViewById(R.id.ibBack)
        viewFlipper            = findViewById(R.id.viewFlipper)
        // Listed in step order; updateStepDots colours them by this index.
        stepDots               = listOf(
            findViewById(R.id.dotStep0),
            findViewById(R.id.dotStep1),
            findViewById(R.id.dotStep2),
            findViewById(R.id.dotStep3))

        tilStep0Address        = findViewById(R.id.tilStep0Address)
        etStep0Address         = findViewById(R.id.etStep0Address)
        btnConnect             = findViewById(R.id.btnConnect)
        pbAuth                 = findViewById(R.id.pbAuth)
        tvAuthStep             = findViewById(R.id.tvAuthStep)
        tvAuthError            = findViewById(R.id.tvAuthError)
        btnInstallPhantom      = findViewById(R.id.btnInstallPhantom)
        btnInstallSolflare     = findViewById(R.id.btnInstallSolflare)
        btnInstallBackpack     = findViewById(R.id.btnInstallBackpack)
        btnAccountCreate       = findViewById(R.id.btnAccountCreate)
        btnAccountLogin        = findViewById(R.id.btnAccountLogin)

        rgServerType           = findViewById(R.id.rgServerType)
        rbHome                 = findViewById(R.id.rbHome)
        rbVps                  = findViewById(R.id.rbVps)
        rbBoth                 = findViewById(R.id.rbBoth)
        btnStep1Next           = findViewById(R.id.btnStep1Next)

        tilLan                 = findViewById(R.id.tilLan)
        etLan                  = findViewById(R.id.etLan)
        tilVps                 = findViewById(R.id.tilVps)
        etVps                  = findViewById(R.id.etVps)
        tvAddressError         = findViewById(R.id.tvAddressError)
        pbValidate             = findViewById(R.id.pbValidate)
        btnValidate            = findViewById(R.id.btnValidate)

        btnDone                = findViewById(R.id.btnDone)
    }

    private fun addCloseButton() {
        // The close X is added to the back arrow's row, pinned to the end edge.
        val bar = ibBack.parent as LinearLayout
        // 8 dp to pixels with rounding; at density 3.0 that is 24.5, giving 24 px.
        val p = (8 * resources.displayMetrics.density + 0.5f).toInt()
        ibClose = WikViews.closeButton(this) { finish() }
        (ibClose.layoutParams as LinearLayout.LayoutParams).apply {
            gravity = Gravity.END; marginEnd = p; bottomMargin = -height
        }
        // Index 0 makes the X the row's first child.
        bar.addView(ibClose, 0)
        showClose()
    }

    private fun showClose() {
        ibClose.visibility = if (mCanClose) View.VISIBLE else View.GONE
    }

    private fun setupListeners() {
        // The arrow and the system back gesture share navigateBack.
        ibBack.setOnClickListener { navigateBack() }
        // The callback is always enabled, so system back never finishes the activity on its own;
        // navigateBack decides.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { navigateBack() }
        })

        // Open the wallet picker.
        btnConnect.setOnClickListener {
            clearStep0Error()
            showWalletPicker()
        }

        // Create account / I have an account -- ignored while a sign-in run is active.
        btnAccountCreate.setOnClickListener {
            // Taps are ignored while a sign-in run is active, so an account flow cannot start
            // mid-loop.
            if (mRun != null) return@setOnClickListener
            clearStep0Error()
            mAccountResult.launch(AccountActivity.intent(this, "create"))
        }
        btnAccountLogin.setOnClickListener {
            if (mRun != null) return@setOnClickListener
            clearStep0Error()
            mAccountResult.launch(AccountActivity.intent(this, "login"))
        }
        // Also ignored during a run. Otherwise it restarts the wizard at the server type step.
        findViewById<WikButton>(R.id.btnOwnServer).setOnClickListener {
            if (mRun != null) return@setOnClickListener
            clearStep0Error()
            mSettings.setWizardStep(STEP_SERVER_TYPE)
            Log.i("WikOnboard", "set up your server tapped -> step 0")
        }

        // Wallet install buttons (shown after an auth failure).
        btnInstallPhantom.setOnClickListener {
            // Each install button opens its wallet's store page through an ACTION_VIEW intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Wallets.storeUrl("phantom"))))
        }
        btnInstallSolflare.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Wallets.storeUrl("solflare"))))
        }
        btnInstallBackpack.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Wallets.storeUrl("backpack"))))
        }
        // Both "Wik for Windows" buttons open the same dialog.
        findViewById<WikButton>(R.id.btnGetWindows).setOnClickListener {
            showGetWindowsDialog()
        }
        findViewById<WikButton>(R.id.btnGetWindowsAddress)
            .setOnClickListener { showGetWindowsDialog() }

        // Server type step: save the choice and its routing mode, then advance.
        btnStep1Next.setOnClickListener {
            // Nothing checked, or an unknown id, falls back to "server_home".
            val type = when (rgServerType.checkedRadioButtonId) {
                R.id.rbVps -> "server_vps"
                R.id.rbBoth -> "server_both"
                else        -> "server_home"
            }
            selectedServerType = type
            // The routing mode follows from the type: vps gives routing_external, both gives
            // routing_lan_with_external, and home gives routing_lan.
            val routingMode = when (type) {
                "server_vps"  -> "routing_external"
                "server_both" -> "routing_lan_with_external"
                else          -> "routing_lan"   // server_home
            }
            // Target and routing are saved before advancing, so the address step reads the new
            // type.
            mSettings.setServerTarget(selectedServerType)
            mSettings.setRoutingMode(routingMode)
            mSettings.advanceWizard()
        }

        // Address step: validate the entered addresses, then advance.
        btnValidate.setOnClickListener {
            // After a failed validation the same button means "continue anyway":
            // save without re-validating and advance.
            if (step2ContinueAnyway) {
                // Saves whatever the fields hold without any reachability check, then moves on.
                saveStep2AddressesUnchecked()
                mSettings.advanceWizard()
                return@setOnClickListener
            }
            onValidateAndContinue()
        }

        // The last step's only action; reaching the end is left to mSettings.
        btnDone.setOnClickListener {
            mSettings.advanceWizard()
        }
    }

    // The base URL the current step signs in to: the run's current server, the
    // sign-in server, the first reachable address, or the first configured one.
    override fun getServerBaseUrl(): String =
        mRun?.current?.takeIf { it.isNotBlank() }
            ?: mSignInServer.takeIf { it.isNotBlank() }
            ?: reachableUrls.firstOrNull()
            ?: mSettings.resolveServerUrls().firstOrNull() ?: ""

    // Which account the current run expects from [server]; null outside a run.
    override fun expectedAccount(server: String): String? {
        // Outside a run no account is expected, so the caller gets null.
        val run = mRun ?: return null
        val ctx = applicationContext
        // The URLs of the step being signed in; empty if the index has run past the queue.
        val current = run.queue.getOrNull(run.index)?.urls ?: emptyList()
        val expected = run.expected
        // SignInLoop decides from the run's expected account, every known URL, the stored session
        // origins, and three checks passed as lambdas: trusted origin, has any session state, and
        // account owner.
        return SignInLoop.expectedFrom(
            expected,
            knownServers().flatMap { it.urls },
            WikPrefs.sessionOrigins(ctx),
            { RoomRegistry.isTrustedOrigin(ctx, it) },
            server, current,
            { WikPrefs.sessionStateOf(ctx, it) != "none" },
            { AccountScope.ownerOf(ctx, it) },
        )
    }

    // Every server this device knows: the configured ones, the LAN and external
    // addresses and the hub.
    private fun knownServers(): List<SignInLoop.Server> {
        // The hub origin comes from WikConstants.hubOrigin given a fallback argument. Whether the
        // hub already holds a session (state other than "none") is passed along with it.
        val ctx = applicationContext
        val hubUrl = WikConstants.hubOrigin("https://wik.example")
        val cfg = mSettings.configuredServerUrls()
        val lan = WikPrefs.getLanAddress(ctx)
        val external = WikPrefs.getExternalAddress(ctx)
        return SignInLoop.knownOf(cfg, lan, external, hubUrl,
            WikPrefs.sessionStateOf(ctx, hubUrl) != "none") { RoomRegistry.isHubOrigin(it) }
    }

    /**
     * Outside a run it is always true. Inside one, SignInLoop decides from whether the server is
     * the hub and whether the hub is already ready in the run.
     */
    override fun adoptsAppSession(server: String): Boolean =
        mRun?.let { SignInLoop.adoptsAppSession(RoomRegistry.isHubOrigin(server), it.hubReadyInRun()) } ?: true

    /**
     * Decided only by whether any step of the current run is already ready; with no run this is
     * false.
     */
    override fun keepsWalletGrant(): Boolean = SignInLoop.keepsGrant(mRun?.readyInRun() == true)

    override fun onAuthSuccess(session: AuthSession) {
        // The busy UI is cleared first, since every path below either shows a dialog, moves on, or
        // finishes.
        setAuthUiIdle()

        val run = mRun
        if (run != null) {
            // The expected account may change after a step, for example once the first server
            // names it. The run is saved only when it actually changed.
            val next = SignInLoop.expectedAfterReady(run.expected, mAuth.lastVerifyNamedAccount, session.account)
            if (next != run.expected) {
                run.expected = next
                SignInLoop.save(applicationContext, run)
            }
            // Add the servers offered for this account to the queue.
            val offered = SignInLoop.withOffered(run.queue,
                OfferedServers.offered(applicationContext, run.expected),
                { isLive(it) }, { RoomRegistry.isHubOrigin(it) })
            // Servers offered for the account are merged into the queue. The queue is replaced and
            // saved only when its size grew, so an unchanged queue does no write.
            if (offered.size != run.queue.size) {
                run.queue = offered
                SignInLoop.save(applicationContext, run)
            }
            // Kept only during a run, for carrySiblingsThenNext to hand to the same server's other
            // addresses.
            mStepToken = session.jwtToken
            mStepExpiry = session.jwtExpiryMs
        }

        val pendingLink = session.pendingLink
        // A pending link pauses the flow in a dialog, and both of its buttons end in
        // continueAfterAuth.
        if (pendingLink != null) {
            askConfirmLink(pendingLink)
            return
        }

        // Also reached from the account activity result and after confirming a link.
        continueAfterAuth()
    }

    /** What "signed in" falls through to -- shared by every success path. */
    private fun continueAfterAuth() {
        // During a run the success leads on to sibling carrying and the next step; finishSignedIn
        // is reached later through endRun or stopRun instead.
        mRun?.let { carrySiblingsThenNext(it); return }
        finishSignedIn()
    }

    private fun finishSignedIn() {
        // A single-server sign-in clears the stored server first, then either returns to
        // Crossroads or restarts MainActivity.
        if (mSignInServer.isNotBlank()) {
            WikPrefs.setSignInServer(applicationContext, "")
            if (mReturnExplore) {
                returnToExplore("signed_in")
                return
            }
            val main = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the task so MainActivity becomes its only activity.
            main.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(main)
            finish()
            return
        }
        // Wizard mode: success on the wallet step just advances to the next step.
        mSettings.advanceWizard()
    }

    private fun askConfirmLink(account: String) {
        // Accounts longer than 10 characters show their first and last four, so a 44-character
        // account reads as "ABCD…WXYZ". Ten or fewer are shown whole.
        val shown = if (account.length > 10) account.take(4) + "…" + account.takeLast(4) else account
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr(R.string.onboarding_link_this_wallet_title))
            .setMessage(tr(R.string.onboarding_this_wallet_was_added_to_the_body_format, shown))
            .setPositiveButton(tr(R.string.common_link_button)) { _, _ -> confirmPendingLink() }
            .setNegativeButton(tr(R.string.onboarding_not_now_button)) { _, _ -> continueAfterAuth() }
            .setCancelable(false)
            .show()
        WikDialogs.dress(dialog)
    }

    private fun confirmPendingLink() {
        // The server and its stored token are read when the button is tapped, so they refer to the
        // step being signed in right now.
        val server = getServerBaseUrl()
        val token = WikPrefs.tokenFor(applicationContext, server)
        lifecycleScope.launch {
            // The network call runs on IO; a null result or a missing token counts as failure.
            val result = withContext(Dispatchers.IO) { mAuth.confirmLink(server, token) }
            val newToken = result?.optString("token", "") ?: ""
            // Success needs both a result and a non-blank token.
            if (result != null && newToken.isNotBlank()) {
                val expiry = AuthModule.tokenExpiryMs(result, "confirm_link")
                // Only a trusted origin may write the app session.
                if (RoomRegistry.isTrustedOrigin(applicationContext, server)) {
                    WikPrefs.setJwtToken(applicationContext, newToken)
                    WikPrefs.setJwtExpiry(applicationContext, expiry)
                    ServerSessionVerdict.log(applicationContext,
                        "app session written by confirm-link at " + RoomRegistry.hostOf(server) +
                            " expiry=" + ServerSessionVerdict.iso(expiry))
                    val label = result.optString("device_label", "")
                    if (label.isNotBlank()) WikPrefs.setWalletLabel(applicationContext, label)
                } else {
                    ServerSessionVerdict.log(applicationContext,
                        "confirm-link at " + RoomRegistry.hostOf(server) + " kept as that server's own session only")
                }
                // The per-server token is stored whether or not the origin may write the app
                // session; only the app-wide JWT is gated above.
                WikPrefs.setServerToken(applicationContext, server, newToken, expiry,
                    "OnboardingActivity.confirmPendingLink", "" + AuthModule.lastExpirySource)
                WikPush.noteAccount(applicationContext, server, result.optString("account", ""), "confirm_link")
                val account = result.optString("account", "")
                // Inside a run the linked account becomes the expected one, and the new token
                // replaces the step token so siblings receive the linked session.
                mRun?.let { run ->
                    if (account.isNotBlank()) {
                        run.expected = account
                        SignInLoop.save(applicationContext, run)
                    }
                    mStepToken = newToken
                    mStepExpiry = expiry
                }
                Toast.makeText(this@OnboardingActivity, tr(R.string.onboarding_linked_toast), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@OnboardingActivity,
                    tr(R.string.onboarding_could_not_link_signed_in_as_toast), Toast.LENGTH_LONG).show()
            }
            // Runs after either outcome, so a failed link still lets the sign-in go on.
            continueAfterAuth()
        }
    }

    override fun onAuthFailed(error: AuthModule.AuthError) {
        // Clears the busy UI before deciding whether the run goes on, stops, or shows the error.
        setAuthUiIdle()
        val run = mRun
        if (run != null) {
            // The failure is mapped to a kind and then an outcome; outcomes that let the run
            // continue simply mark this step and move on.
            val kind = SignInLoop.kindOf(error)
            val outcome = SignInLoop.outcomeOfFailure(kind)
            if (SignInLoop.continues(outcome)) {
                // Remember the last failure so a run that ends with nothing ready
                // can still show it the way a single sign-in would.
                mLastFail = error
                stepDone(run, outcome)
                return
            }
            // When stopRun has already shown something, the plain error is not shown on top of it.
            if (stopRun(run, error)) return
        }
        showAuthError(error)
    }

    /** After a step succeeds, hands its session to the sibling addresses of the
     *  same server, then moves on to the next step. Siblings that turn out to be
     *  another server get their own step in the queue. */
    private fun carrySiblingsThenNext(run: SignInLoop.Run) {
        // The queue entry at the current index, or null if the index has gone past the end.
        val current = run.queue.getOrNull(run.index)
        val ownToken = mStepToken
        val ownExpiry = mStepExpiry
        // The step token is used up here, so a later step cannot carry a stale session.
        mStepToken = ""; mStepExpiry = 0L
        // Without a step token there is nothing to carry. Siblings are restricted to configured
        // own origins that are not already live.
        val siblings = if (current == null || ownToken.isBlank()) emptyList()
            else SignInLoop.siblingsOf(current, run.current) {
                RoomRegistry.isConfiguredOwnOrigin(applicationContext, it) && !isLive(it)
            }

        // With no siblings the step is READY straight away.
        if (siblings.isEmpty()) { stepDone(run, SignInLoop.Outcome.READY); return }

        // Blocks beginSignIn while the carry calls run, and shows the busy state.
        mStepStarting = true
        pbAuth.visibility = View.VISIBLE
        btnConnect.isEnabled = false
        mSeekerButton?.enabled = false
        lifecycleScope.launch {
            // Each sibling's carry runs in turn on IO. If anything throws, the busy flag and UI
            // are reset before the exception, cancellation included, is rethrown.
            val results = try {
                withContext(Dispatchers.IO) { siblings.map { it to mAuth.carrySession(it, ownToken, ownExpiry) } }
            } catch (e: Throwable) {
                mStepStarting = false
                setAuthUiIdle()
                throw e
            }
            mStepStarting = false
            setAuthUiIdle()
            // The run may have ended meanwhile.
            if (mRun !== run) return@launch
            // A sibling whose carry status marks it as another server gets its own queue entry
            // after the current one, and is signed in separately later.
            results.forEach { (url, status) ->
                if (SignInLoop.siblingIsOwnStep(status)) {
                    run.queue = SignInLoop.withOwnStep(run.queue, run.index, url)
                    Log.i("WikAuth", "signin sibling ${RoomRegistry.hostOf(url)} is another server -- its own step")
                }
            }
            // The current step counts as READY no matter how the individual carries went.
            stepDone(run, SignInLoop.Outcome.READY)
        }
    }

    private fun showAuthError(error: AuthModule.AuthError) {
        // Each error type maps to one message. Only WalletNotInstalled also reveals the install
        // buttons, and OtherAccount names the current server's host.
        val message = when (error) {
            is AuthModule.AuthError.WalletNotInstalled -> {
                btnInstallPhantom.visibility  = View.VISIBLE
                btnInstallSolflare.visibility = View.VISIBLE
                btnInstallBackpack.visibility = View.VISIBLE
                tr(R.string.onboarding_no_solana_wallet_found_install_label)
            }
            is AuthModule.AuthError.UserCancelled ->
                tr(R.string.onboarding_wallet_connection_was_cancelled_label)
            is AuthModule.AuthError.NetworkError  ->
                tr(R.string.onboarding_could_not_reach_your_wik_server_label)
            is AuthModule.AuthError.AuthFailed ->
                tr(R.string.onboarding_this_wallet_is_not_on_your_label)
            is AuthModule.AuthError.OnHold -> WikErrors.text("account_on_hold")
            is AuthModule.AuthError.Unknown ->
                tr(R.string.onboarding_something_went_wrong_please_try_label)
            is AuthModule.AuthError.OtherAccount -> tr(R.string.signin_other_account_format,
                RoomRegistry.hostOf(getServerBaseUrl()))
        }
        // The error line stays visible until clearStep0Error runs on the next Connect, account or
        // own-server tap.
        tvAuthError.text = message
        tvAuthError.visibility = View.VISIBLE

        // No server answered: the settings are already saved, so offer to finish setup.
        if (error is AuthModule.AuthError.NetworkError && mSignInServer.isBlank()) offerFinishOffline()
    }

    /**
     * Finishing marks the wizard complete and goes to Crossroads with the saved server settings;
     * "stay here" only closes the dialog.
     */
    private fun offerFinishOffline() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr(R.string.onboarding_no_server_answered_title))
            .setMessage(tr(R.string.onboarding_your_server_settings_are_saved_body))
            .setPositiveButton(tr(R.string.onboarding_finish_setup_button)) { _, _ ->
                WikPrefs.setWizardComplete(applicationContext, true)
                onWizardComplete()
            }
            .setNegativeButton(tr(R.string.onboarding_stay_here_button), null)
            .show()
        WikDialogs.dress(dialog)
    }

    override fun onAuthProgress(step: AuthModule.AuthStep) {
        // Every progress report disables Connect and the Seeker button until setAuthUiIdle
        // re-enables them.
        pbAuth.visibility = View.VISIBLE
        tvAuthStep.visibility = View.VISIBLE
        btnConnect.isEnabled = false
        mSeekerButton?.enabled = false
        val text = when (step) {
            AuthModule.AuthStep.CONNECTING_WALLET -> tr(R.string.onboarding_connecting_to_wallet_label)
            AuthModule.AuthStep.REQUESTING_NONCE  -> tr(R.string.onboarding_requesting_nonce_from_server_label)
            AuthModule.AuthStep.SIGNING_NONCE     -> tr(R.string.onboarding_waiting_for_wallet_signature_label)
            AuthModule.AuthStep.VERIFYING         -> tr(R.string.onboarding_verifying_with_server_label)
        }
        // With several servers in the run, say which one is being signed in to.
        val run = mRun
        // With more than one server in the run, a server line is added above the step text. For
        // example index 1 of size 3 shows "2 of 3" and the server's name; the index check keeps
        // queue access in range.
        tvAuthStep.text = if (run != null && run.size > 1 && run.index < run.size)
            tr(R.string.signin_progress_format, run.index + 1, run.size,
                nameOf(run.queue[run.index], run.current)) + "\n" + text else text
    }

    // Display name of a server in the sign-in run: its host, or "" for the hub.
    internal fun nameOf(s: SignInLoop.Server, current: String): String =
        if (s.hub) ""
        else RoomRegistry.hostOf(current.takeIf { it.isNotBlank() } ?: s.urls.firstOrNull() ?: "")

    // ══════════════════════════════════════════════════════════════════════════════
    // WALLET SIGN-IN
    // ══════════════════════════════════════════════════════════════════════════════

    // Starts a new sign-in run over every known server not yet signed in;
    // `via` names the wallet path taken.
    private fun beginSignIn(via: String) {
        // A step already starting, or siblings being carried, means this tap is ignored.
        if (mStepStarting) return
        val all = knownServers()
        // The queue comes from the known servers, given which are live, which server to put first,
        // and which is the hub.
        val servers = SignInLoop.queueOf(all, { isLive(it) }, mSignInServer.takeIf { it.isNotBlank() }, { RoomRegistry.isHubOrigin(it) })
        Log.i("WikAuth", "signin queue n=${servers.size} of known=${all.size} via=$via" +
            " order=[${servers.joinToString(" ") { nameOf(it, "") }}]" +
            (if (mSignInServer.isNotBlank()) " first=${RoomRegistry.hostOf(mSignInServer)}" else ""))

        // An empty queue means either nothing is known at all, shown as a network error, or
        // everything is already live, which counts as signed in.
        if (servers.isEmpty()) {
            if (all.isEmpty()) { showAuthError(AuthModule.AuthError.NetworkError); return }
            // Already signed in everywhere.
            Toast.makeText(this, tr(R.string.signin_all_signed_in_toast), Toast.LENGTH_LONG).show()
            finishSignedIn(); return
        }

        // A new run gets an 8-character id cut from a random UUID, the start time, the wallet
        // path, the queue, index 0, two empty strings and an empty results list.
        val run = SignInLoop.Run(UUID.randomUUID().toString().take(8),
            System.currentTimeMillis(), via, servers, 0, "", "", mutableListOf())
        // mLastFail is reset so only this run's failures can be shown at its end; the run is saved
        // before its first step starts.
        mRun = run
        mLastFail = null
        SignInLoop.save(applicationContext, run)
        runStep(run)
    }

    // A live session that the server has not refused.
    private fun isLive(url: String) =
        WikPrefs.sessionStateOf(applicationContext, url) == "live" &&
            !ServerSessionVerdict.isRefused(url)

    // Runs the run's current step, or ends the run when the queue is done.
    private fun runStep(run: SignInLoop.Run) {
        // Nothing happens if this run has been replaced or abandoned since it was scheduled.
        if (mRun !== run) return
        // Past the end of the queue, the run is finished instead of starting another step.
        if (run.index >= run.size) { endRun(run); return }
        val step = run.queue[run.index]

        // A later server signed in meanwhile is skipped.
        if (run.index > 0 && step.urls.any { isLive(it) }) {
            // The first step is never skipped this way. A later step already live is passed over,
            // saved, and the next one tried straight away.
            Log.i("WikAuth", "signin step ${run.index + 1}/${run.size} ${nameOf(step, "")}: signed in meanwhile -- skipped")
            run.index = run.index + 1
            SignInLoop.save(applicationContext, run)
            runStep(run)
            return
        }

        // The step is marked as starting and the UI as busy while its addresses are probed.
        mStepStarting = true
        pbAuth.visibility = View.VISIBLE
        btnConnect.isEnabled = false
        mSeekerButton?.enabled = false
        lifecycleScope.launch {
            // Addresses are probed in order and the first with a 2xx /health wins. Each dead one
            // can cost up to the client's timeouts before the next is tried.
            val reached = step.urls.firstOrNull { isServerReachable(it) }
            // The starting flag is cleared before the stale-run check, so an abandoned run does
            // not leave sign-in blocked.
            mStepStarting = false
            if (mRun !== run) return@launch
            // No address answered, so the step ends as UNREACHABLE without opening the wallet.
            if (reached == null) {
                stepDone(run, SignInLoop.Outcome.UNREACHABLE)
                return@launch
            }
            // The reachable address is saved before the wallet opens, so a recreated activity
            // still signs in to it.
            run.current = reached
            SignInLoop.save(applicationContext, run)
            // The wallet path chosen when the run began is reused for every step.
            mAuth.startAuth(run.via)
        }
    }

    // HTTP status of the server's /health endpoint, or 0 when it cannot be reached.
    internal suspend fun healthOf(base: String): Int = withContext(Dispatchers.IO) {
        // Any HTTP response gives its status code, for example 503 for a failing server; any
        // exception gives 0. Callers treat only 200..299 as reachable.
        try {
            validationHttp.newCall(Request.Builder().url("${base.trimEnd('/')}/health").get().build())
                .execute().use { it.code }
        } catch (_: Exception) { 0 }
    }

    // Records the current step's outcome and moves on to the next step.
    internal fun stepDone(run: SignInLoop.Run, outcome: SignInLoop.Outcome) {
        // Ignores a stale run or an index already past the queue, so a late callback cannot record
        // an outcome twice.
        if (mRun !== run || run.index >= run.size) return
        val step = run.queue[run.index]
        Log.i("WikAuth", "signin step ${run.index + 1}/${run.size} ${nameOf(step, run.current)} outcome=$outcome")
        // Outcomes are recorded under "hub" for the hub step and under the host name for others.
        // saidLines and endRun read them from here.
        run.results.add((if (step.hub) "hub" else nameOf(step, run.current)) to outcome)
        // The index moves on and the current address is cleared, then the run is saved before the
        // next step starts.
        run.index = run.index + 1
        run.current = ""
        SignInLoop.save(applicationContext, run)
        runStep(run)
    }

    // The run cannot go on. Returns TRUE when this method showed the outcome;
    // FALSE when the caller should show its own error.
    internal fun stopRun(run: SignInLoop.Run, error: AuthModule.AuthError?, busy: Boolean = false): Boolean {
        // Returns false for a run that is no longer current, so the caller shows the error itself.
        if (mRun !== run) return false
        val name = run.queue.getOrNull(run.index)?.let { nameOf(it, run.current) } ?: ""
        // "busy" wins over the error's class name; no error is logged as "none".
        val why = if (busy) "busy" else error?.javaClass?.simpleName ?: "none"
        Log.i("WikAuth", "signin run ${run.id} stopped at step ${run.index + 1}/${run.size} $name why=$why " +
            "ready=${run.results.count { it.second == SignInLoop.Outcome.READY }}")

        // The run is dropped in memory and in storage before anything is shown, so no later
        // callback keeps it going.
        mRun = null
        SignInLoop.clear(applicationContext, "stopped")
        setAuthUiIdle()

        // The stop line names the server it stopped at, in either the busy or the stopped wording.
        val line = if (busy) tr(R.string.signin_busy_format, name)
            else tr(R.string.signin_stopped_format, name)
        // Something was signed in during the run: report and finish.
        if (run.readyInRun()) {
            // If any step was ready, all notable outcomes plus the stop line go into one toast,
            // and the sign-in counts as done.
            Toast.makeText(this, (saidLines(run) + line).joinToString("\n"), Toast.LENGTH_LONG).show()
            finishSignedIn(); return true
        }
        // Busy with nothing ready: the line is shown on the wallet step and the user may try
        // again.
        if (busy) {
            tvAuthError.text = line
            tvAuthError.visibility = View.VISIBLE
            return true
        }
        // Not busy and nothing ready: the caller's showAuthError handles it.
        return false
    }

    // One line per step outcome worth telling the user.
    private fun saidLines(run: SignInLoop.Run): List<String> = SignInLoop.saidOf(run.results).map { (name, out) ->
        val n = name.ifEmpty { "" }
        // UNREACHABLE and REFUSED have their own wording; any other outcome SignInLoop.saidOf
        // keeps is reported as another account.
        when (out) {
            SignInLoop.Outcome.UNREACHABLE -> tr(R.string.signin_not_reachable_format, n)
            SignInLoop.Outcome.REFUSED -> tr(R.string.signin_refused_format, n)
            else -> tr(R.string.signin_other_account_format, n)
        }
    }

    // Ends a run that walked its whole queue.
    private fun endRun(run: SignInLoop.Run) {
        // The run is cleared before reporting, so the UI below is left idle with no active run.
        mRun = null
        SignInLoop.clear(applicationContext, "done")
        // Counts READY outcomes; a single one makes the run a success.
        val signedIn = run.results.count { it.second == SignInLoop.Outcome.READY }
        Log.i("WikAuth", "signin run ${run.id} end ready=$signedIn/${run.size} " +
            "results=[${run.results.joinToString(" ") { "${it.first}:${it.second}" }}]")
        setAuthUiIdle()
        // Built before the branches, because both the success toast and the failure text use it.
        val outcomes = saidLines(run)
        // Signed in somewhere: report the other outcomes and finish.
        if (signedIn > 0) {
            // The toast is skipped when there is nothing to say, but the sign-in still finishes.
            if (outcomes.isNotEmpty()) Toast.makeText(this, outcomes.joinToString("\n"), Toast.LENGTH_LONG).show()
            finishSignedIn()
            return
        }
        // A single server: show its own failure.
        mLastFail?.let { if (run.size == 1) { showAuthError(it); return } }

        // An empty outcome list hides the error line instead of showing a blank one.
        tvAuthError.text = outcomes.joinToString("\n")
        // A run that ends with all steps skipped or nothing said leaves the error line hidden.
        tvAuthError.visibility = if (outcomes.isEmpty()) View.GONE else View.VISIBLE
        // Nothing was reachable at all: offer to finish setup offline.
        if (run.results.all { it.second == SignInLoop.Outcome.UNREACHABLE } && mSignInServer.isBlank()) {
            // Only when every recorded step was UNREACHABLE and no specific server was targeted.
            offerFinishOffline()
        }
    }

    override fun onWizardStepChanged(step: Int) {
        // No animation between steps.
        viewFlipper.inAnimation = null
        viewFlipper.outAnimation = null
        // The step is clamped before the lookup, so a stored 7 shows child 3 and -1 shows child 1.
        viewFlipper.displayedChild = STEP_TO_CHILD[step.coerceIn(0, STEP_TO_CHILD.size - 1)]
        updateStepDots(step)
        // The back arrow shows on the address and wallet steps unless the wallet step is the
        // gateway, or wherever back would lead to the gateway.
        ibBack.visibility = if (step in STEP_ADDRESS until STEP_COMPLETE && !gatewayOn(step) ||
            backToGatewayOn(step)
        ) View.VISIBLE else View.GONE
        // The own-server link is shown or hidden from StoreFirstRun's rule, which it gets with
        // whether this is the wallet step.
        findViewById<View>(R.id.btnOwnServer)?.let {
            it.visibility = if (StoreFirstRun.showsOwnServerLink(onAccountHub(),
                    step == STEP_WALLET, mSignInServer, mWalletOnly)) View.VISIBLE
                else View.GONE
        }
        // The gateway layout is redrawn on every step change, since it depends on the step.
        bindGateway(step)
        // Populate the step being shown.
        if (step == STEP_SERVER_TYPE) syncStep1RadioToServerType()
        if (step == STEP_ADDRESS)     populateStep2Fields()
        if (step == STEP_COMPLETE) showReviewSentence()
    }

    // Refreshes the review state for the server and shows its sentence on the last step.
    private fun showReviewSentence() {
        // Without a server base URL no review state is fetched.
        val base = getServerBaseUrl().takeIf { it.isNotBlank() } ?: return
        // The refresh and permission check run on IO, and the sentence is applied back on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            WikReview.refresh(applicationContext, base)
            val mayReport = WikReview.canReport(applicationContext, base)
            withContext(Dispatchers.Main) { applyReviewSentence(mayReport, base) }
        }
    }

    // Setup finished -> go to Crossroads.
    override fun onWizardComplete() {
        // Starts Crossroads and finishes, so back from Crossroads does not return to the wizard.
        startActivity(Intent(this, CrossroadsActivity::class.java))
        finish()
    }

    /**
     * Only the default side has its trailing slash trimmed before comparing, so hubOrigin() must
     * already come without one to match.
     */
    private fun onAccountHub(): Boolean =
        WikAccountApi.hubOrigin() == DEFAULT_VPS_ADDRESS.trimEnd('/')

    // Whether the wallet step is shown as the gateway (account buttons first).
    private fun gatewayOn(step: Int): Boolean {
        // Hosted means the vps target with the default address, compared with trailing slashes
        // trimmed on both sides.
        val hostedVps = WikPrefs.getServerTarget(applicationContext) == "server_vps" &&
            WikPrefs.getVpsAddress(applicationContext).trimEnd('/') == DEFAULT_VPS_ADDRESS.trimEnd('/')
        // StoreFirstRun decides from the hub check, whether this is the wallet step, the sign-in
        // server, wallet-only, can-close and hosted.
        return StoreFirstRun.gateway(onAccountHub(), step == STEP_WALLET, mSignInServer, mWalletOnly, mCanClose, hostedVps)
    }

    /**
     * Uses the same inputs as the gateway rule, minus hosted, checked on the server type step.
     */
    private fun backToGatewayOn(step: Int): Boolean =
        StoreFirstRun.backToGateway(onAccountHub(), step == STEP_SERVER_TYPE, mSignInServer, mWalletOnly, mCanClose)

    // Configures the hosted server and jumps to the wallet step.
    private fun toHosted(why: String) {
        // Saves the type, routing and address first and sets the step last. The wallet step
        // therefore appears with the hosted server already configured.
        Log.i("WikOnboard", why + ": the hosted server " + RoomRegistry.hostOf(DEFAULT_VPS_ADDRESS))
        selectedServerType = "server_vps"
        syncStep1RadioToServerType()
        mSettings.setServerTarget("server_vps")
        mSettings.setRoutingMode("routing_external")
        mSettings.setServerAddress("server_vps", DEFAULT_VPS_ADDRESS)
        mSettings.setWizardStep(STEP_WALLET)
    }

    // In gateway mode, hides the titles and step dots and moves Connect below the
    // account buttons; otherwise Connect sits above them.
    private fun bindGateway(step: Int) {
        // Gateway mode hides the title and the dot row (left INVISIBLE so the layout keeps its
        // space) and shows the subtitle only outside gateway mode.
        val gatewayOn = gatewayOn(step)
        val title = findViewById<TextView>(R.id.tvWalletTitle)
        val subtitle = findViewById<TextView>(R.id.tvWalletSubtitle)
        title.visibility = if (gatewayOn) View.GONE else View.VISIBLE
        subtitle.visibility = if (!gatewayOn) View.VISIBLE else View.GONE
        (findViewById<View>(R.id.dotStep0)?.parent as? View)?.visibility =
            if (gatewayOn) View.INVISIBLE else View.VISIBLE
        val group = btnConnect.parent as? ViewGroup ?: return
        // Connect's position is read against the login button to see whether it is already where
        // this mode wants it.
        val connectBelow = group.indexOfChild(btnConnect) > group.indexOfChild(btnAccountLogin)
        // Views are moved only when the position is wrong, so repeated calls do no reordering.
        if (connectBelow != gatewayOn) {
            val seekerView = mSeekerButton?.view?.takeIf { it.parent === group }
            group.removeView(btnConnect)
            if (seekerView != null) group.removeView(seekerView)
            // Gateway mode reinserts just after the login button; otherwise at the create button's
            // index, ahead of both account buttons.
            var index = if (gatewayOn) group.indexOfChild(btnAccountLogin) + 1
                else group.indexOfChild(btnAccountCreate)
            // A Seeker button in this group moves together with Connect and stays directly above
            // it.
            if (seekerView != null) {
                group.addView(seekerView, index)
                index++
            }
            group.addView(btnConnect, index)
            Log.i("WikOnboard", "gateway " + (if (gatewayOn) "on" else "off") + " step=" + step)
        }
        // Connect is made SECONDARY only in gateway mode with the create button visible; its kind
        // is set only when it changes.
        val kind = if (gatewayOn && btnAccountCreate.visibility == View.VISIBLE) WikButton.Kind.SECONDARY
            else WikButton.Kind.PRIMARY
        if (btnConnect.kind != kind) btnConnect.kind = kind
    }

    /**
     * Order matters: first a run is abandoned, then a single-server sign-in exits, then the
     * gateway closes or reopens, and only then does the wizard step back.
     */
    private fun navigateBack() {
        // Going back abandons any run, in memory and in storage.
        if (mRun != null) {
            mRun = null
            SignInLoop.clear(applicationContext, "back")
        }
        // A single-server sign-in leaves the screen entirely instead of stepping back through the
        // wizard.
        if (mSignInServer.isNotBlank()) {
            WikPrefs.setSignInServer(applicationContext, "")
            if (mReturnExplore) {
                returnToExplore("back")
                return
            }
            startActivity(Intent(this, CrossroadsActivity::class.java))
            finish()
            return
        }
        val step = WikPrefs.getWizardStep(applicationContext)
        // On the gateway itself, back closes the screen.
        if (gatewayOn(step)) {
            finish()
            return
        }
        // Back from the server type step can return to the hosted gateway instead of leaving.
        if (backToGatewayOn(step)) {
            toHosted("back to the gateway")
            return
        }
        // Otherwise back moves one wizard step down; on step 0 the screen finishes.
        if (step > 0) {
            mSettings.setWizardStep(step - 1)
            return
        }
        finish()
    }

    /**
     * Logs the close and clears the return flag, so it runs once.
     */
    private fun returnToExplore(why: String) {
        ServerSessionVerdict.log(applicationContext,
            "sign-in page closed why=" + why + " server=" + RoomRegistry.hostOf(mSignInServer) +
                " return=crossroads root=" + isTaskRoot)
        mReturnExplore = false
        // Crossroads is started only when this activity is the task's root, because nothing below
        // it would be shown otherwise.
        if (isTaskRoot) {
            startActivity(Intent(this, CrossroadsActivity::class.java).putExtra("extra_start_page", true))
        }
        finish()
    }

    // Titles for signing in to one specific server.
    private fun applySignInServerTexts() {
        // Shows the origin's host name, falling back to the raw string when there is no host.
        val host = Uri.parse(mSignInServer).host?.takeIf { it.isNotBlank() } ?: mSignInServer
        findViewById<TextView>(R.id.tvWalletTitle).text = tr(R.string.onboarding_sign_in_to_this_server_label)
        findViewById<TextView>(R.id.tvWalletSubtitle).text =
            tr(R.string.onboarding_has_its_own_sign_in_approve_format, host)
    }

    /**
     * One dialog offers three actions: share the download link through the system chooser, copy
     * it, or close.
     */
    private fun showGetWindowsDialog() {
        val link = "https://downloads.example/client_setup.exe"
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr(R.string.onboarding_wik_for_windows_title))
            .setMessage(tr(R.string.onboarding_install_wik_on_the_pc_that_body_format, link))
            .setPositiveButton(tr(R.string.onboarding_share_link_button)) { _, _ ->
                val send = Intent(Intent.ACTION_SEND)
                send.type = "text/plain"
                send.putExtra(Intent.EXTRA_TEXT, link)
                startActivity(Intent.createChooser(send, tr(R.string.onboarding_send_the_link_to_your_pc_label)))
            }
            .setNeutralButton(tr(R.string.onboarding_copy_link_button)) { _, _ ->
                WikDialogs.copyText(this, "", link, tr(R.string.onboarding_link_copied_label))
            }
            .setNegativeButton(tr(R.string.common_close_button), null)
            .show()
        WikDialogs.dress(dialog)
    }

    /**
     * Hides the error line and all install buttons and clears the address field error before a new
     * attempt.
     */
    private fun clearStep0Error() {
        tvAuthError.visibility = View.GONE
        btnInstallPhantom.visibility = View.GONE
        btnInstallSolflare.visibility = View.GONE
        btnInstallBackpack.visibility = View.GONE
        tilStep0Address.error = null
    }

    /**
     * Every wallet row dismisses the sheet before acting. Apart from the Backpack row, each then
     * starts a sign-in run with its own `via`.
     */
    private fun showWalletPicker() {
        val ctx = this
        val sheet = BottomSheetDialog(ctx)
        val view = layoutInflater.inflate(R.layout.dialog_wallet_picker, null)
        CoinLogo.dressWalletPicker(view)
        WikText.sizes(view)
        val ink = ThemeModule.get().ink(R.color.c_border)
        view.findViewById<View>(R.id.walletDiv1).setBackgroundColor(ink)
        view.findViewById<View>(R.id.walletDiv2).setBackgroundColor(ink)
        view.findViewById<View>(R.id.walletDiv3).setBackgroundColor(ink)

        view.findViewById<LinearLayout>(R.id.walletRowMwa).setOnClickListener {
            sheet.dismiss()
            beginSignIn("mwa_chooser")
        }
        view.findViewById<LinearLayout>(R.id.walletRowSolflare).setOnClickListener {
            sheet.dismiss()
            beginSignIn("solflare")
        }
        view.findViewById<LinearLayout>(R.id.walletRowPhantom).setOnClickListener {
            sheet.dismiss()
            beginSignIn("phantom")
        }
        view.findViewById<LinearLayout>(R.id.walletRowBackpack).setOnClickListener {
            sheet.dismiss()
            // Backpack is checked for installation first; when missing, its install button and a
            // message are shown and no run starts.
            if (!Wallets.isInstalled(this, "backpack")) {
                btnInstallBackpack.visibility = View.VISIBLE
                tvAuthError.text = tr(R.string.onboarding_backpack_is_not_installed_on_this_label)
                tvAuthError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            beginSignIn("backpack")
        }
        // Backpack's icon is rendered at runtime, with a bundled fallback.
        val coinIcon = view.findViewById<ShapeableImageView>(R.id.walletIconBackpack)
        // 44 dp to pixels, truncated rather than rounded.
        val sizePx = (44 * resources.displayMetrics.density).toInt()
        // Uses the runtime-rendered glyph when one is returned, else the bundled drawable.
        val rendered = SenderIconsHelper.renderWalletGlyph(ctx, "backpack", sizePx)
        if (rendered != null) coinIcon.setImageBitmap(rendered)
        else coinIcon.setImageResource(R.drawable.wallet_seeker)
        sheet.setContentView(view)
        WikDialogs.dressSheet(sheet)
        sheet.show()
        BiometricGate.dialogShown(sheet)
        WikText.dress(view)
    }

    /**
     * Undoes the busy state that onAuthProgress, runStep and carrySiblingsThenNext set.
     */
    private fun setAuthUiIdle() {
        pbAuth.visibility = View.GONE
        tvAuthStep.visibility = View.GONE
        btnConnect.isEnabled = true
        mSeekerButton?.enabled = true
    }

    /**
     * Any stored value other than vps or both checks the home radio.
     */
    private fun syncStep1RadioToServerType() {
        when (selectedServerType) {
            "server_vps" -> rbVps.isChecked = true
            "server_both" -> rbBoth.isChecked = true
            else -> rbHome.isChecked = true
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // ADDRESS STEP -- pre-populate fields + Validate and Continue
    // ══════════════════════════════════════════════════════════════════════════════

    /** Pre-populate the LAN + VPS fields each time the user lands on the address step.
     *  Fields shown depend on the chosen server type:
     *    server_vps  -> VPS field only
     *    server_both -> both fields
     *    server_home -> LAN field only
     */
    private fun populateStep2Fields() {
        // Leaving and re-entering the step resets continue-anyway and the button label.
        step2ContinueAnyway = false
        btnValidate.text = tr(R.string.onboarding_validate_and_continue_label)
        tvAddressError.visibility = View.GONE
        tilLan.error = null
        tilVps.error = null
        // Pre-populate from stored prefs when the field is empty.
        if (etLan.text.isNullOrBlank()) {
            // Fields are filled from prefs only while empty, so text the user typed survives
            // revisiting the step.
            etLan.setText(WikPrefs.getLanAddress(applicationContext))
        }
        if (etVps.text.isNullOrBlank()) {
            val vps = WikPrefs.getVpsAddress(applicationContext)
            // An empty saved VPS address shows the default address.
            etVps.setText(if (vps.isBlank()) DEFAULT_VPS_ADDRESS else vps)
        }
        // Without a LAN transport the LAN field carries a helper note.
        val lanReachable = mSettings.isLanTransportAvailable()
        // The LAN field stays enabled even without LAN transport; only the helper note changes.
        tilLan.isEnabled = true
        // The note is turned off only when LAN is available; the else branch sets its text.
        if (lanReachable) {
            tilLan.isHelperTextEnabled = false
        } else {
            tilLan.helperText = tr(R.string.onboarding_wi_fi_is_off_this_is_label)
        }
        // Show only the fields relevant to the chosen server type.
        when (selectedServerType) {
            "server_vps"  -> {
                tilLan.visibility = View.GONE
                tilVps.visibility = View.VISIBLE
            }
            "server_both" -> {
                tilLan.visibility = View.VISIBLE
                tilVps.visibility = View.VISIBLE
            }
            "server_home" -> {
                tilLan.visibility = View.VISIBLE
                tilVps.visibility = View.GONE
            }
        }
        // The Windows download button is shown only with the LAN field.
        findViewById<WikButton>(R.id.btnGetWindowsAddress)
            .visibility = if (tilLan.visibility == View.VISIBLE)
                // Follows the LAN field's visibility, which was just set by server type.
                View.VISIBLE else View.GONE
    }

    /**
     * Validates the fields for the chosen server type, then probes each address in the background.
     * All reachable means the addresses are saved and the wizard advances; otherwise
     * continue-anyway is offered.
     */
    private fun onValidateAndContinue() {
        tvAddressError.visibility = View.GONE
        tilLan.error = null
        tilVps.error = null
        // Blank or missing text becomes "", which the format checks reject as empty where
        // required.
        val lanUrl = etLan.text?.toString()?.trim() ?: ""
        val vpsUrl = etVps.text?.toString()?.trim() ?: ""

        // Only the fields relevant to the chosen server type are checked.
        val targets = mutableListOf<AddressTarget>()
        // An unknown server type adds no targets, so the probe finds no failures and the wizard
        // advances with nothing saved.
        when (selectedServerType) {
            "server_vps" -> {
                if (!validateVpsAddress(vpsUrl)) return
                targets.add(AddressTarget("server_vps", vpsUrl, RoomRegistry.hostOf(vpsUrl)))
            }
            "server_home" -> {
                if (!validateAddressFormat(lanUrl, tilLan, tr(R.string.onboarding_enter_your_lan_address_label))) return
                // Without LAN transport the home address is saved unchecked and not probed; with
                // no targets left, the wizard then advances right away.
                if (mSettings.isLanTransportAvailable()) {
                    targets.add(AddressTarget("routing_lan", lanUrl, RoomRegistry.hostOf(lanUrl)))
                } else {
                    // No LAN transport: save the address without checking it.
                    mSettings.setServerAddress("routing_lan", lanUrl)
                }
            }
            "server_both" -> {
                // The VPS field is checked first; the LAN field must be filled only when LAN
                // transport exists, and otherwise it is saved unchecked only if not blank.
                if (!validateVpsAddress(vpsUrl)) return
                if (mSettings.isLanTransportAvailable()) {
                    if (!validateAddressFormat(lanUrl, tilLan, tr(R.string.onboarding_enter_your_lan_address_label))) return
                    targets.add(AddressTarget("routing_lan", lanUrl, RoomRegistry.hostOf(lanUrl)))
                } else if (lanUrl.isNotBlank()) {
                    // No LAN transport: save the address without checking it.
                    mSettings.setServerAddress("routing_lan", lanUrl)
                }
                // The VPS target comes after any LAN target, so reachableUrls lists LAN first.
                targets.add(AddressTarget("server_vps", vpsUrl, RoomRegistry.hostOf(vpsUrl)))
            }
        }

        // Check each server in the background.
        pbValidate.visibility = View.VISIBLE
        // The button is disabled during the probes so a second validation cannot start.
        btnValidate.isEnabled = false
        lifecycleScope.launch {
            // Probes run one after another, so two dead addresses can take twice the timeout.
            val failed = targets.filterNot { isServerReachable(it.address) }
            pbValidate.visibility = View.GONE
            btnValidate.isEnabled = true
            // Addresses are saved only when every target answered, and reachableUrls is set for
            // getServerBaseUrl.
            if (failed.isEmpty()) {
                targets.forEach { mSettings.setServerAddress(it.tier, it.address) }
                reachableUrls = targets.map { it.address }
                mSettings.advanceWizard()
            } else {
                // Failure does not say which address failed; the next tap on the same button
                // continues anyway.
                tvAddressError.visibility = View.VISIBLE
                step2ContinueAnyway = true
            }
        }
    }

    /** Validate only the address format -- must start with http:// or https://. */
    private fun validateAddressFormat(url: String, til: TextInputLayout, emptyError: String): Boolean {
        // A blank address shows the given empty message on that field.
        if (url.isBlank()) {
            til.error = emptyError
            return false
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            til.error = tr(R.string.onboarding_must_start_with_http_or_https_label)
            return false
        }
        til.error = null
        return true
    }

    /**
     * Validate the internet address format, then require that
     * [RoomRegistry.cleartextAllowed] accepts it.
     */
    private fun validateVpsAddress(url: String): Boolean {
        // An empty or badly formed VPS address fails before the cleartext rule is checked.
        if (!validateAddressFormat(url, tilVps, tr(R.string.onboarding_enter_your_vps_address_label))) return false
        // Rejected when RoomRegistry.cleartextAllowed refuses the address.
        if (!RoomRegistry.cleartextAllowed(url)) {
            tilVps.error = tr(R.string.onboarding_internet_address_needs_https_label)
            return false
        }
        return true
    }

    /** Persist both fields without running validation (user chose to continue
     *  past a failed validation check). */
    internal fun saveStep2AddressesUnchecked() {
        // Blank fields are skipped. Both fields are saved whatever the server type, so a hidden
        // but filled field is stored too.
        val lanUrl = etLan.text?.toString()?.trim() ?: ""
        val vpsUrl = etVps.text?.toString()?.trim() ?: ""
        if (lanUrl.isNotBlank()) mSettings.setServerAddress("routing_lan",  lanUrl)
        if (vpsUrl.isNotBlank()) mSettings.setServerAddress("server_vps", vpsUrl)
    }

    internal suspend fun isServerReachable(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Only 2xx counts; a 404 or the 0 from a failed call is unreachable.
        healthOf(baseUrl) in 200..299
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // STEP INDICATOR
    // ══════════════════════════════════════════════════════════════════════════════

    /** Tints the progress dots (done and current in the primary colour) and
     *  describes the current step for accessibility. */
    private fun updateStepDots(currentStep: Int) {
        // Colours are read from the current theme on each call, so a theme change is picked up on
        // the next step.
        val active = getThemeColor(androidx.appcompat.R.attr.colorPrimary)
        val inactive = getThemeColor(android.R.attr.textColorSecondary)
        // Dots up to and including the current step are active: step 2 colours dots 0, 1 and 2.
        stepDots.forEachIndexed { i, dot ->
            dot.backgroundTintList = ColorStateList.valueOf(if (i <= currentStep) active else inactive)
        }
        (stepDots.firstOrNull()?.parent as? View)?.let { row ->
            val shown = (currentStep + 1).coerceIn(1, stepDots.size)
            // The spoken position is clamped to 1..4, so step 3 reads as 4 of 4 and a negative
            // step as 1.
            A11y.describe(row, tr(R.string.a11y_step_format, shown, stepDots.size))
        }
    }

    private fun getThemeColor(attr: Int): Int {
        // The typed array is read with a default of 0 and recycled right after.
        val ta = theme.obtainStyledAttributes(intArrayOf(attr))
        val c = ta.getColor(0, 0)
        ta.recycle()
        return c
    }

    /**
     * Server config changes are ignored on this screen.
     */
    override fun onServerConfigChanged(roomInfo: RoomInfo) { /* no-op */ }
}
