/*
 * Runs the sign-in screen. When neither a saved account nor a saved session exists, or the intent
 * forces it, the screen offers email and password sign-in, a device-link dialog with a QR code and
 * countdown, and a dialog for accounts without a licence. onCreate applies the theme, creates the
 * two stores and may first switch to a start profile, returning early with profileSwitching set.
 * Otherwise it calls initLoginScreen, which either forwards at once through navigateNext or
 * inflates and wires the form. The device-link coroutines live in pollJob and countdownJob and are
 * torn down by cancelDialogJobs. SupportUtils.initialized is set in onStart and cleared in onStop
 * and navigateNext.
 */
package tv.mitalin.iptv.ui.login

import app.cast.ClickHandler
import app.compat.StreamHelper
import app.dispatch.DispatchingCallback
import app.host.HostActivity
import app.addon.ui.RemoteKeyListener
import app.addon.ui.SearchEditorActionListener
import app.ui.LayoutFactory
import app.login.loginFetchTask
import app.login.DialogActionLambda
import app.login.LoginClickListener
import app.login.pollDeviceLink
import app.login.LoginLambda
import app.login.startLinkCodeCountdown
import app.login.SignInTask
import app.player.TvTaskHelper
import app.remote.CallbackClickListener
import app.remote.EditorActionHandler
import app.remote.FocusChangeDispatcher
import app.epg2.DeferredAction
import app.kotlin.AppHelpers
import app.kotlin.SupportUtils
import app.tracking.DispatchLambda2
import app.ui.AppearanceHelper
import app.ui.DialogDismissHandler
import app.ui.DialogHelper
import app.ui.PxConverter
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.DeviceLink
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import app.settings.PlaylistSetupDialog
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.DisplayHelper

class LoginActivity : HostActivity() {
    /**
     * Assigned in onCreate before initLoginScreen runs. Reading it or account before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefsManager: AccountPrefs
    lateinit var account: AccountSessionStore
    /**
     * Checked at the top of submitCredentials so a second tap or editor action is dropped while a
     * sign-in coroutine is running.
     */
    var loginInProgress = false
    var dialogOpen = false
    /**
     * Holds only the device-link dialog, set by showDeviceLinkDialog. The free-mode dialog is not
     * tracked here, so cancelDialogJobs does not dismiss it.
     */
    var currentDialog: Dialog? = null
    /**
     * Both jobs are launched in lifecycleScope by bindLinkCodeDialog. They are cancelled and
     * nulled by cancelDialogJobs, and cancelled again before each new bind so only one countdown
     * and one poll run at a time.
     */
    var pollJob: Job? = null
    var countdownJob: Job? = null

    /**
     * Each lambda runs once, on the first read of value. The cast throws ClassCastException if the
     * lambda returns any other type.
     */
    val startupLazy: Lazy<AccountApiClient> = lazy { LoginLambda(this, 1).invoke() as AccountApiClient }
    val stateLazy: Lazy<PlaylistSetupDialog> = lazy { LoginLambda(this, 0).invoke() as PlaylistSetupDialog }
    /**
     * Set in onCreate when a profile switch is launched. While it is true, onStart leaves
     * SupportUtils.initialized untouched.
     */
    var profileSwitching = false
    var emailFieldId: Int = R.id.login_email
    /**
     * Registered in a property initializer, so it happens during construction, before the activity
     * reaches STARTED, as registerForActivityResult requires.
     */
    val profileResultLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DispatchingCallback(7, this)::onActivityResult)

    fun applyResponsiveLayout() {
        // Returns quietly when the current content has no card, for example before setContentView
        // has inflated the login layout.
        val card = findViewById<LinearLayout?>(R.id.login_card) ?: return
        // Wrap the card in a ScrollView once so it can scroll on small screens.
        if (card.parent !is ScrollView) {
            val parent = card.parent as ViewGroup
            // The card is re-inserted at its old index so its siblings keep their order.
            val index = parent.indexOfChild(card)
            parent.removeView(card)
            val scrollView = ScrollView(this).apply {
                // Fill-viewport stretches a short card to the ScrollView's full height, while a
                // tall card still scrolls.
                isFillViewport = true
                addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            parent.addView(scrollView, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val isPortrait = DisplayHelper.isPortrait(this)
        // Inside the ScrollView the card carries FrameLayout params, because ScrollView is a
        // FrameLayout. A card with any other params type keeps its size and gravity.
        val layoutParams = card.layoutParams as? FrameLayout.LayoutParams
        if (layoutParams != null) {
            if (DisplayHelper.isMediumOrLarger(this)) {
                // Caps the card at 520dp in portrait or 920dp in landscape, but never wider than
                // the screen. For example, a 1200px-wide screen at density 2 gives a 1840px cap,
                // so the width becomes 1200px.
                val maxWidth = DisplayHelper.dpToPx(this, if (isPortrait) 520 else 920)
                layoutParams.width = minOf(DisplayHelper.getScreenWidth(this), maxWidth)
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            } else {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.gravity = Gravity.NO_GRAVITY
            }
            card.layoutParams = layoutParams
        }
        // Padding is 20dp in portrait and 28dp in landscape, applied equally on all four sides.
        val padding = DisplayHelper.dpToPx(this, if (isPortrait) 20 else 28)
        card.setPadding(padding, padding, padding, padding)
        // Portrait stacks the card's children top to bottom; landscape lays them side by side as
        // columns.
        card.orientation = if (isPortrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Child 1 is the divider between the two columns; the other children share the space.
        for (index in 0 until card.childCount) {
            val child = card.getChildAt(index)
            val params = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            // In portrait every child is full width with no weight. The divider becomes a 1dp
            // horizontal line with 20dp above and below.
            if (isPortrait) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.weight = 0f
                if (index == 1) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
                    params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt(), 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt())
                }
            } else if (index == 1) {
                // In landscape the divider becomes a 1dp vertical line spanning the height, with
                // 24dp on each side.
                params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt()
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                params.weight = 0f
                params.setMargins(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt(), 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt(), 0)
            } else {
                // A zero width with weight 1 makes the non-divider columns share the width left
                // after the divider. With two columns, each takes half.
                params.width = 0
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.weight = 1f
            }
            if (child is LinearLayout) {
                // Inner padding of the column layouts is cleared, so spacing comes from the card
                // padding and divider margins alone.
                child.setPadding(0, 0, 0, 0)
                // Only in the child at index 2 are the EditText and Button children stretched to
                // full width.
                if (index == 2) {
                    for (inputIndex in 0 until child.childCount) {
                        val inputView = child.getChildAt(inputIndex)
                        if (inputView is EditText || inputView is Button) {
                            val inputParams = inputView.layoutParams
                            inputParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                            inputView.layoutParams = inputParams
                        }
                    }
                }
            }
            // Params are set back on the child even when mutated in place, so the view requests a
            // new layout pass.
            child.layoutParams = params
        }
    }

    fun initLoginScreen() {
        // Unless the intent forces the form, a stored account or a saved session sends the user
        // straight onward, before any layout is inflated.
        if (!intent.getBooleanExtra("force_account_login", false)) {
            if (prefsManager.loadAccount() != null) {
                navigateNext()
                return
            }
            if (account.readSession() != null) {
                navigateNext()
                return
            }
        }
        // The form is inflated only when the activity stays on the login screen.
        setContentView(R.layout.activity_login)
        if (DisplayHelper.isNotTelevision(this)) {
            applyResponsiveLayout()
            DisplayHelper.applyContentInsets(this, true)
        }
        val backButton = findViewById<Button>(R.id.login_local_playlist_button)
        val primaryButton = findViewById<Button>(R.id.login_sign_in_button)
        val secondaryButton = findViewById<Button>(R.id.login_device_link_button)
        val emailInput = findViewById<EditText>(R.id.login_email)
        val passwordInput = findViewById<EditText>(R.id.login_password)
        // D-pad routing: right from the local-playlist button goes to the email field, and left
        // from any form control returns to that button.
        backButton.nextFocusRightId = R.id.login_email
        backButton.setOnKeyListener(RemoteKeyListener(this, 9, emailInput))
        listOf(emailInput, passwordInput, primaryButton, secondaryButton).forEach { view ->
            view.nextFocusLeftId = R.id.login_local_playlist_button
            view.setOnFocusChangeListener(FocusChangeDispatcher(this, 4, backButton))
            view.setOnKeyListener(RemoteKeyListener(this, 10, backButton))
        }
        emailInput.setOnEditorActionListener(SearchEditorActionListener(passwordInput, 2))
        passwordInput.setOnEditorActionListener(EditorActionHandler(this, passwordInput, primaryButton, 1))
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The device counts as a TV when the UI mode is television or the leanback or television
        // feature is present. The same three checks recur in navigateNext and showFreeModeDialog.
        val isTv = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) {
            findViewById<Button>(R.id.login_device_link_button).setText(R.string.login_link_with_browser)
        }
        findViewById<Button>(R.id.login_local_playlist_button).setOnClickListener(LoginClickListener(this, 0))
        findViewById<Button>(R.id.login_sign_in_button).setOnClickListener(LoginClickListener(this, 1))
        findViewById<Button>(R.id.login_device_link_button).setOnClickListener(LoginClickListener(this, 2))
        // Without the force extra, a non-null session already returned above, so this label is
        // only filled when the form is forced open. A blank email shows the fallback string
        // instead.
        val savedSession = account.readSession()
        if (savedSession != null) {
            findViewById<TextView>(R.id.login_account_text).text = getString(R.string.login_signed_in_as, savedSession.email.ifBlank { null } ?: getString(R.string.login_account_fallback))
        }
        // onStart skips the flag while profileSwitching is true. When this runs after the activity
        // has already started, the flag is set here. On the plain onCreate path the state is still
        // below STARTED, and onStart sets it.
        if (lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
            SupportUtils.initialized = true
        }
    }

    /**
     * Can be called repeatedly: after the first call every field is null or false, so later calls
     * do nothing. It runs before each new device-link dialog and from onDestroy.
     */
    fun cancelDialogJobs() {
        pollJob?.cancel(null)
        countdownJob?.cancel(null)
        pollJob = null
        countdownJob = null
        // Dismissing also fires the dismiss listener installed in showDeviceLinkDialog.
        currentDialog?.dismiss()
        currentDialog = null
        dialogOpen = false
    }

    /**
     * Does nothing when the input method service is unavailable.
     */
    fun hideKeyboard(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setLoadingState(isLoading: Boolean) {
        // The same flag switches both the button label and the progress bar, so the two always
        // agree.
        findViewById<Button>(R.id.login_sign_in_button).setText(if (isLoading) R.string.login_signing_in else R.string.login_sign_in)
        findViewById<ProgressBar>(R.id.login_progress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun bindLinkCodeDialog(dialog: Dialog, link: DeviceLink) {
        val qrView = dialog.findViewById<ImageView>(R.id.dialog_device_icon)
        val codeView = dialog.findViewById<TextView>(R.id.dialog_user_code)
        val statusView = dialog.findViewById<TextView>(R.id.dialog_status)
        val cancelButton = dialog.findViewById<Button>(R.id.dialog_retry)
        // The browser button exists only when showDeviceLinkDialog added it for non-TV devices.
        // Otherwise the lookup yields null and no listener is set.
        dialog.findViewById<ViewGroup>(android.R.id.content)
            ?.findViewWithTag<Button>("device_link_browser")
            ?.setOnClickListener(ClickHandler(this, 19, link))
        codeView.text = link.code
        qrView.alpha = 1f
        // The QR image is rendered at 512 pixels from the link's URL, while the code text shows
        // the short code.
        qrView.setImageBitmap(AppHelpers.createQrBitmap(512, link.url))
        cancelButton.visibility = View.GONE
        countdownJob?.cancel(null)
        pollJob?.cancel(null)
        // Without a parsable expiry the code is treated as valid for five minutes.
        val expiry = link.expiresAt?.let(IptvSettings::parseEpgTimestamp) ?: (System.currentTimeMillis() + 300000L)
        // The deadline is on the elapsedRealtime clock, so changes to the wall clock do not move
        // the countdown. The remaining time is clamped to 0..300000 ms. An expiry two minutes
        // ahead gives now+120000; a past expiry gives now; an expiry ten minutes ahead is capped
        // at five.
        val deadline = SystemClock.elapsedRealtime() + (expiry - System.currentTimeMillis()).coerceIn(0L, 300000L)
        // Both coroutines run in lifecycleScope and are cancelled automatically when the activity
        // is destroyed, as well as by cancelDialogJobs.
        countdownJob = lifecycleScope.launch {
            startLinkCodeCountdown(dialog, deadline, statusView, this@LoginActivity, qrView, cancelButton)
        }
        pollJob = lifecycleScope.launch {
            pollDeviceLink(dialog, link, statusView)
        }
    }

    fun submitCredentials() {
        if (loginInProgress) return
        // Both fields are found again on every call, so the method works for any caller once the
        // form layout is inflated.
        val emailInput = findViewById<EditText>(R.id.login_email)
        val passwordInput = findViewById<EditText>(R.id.login_password)
        hideKeyboard(emailInput)
        hideKeyboard(passwordInput)
        // The email is trimmed before the empty check, so an email field holding only spaces
        // counts as empty.
        val email = emailInput.text.toString().trim()
        val password = LayoutFactory.readText(passwordInput)
        // An empty email or password shows a generic toast and returns before loginInProgress or
        // the loading state is set.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.account_error_generic, Toast.LENGTH_SHORT).show()
            return
        }
        loginInProgress = true
        setLoadingState(true)
        // SignInTask is passed directly as the coroutine's suspend block, receiving the activity
        // and the checked credentials.
        lifecycleScope.launch(block = SignInTask(this@LoginActivity, email, password))
    }

    /**
     * Chooses the next screen by trying these in order, and the first match finishes this
     * activity: the PiP-tracked home screen on non-TV, a cold-start-idle player, any other tracked
     * current activity, the cold-start home redirect, the previously tracked activity, and finally
     * the deferred fallback.
     */
    fun navigateNext() {
        SupportUtils.initialized = false
        val appScope = IptvApplication.appScope
        val currentActivity = StreamHelper.getPipActivity()

        if (currentActivity is TvHomeActivity) {
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // This branch is taken only when neither this activity nor the home activity reports a
            // TV. On a TV it falls through to the later checks.
            if ((uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) &&
                !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            ) {
                val homeUiModeManager = currentActivity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                if ((homeUiModeManager == null || homeUiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) &&
                    !currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                    !currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) &&
                    currentActivity.isInPipMode
                ) {
                    // Auto-play is enabled only when the home activity is currently in
                    // picture-in-picture.
                    currentActivity.autoPlayEnabled = true
                }
                val intent = Intent(this, TvHomeActivity::class.java)
                // Reorder-to-front together with single-top brings the existing home instance
                // forward instead of creating another.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("return_to_mobile_preview", true)
                startActivity(intent)
                finish()
                return
            }
        }

        // Checked after the home branch, so a PiP home screen on non-TV never reaches this case.
        if (currentActivity is PlayerActivity && currentActivity.isColdStartIdle()) {
            // Clear-top removes activities above the home screen in the task, and the extra tells
            // it the start was idle.
            val intent = Intent(this, TvHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("extra_cold_start_idle", true)
            startActivity(intent.putExtra("return_to_mobile_preview", true))
            finish()
            return
        }

        if (currentActivity != null) {
            // If restoreTask reports success, nothing else is launched.
            if (TvTaskHelper.restoreTask(this, true)) {
                finish()
                return
            }
            val target = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if ((target == null || target.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) && !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) && !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
                // On non-TV the current activity's own class is brought back to the front.
                startActivity(Intent(this, currentActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP) })
                finish()
                return
            }
            // On TV the player task is finished, and control falls through to the cold-start
            // redirect and the later steps.
            TvTaskHelper.finishPlayerTask(this)
        }

        if (StreamHelper.redirectToHomeIfCold(this)) {
            finish()
            return
        }

        StreamHelper.getTrackedActivity()?.also { previousActivity ->
            startActivity(Intent(this, previousActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP) })
            // Passing zero for both animations makes the switch back to the previous activity
            // appear without a transition.
            overridePendingTransition(0, 0)
            finish()
        } ?: run {
            val layoutStore = AddonLayoutStore(this)
            val appData = IptvApplication.appDataStore
            // Same hosted-launch rule as in onCreate: the app data store exists and either the
            // network is ready or playback is active.
            val hostedLaunch = appData != null && (IptvApplication.networkReady || IptvApplication.playbackActive)
            val displayDefaultFallbackPlaceholder = DeferredAction(3, hostedLaunch, this, appData)

            // Show a short splash screen before continuing, unless launched from a host app.
            if (!hostedLaunch && layoutStore.startupSplashEnabled) {
                // The splash reuses the login layout's card, emptied and filled with the app name
                // in 34sp bold white, centred across the card.
                setContentView(R.layout.activity_login)
                val container = findViewById<ViewGroup>(R.id.login_card)
                container.removeAllViews()
                container.addView(TextView(this).apply {
                    text = getString(R.string.app_name)
                    textSize = 34f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The deferred action runs 150 ms after the splash is posted, giving the splash a
                // frame to draw first.
                container.postDelayed({ displayDefaultFallbackPlaceholder() }, 150L)
            } else {
                displayDefaultFallbackPlaceholder()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only non-TV devices reflow. The ScrollView wrap is skipped on these repeat calls because
        // the card is already wrapped.
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
            applyResponsiveLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in effect when views are created.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        prefsManager = AccountPrefs(this)
        account = AccountSessionStore(this)
        val hostedLaunch = IptvApplication.appDataStore != null && (IptvApplication.networkReady || IptvApplication.playbackActive)
        val layoutStore = AddonLayoutStore(this)
        // A start profile is chosen only for non-hosted launches where the remember-last-profile
        // option is off.
        if (!hostedLaunch && !layoutStore.rememberLastProfileEnabled) {
            val profileRepository = ProfileRepository(this)
            // Unlicensed installs keep the active profile, so no switch happens.
            val activeProfile = if (!EntitlementManager(this).isLicensed()) {
                profileRepository.getActiveProfile()
            } else {
                val availableProfiles = profileRepository.getProfiles()
                val savedLastProfile = profileRepository.profilePrefs.getString("profiles_order", null)
                // The && binds tighter than ||, so the first profile wins when a non-blank saved
                // order exists or "Default" is missing. For example, ["Kids"] yields "Kids";
                // ["Kids","Default"] with no saved order yields "Default"; an empty list yields
                // "Default".
                if (savedLastProfile != null && !savedLastProfile.isBlank() || !availableProfiles.contains("Default")) {
                    availableProfiles.firstOrNull() as? String ?: "Default"
                } else {
                    "Default"
                }
            }
            // Switch to the start profile first; the login screen is shown afterwards.
            if (profileRepository.getActiveProfile() != activeProfile) {
                // onCreate returns here without inflating any layout, and onStart will not set the
                // initialized flag while this stays true.
                profileSwitching = true
                lifecycleScope.launch { loginFetchTask(profileRepository, activeProfile) }
                return
            }
        }
        initLoginScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels both jobs and dismisses the device-link dialog so no dialog window outlives the
        // activity.
        cancelDialogJobs()
    }

    override fun onStart() {
        super.onStart()
        if (!profileSwitching) {
            // The flag is withheld during a profile switch. initLoginScreen sets it later if the
            // activity has already started by then.
            SupportUtils.initialized = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared on every stop, matching the set in onStart and the clear at the start of
        // navigateNext.
        SupportUtils.initialized = false
    }

    companion object {
        const val defaultState = 0

        fun showDeviceLinkDialog(activity: LoginActivity, link: DeviceLink) {
            // Any earlier dialog and its coroutines are torn down first, so at most one
            // device-link dialog is live.
            activity.cancelDialogJobs()
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_device_link)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setGravity(Gravity.CENTER)
            dialog.setCanceledOnTouchOutside(true)
            val cancelButton = dialog.findViewById<Button>(R.id.dialog_retry)
            val closeButton = dialog.findViewById<Button>(R.id.device_link_close)
            // The dismiss listener fires for the close button, a tap outside and cancelDialogJobs
            // alike.
            dialog.setOnDismissListener(DialogDismissHandler(2, activity))
            closeButton.setOnClickListener { dialog.dismiss() }
            cancelButton.setOnClickListener(ClickHandler(activity, dialog, 18))
            // Stored before show so cancelDialogJobs can reach the dialog even if a later step
            // fails.
            activity.currentDialog = dialog
            dialog.show()
            // Touch devices get an extra button that opens the link in a browser.
            if (DisplayHelper.isNotTelevision(activity)) {
                val isTablet = DisplayHelper.isTablet(activity)
                val contentLayout = dialog.findViewById<LinearLayout>(R.id.device_link_content)
                val targetLayout: ViewGroup = contentLayout
                targetLayout.setPadding(DisplayHelper.dpToPx(activity, 20), DisplayHelper.dpToPx(activity, 20), DisplayHelper.dpToPx(activity, 20), DisplayHelper.dpToPx(activity, 20))
                val browserButton = Button(activity).apply {
                    tag = "device_link_browser"
                    setText(R.string.device_link_open_browser)
                }
                // Phones switch to a single column: the QR panel is hidden, the description goes
                // full width with phone wording, the hint is hidden, and the browser button is
                // appended at the bottom of the content in a 440dp window.
                if (!isTablet) {
                    contentLayout.orientation = LinearLayout.VERTICAL
                    dialog.findViewById<View>(R.id.device_link_qr_panel).visibility = View.GONE
                    val descLayout = (dialog.findViewById<TextView>(R.id.device_link_description).parent as View)
                    descLayout.layoutParams = (descLayout.layoutParams as LinearLayout.LayoutParams).apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        marginStart = 0
                    }
                    dialog.findViewById<TextView>(R.id.device_link_description).setText(R.string.login_link_with_browser)
                    dialog.findViewById<TextView>(R.id.device_link_hint).visibility = View.GONE
                    dialog.findViewById<TextView>(R.id.device_link_title).setText(R.string.device_link_phone_title)
                    targetLayout.addView(browserButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    DialogHelper.configureDialogWindow(dialog, 440, 4)
                } else {
                    // Medium-or-larger tablets place the QR panel beside the description in a
                    // 640dp window. Smaller tablets stack them in a 440dp window, with a 16dp gap
                    // above the description.
                    val isLargeTablet = DisplayHelper.isMediumOrLarger(activity)
                    contentLayout.orientation = if (isLargeTablet) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    dialog.findViewById<View>(R.id.device_link_qr_panel).visibility = View.VISIBLE
                    val descLayout = (dialog.findViewById<TextView>(R.id.device_link_description).parent as? ViewGroup) ?: targetLayout
                    val descLayoutParams = descLayout.layoutParams as? LinearLayout.LayoutParams
                    if (!isLargeTablet && descLayoutParams != null) {
                        descLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        descLayoutParams.marginStart = 0
                        descLayoutParams.topMargin = DisplayHelper.dpToPx(activity, 16)
                    }
                    val browserLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = DisplayHelper.dpToPx(activity, 12)
                    }
                    // The browser button goes into the description's parent with a 12dp top
                    // margin, falling back to the content layout when that parent is not a
                    // ViewGroup.
                    descLayout.addView(browserButton, browserLayoutParams)
                    DialogHelper.configureDialogWindow(dialog, if (isLargeTablet) 640 else 440, 4)
                }
            }
            // Binding runs after the browser button is added, so bindLinkCodeDialog can find it by
            // tag and attach its click handler.
            activity.bindLinkCodeDialog(dialog, link)
            if (DisplayHelper.isTelevision(activity)) {
                // On TV, D-pad focus starts on the close button.
                closeButton.requestFocus()
            }
        }

        fun showFreeModeDialog(activity: LoginActivity, accountId: String, accountEmail: String) {
            val dp = PxConverter(activity, 9)
            val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
            val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature("android.software.leanback") ||
                activity.packageManager.hasSystemFeature("android.hardware.type.television")
            // A blank email is replaced with fixed text so the message never shows empty
            // parentheses.
            val displayName = if (accountEmail.isBlank()) "signed in" else accountEmail
            val dialog = Dialog(activity).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCanceledOnTouchOutside(true)
            }
            // The whole dialog is built in code as one vertical column: badge, title, message,
            // then three buttons.
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(22), dp(24), dp(20))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(16).toFloat()
                    setColor(Color.parseColor("#141821"))
                    setStroke(dp(1), Color.parseColor("#33FFC107"))
                }
            }
            val badge = TextView(activity).apply {
                text = "FREE ACCOUNT"
                setTextColor(Color.parseColor("#0B0D12"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(8), dp(3), dp(8), dp(3))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(6).toFloat()
                    setColor(Color.parseColor("#FFC107"))
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            layout.addView(badge)
            val title = TextView(activity).apply {
                text = "Nexaview Free Mode"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(10), 0, dp(6))
            }
            layout.addView(title)
            val message = TextView(activity).apply {
                text = "Your account (" + displayName + ") does not have an active Nexaview Premium licence.\n\nCloud sync and web account management require an active trial or licence. Payments are disabled during testing. Redeem a test licence or contact support@nexaview.example to request an extension.\n\nAlternatively, you can continue in Free Mode and use a single local playlist on this device."
                setTextColor(Color.parseColor("#D9FFFFFF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setLineSpacing(0f, 1.18f)
            }
            layout.addView(message)
            // Only the first button uses the primary style. Each handler receives the dialog, and
            // the last two also receive the account id.
            layout.addView(createDialogButton(activity, dp, "Continue in Free Mode (Local Playlist)", true, DispatchLambda2(dialog, 23, activity)))
            layout.addView(createDialogButton(activity, dp, "Redeem Licence Code", false, DialogActionLambda(dialog, activity, accountId)))
            layout.addView(createDialogButton(activity, dp, "Refresh Account Status", false, DialogActionLambda(activity, dialog, accountId)))
            dialog.setContentView(layout)
            val maxDialogWidth = DisplayHelper.dpToPx(activity, 480)
            // On touch devices keep a 32dp margin, but never go below 1px.
            val screenWidth = if (DisplayHelper.isTelevision(activity)) {
                maxDialogWidth
            } else {
                (DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)).coerceAtLeast(1).let { availableWidth ->
                    if (maxDialogWidth > availableWidth) availableWidth else maxDialogWidth
                }
            }
            // The width is fixed and the height wraps the content. The transparent window
            // background leaves only the rounded card visible.
            dialog.window?.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

        /**
         * Builds a full-width, focusable, clickable text button with an 8dp top margin, so D-pad
         * users can reach each action.
         */
        fun createDialogButton(
            activity: LoginActivity,
            dp: PxConverter,
            label: String,
            isPrimary: Boolean,
            onClick: () -> Any?
        ): TextView = TextView(activity).apply {
            text = label
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp(16), dp(11), dp(16), dp(11))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (isPrimary) Color.parseColor("#0B0D12") else Color.WHITE)
            // Primary buttons get a rounded fill built in code; the others use the bg_field
            // drawable.
            background = if (isPrimary) {
                LayoutFactory.newGradientDrawable(0).apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(Color.parseColor("#FFC107"))
                }
            } else {
                activity.getDrawable(R.drawable.bg_field)
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
            // The callback's return value is discarded and replaced with Unit before it is handed
            // to the click listener.
            setOnClickListener(CallbackClickListener({ onClick(); Unit }, 8))
        }
    }
}
