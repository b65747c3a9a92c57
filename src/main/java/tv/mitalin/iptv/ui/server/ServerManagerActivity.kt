/*
 * Lets the user add, sign in to, enable, reorder and remove Jellyfin, Plex and Emby server entries
 * kept in a ServerStore, with every sign-in dialog built in code. onCreate wires the list adapter
 * and the buttons. The credential dialogs and connectPlexServers pass their results to saveServer,
 * which writes to the store, clears ServersBrowseActivity.cachedState and records an account
 * change; refreshServerList then redraws the list. The Quick Connect and Plex link dialogs each
 * keep their running coroutine in a Ref.ObjectRef holder. The dialog's buttons, its dismiss
 * listener and the companion starters all share that holder, so a new attempt, a switch to
 * password sign-in or closing the dialog cancels the old coroutine. Views are only touched from
 * lifecycleScope, which runs on the main thread, while most network calls are wrapped in
 * withContext(Dispatchers.IO).
 */
package tv.mitalin.iptv.ui.server

import app.kotlin.AppHelpers

import app.ui.AppearanceHelper
import app.ui.DialogHelper

import app.server.browse.ServerListAdapter
import app.server.browse.PinLoginClickListener
import app.server.browse.ServerManagerActions
import app.server.browse.ServerManagerClickListener
import app.server.browse.initServerCoroutine
import app.server.browse.quickConnectSignIn
import app.server.browse.runPlexLink
import app.ui.MultiActionClickListener

import kotlin.jvm.internal.Ref

import android.app.Dialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.server.JellyfinEmbyClient
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexAuthClient
import tv.mitalin.iptv.server.PlexClient
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.ui.settings.HomeScreenCustomizeActivity
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Activity that hosts the server list. Its lateinit views and adapter are only assigned in
 * onCreate, so any method that touches them must not run before onCreate has reached those
 * assignments.
 */
class ServerManagerActivity : AppCompatActivity() {

    /**
     * Persistent list of servers. Every add, update, enable toggle and removal goes through it,
     * and refreshServerList reads it again in full after each change.
     */
    lateinit var store: ServerStore
    lateinit var recycler: RecyclerView
    lateinit var emptyView: TextView
    lateinit var btnAdd: TextView
    lateinit var btnRefresh: TextView
    /**
     * Stays null unless btnAdd's parent and grandparent are both LinearLayouts, so
     * refreshServerList uses a safe call when it shows or hides it.
     */
    var reorderButton: TextView? = null
    lateinit var adapter: ServerListAdapter

    val jellyfinEmbyClient = JellyfinEmbyClient()
    val plexClient = PlexClient()
    /**
     * Built on first use and given the application context rather than the activity itself.
     */
    val plexAuthClient: PlexAuthClient by lazy { PlexAuthClient(getApplicationContext()) }

    companion object {
        /**
         * Intent extra read in onCreate. When it names a stored server id, that server's sign-in
         * options open instead of focus going to the add button.
         */
        private const val EXTRA_RECONNECT_SERVER_ID = "extra_reconnect_server_id"

        // Cancels any running Quick Connect attempt and starts a new one.
        fun startQuickConnect(
            passwordJob: Ref.ObjectRef<Any?>,
            codeText: TextView,
            newCodeBtn: TextView,
            statusText: TextView,
            activity: ServerManagerActivity,
            baseUrl: String,
            dialog: Dialog,
            passwordBtn: TextView,
            config: MediaServerConfig?,
            isTV: Boolean,
        ) {
            (passwordJob.element as? Job)?.cancel()
            // Resets the code display to its placeholder and hides New Code before launching, so
            // the previous attempt's code and button do not stay on screen while the new request
            // runs.
            codeText.text = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
            newCodeBtn.visibility = android.view.View.GONE
            statusText.text = "Checking Quick Connect on server\u2026"
            // The new Job is stored back into the shared holder, so the dialog's dismiss listener
            // and the Use Password button can cancel this attempt. The holder is typed Any?, which
            // is why every use casts with as? Job.
            passwordJob.element = activity.lifecycleScope.launch {
                activity.quickConnectSignIn(
                    baseUrl, dialog, statusText, passwordBtn,
                    config, newCodeBtn, isTV, codeText
                )
            }
        }

        // Cancels any running link attempt, resets the dialog and requests a new link code.
        fun startPlexLink(
            pollJob: Ref.ObjectRef<Any?>,
            oauthUrlHolder: Ref.ObjectRef<String?>,
            codeText: TextView,
            openBtn: TextView,
            newCodeBtn: TextView,
            statusText: TextView,
            activity: ServerManagerActivity,
            isTV: Boolean,
            dialog: Dialog,
            cancelBtn: TextView,
            existing: MediaServerConfig?,
        ) {
            (pollJob.element as? Job)?.cancel()
            // Clearing the stored OAuth URL makes the Open button fall back to the fixed link page
            // until the new attempt supplies a URL.
            oauthUrlHolder.element = null
            codeText.text = "\u00b7\u00b7\u00b7\u00b7"
            openBtn.visibility = android.view.View.GONE
            newCodeBtn.visibility = android.view.View.GONE
            statusText.text = "Requesting link code from plex.tv\u2026"
            // Stored in pollJob so that dismissing the dialog, or pressing New Code again, cancels
            // this attempt.
            pollJob.element = activity.lifecycleScope.launch {
                runPlexLink(
                    activity, statusText, newCodeBtn, isTV, oauthUrlHolder,
                    codeText, openBtn, dialog, cancelBtn, existing
                )
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero. On a screen with
     * density 2.625, dp(14) is 36.75 and becomes 36.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Gives every dialog input the same dark style. isPassword selects masked text; every other
     * field gets the URI text variation, including the username, token and display-name fields.
     */
    fun styleInputField(input: EditText, hint: String, isPassword: Boolean) {
        input.hint = hint
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(Color.parseColor("#88FFFFFF"))
        input.setBackgroundResource(R.drawable.settings_nav_item_bg)
        input.setPadding(dp(14), dp(12), dp(14), dp(12))
        input.textSize = 14f
        input.setSingleLine(true)
        if (isPassword) {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
    }

    /**
     * Asks only for a Jellyfin URL. It is opened by showJellyfinQuickConnectCode when no URL is
     * known, and Get Code sends the typed text straight back there, so a blank entry reopens this
     * same dialog.
     */
    fun showAddJellyfinUrlDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With ADJUST_RESIZE the window shrinks above the soft keyboard, and the ScrollView
        // wrapper can then keep the input reachable.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dialog_bg_rounded)
            setPadding(dp(24), dp(22), dp(24), dp(22))
        }

        root.addView(TextView(this).apply {
            text = "Jellyfin Quick Connect"
            setTextColor(Color.WHITE)
            textSize = 18f
            paint.isFakeBoldText = true
        })

        val urlInput = EditText(this)
        styleInputField(urlInput, "Server URL (e.g. http://192.168.1.50:8096)", false)
        root.addView(urlInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        val cancelBtn = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener { dialog.dismiss() }
        }

        val getCodeBtn = TextView(this).apply {
            text = "Get Code"
            setTextColor(Color.WHITE)
            textSize = 14f
            paint.isFakeBoldText = true
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener {
                val url = urlInput.text.toString()
                // Dismissing first keeps only one dialog on screen. The URL is passed untrimmed
                // because showJellyfinQuickConnectCode trims it.
                dialog.dismiss()
                showJellyfinQuickConnectCode(url, null)
            }
        }

        buttonRow.addView(cancelBtn)
        buttonRow.addView(getCodeBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })

        root.addView(buttonRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        // isFillViewport stretches the card to the scroll view's height, and the scroll view lets
        // the card scroll when the keyboard shrinks the window.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(root)
        }

        dialog.setContentView(scroll)
        dialog.show()
        DialogHelper.configureDialogWindow(dialog, 460, 4)
        // The focus request is posted so it runs after the dialog's views are attached and laid
        // out.
        urlInput.post { urlInput.requestFocus() }
    }

    /**
     * Sends a stored server to the sign-in flow for its type. Plex and Jellyfin get a two-choice
     * dialog with the first entry preselected; Emby goes straight to the username and password
     * dialog.
     */
    fun showSignInOptions(server: MediaServerConfig) {
        when (server.type) {
            ServerType.PLEX -> {
                DialogHelper.showChoiceDialog(
                    this,
                    "Sign in to ${server.name}",
                    listOf("Sign in with Plex.tv", "Update Manual URL + X-Plex-Token"),
                    0,
                    recycler
                ) { which ->
                    when (which) {
                        // which is the index into the label list above, so these branches must
                        // stay in the same order as the labels.
                        0 -> showPlexLinkDialog(server)
                        1 -> showPlexCredentialsDialog(server)
                    }
                }
            }

            ServerType.JELLYFIN -> {
                DialogHelper.showChoiceDialog(
                    this,
                    "Sign in to ${server.name}",
                    listOf(
                        "Quick Connect (6-digit code, no password)",
                        "Username & Password"
                    ),
                    0,
                    recycler
                ) { which ->
                    when (which) {
                        // Passing the stored server as config makes showJellyfinQuickConnectCode
                        // use its baseUrl, so the null url is ignored.
                        0 -> showJellyfinQuickConnectCode(null, server)
                        1 -> showCredentialsDialog(ServerType.JELLYFIN, server)
                    }
                }
            }

            ServerType.EMBY -> showCredentialsDialog(ServerType.EMBY, server)
        }
    }

    /**
     * Replaces the adapter's items with a fresh store.list() and redraws every row with
     * notifyDataSetChanged, because the whole list is swapped. An empty store hides the list and
     * the reorder button and shows only the empty message.
     */
    fun refreshServerList() {
        val servers = store.list()
        adapter.items.clear()
        adapter.items.addAll(servers)
        adapter.notifyDataSetChanged()
        reorderButton?.visibility = if (servers.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        emptyView.visibility = if (servers.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        recycler.visibility = if (servers.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * Merges a newly authenticated config with a selected existing entry, then persists it. With
     * no selection, libs replace auth's libraries only when libs is non-empty. With a selection,
     * the stored id is kept so the entry is updated in place, and an empty libs keeps the old
     * libraries. The old addedAt is kept unless it is 0 or less; for example, selected.addedAt = 0
     * falls back to auth.addedAt.
     */
    fun saveServer(auth: MediaServerConfig, libs: List<ServerLibrarySection>, selected: MediaServerConfig?): MediaServerConfig {
        val baseToSave = if (selected == null) {
            if (libs.isNotEmpty()) auth.copy(libraries = libs) else auth
        } else {
            auth.copy(
                id = selected.id,
                addedAt = selected.addedAt.takeIf { it > 0L } ?: auth.addedAt,
                libraries = libs.ifEmpty { selected.libraries }
            )
        }
        // The config returned by store.addOrUpdate, not baseToSave, is what callers get. Every
        // save also nulls ServersBrowseActivity.cachedState and records the change with
        // AccountSyncManager.
        val addedOrUpdated = store.addOrUpdate(baseToSave)
        ServersBrowseActivity.cachedState = null
        AccountSyncManager.saveAccountChange(applicationContext)
        return addedOrUpdated
    }

    /**
     * Tries each Plex server resource in turn, saving every one that resolves to a reachable
     * connection together with its libraries.
     */
    suspend fun connectPlexServers(
        statusText: TextView,
        existing: MediaServerConfig?,
        dialog: Dialog,
        retryButton: TextView,
        resources: List<PlexAuthClient.PlexServerResource>
    ) {
        // Names the server when exactly one resource is given, otherwise shows the count. An empty
        // list reads "Testing connections to 0 servers", then the loop never runs and the failure
        // message follows.
        statusText.text = if (resources.size == 1) {
            "Testing connection to ${resources.first().name}\u2026"
        } else {
            "Testing connections to ${resources.size} servers\u2026"
        }
        var connectedCount = 0
        var libraryCount = 0
        // Resources are tried one at a time. A null from resolveServerConfig skips that resource
        // without counting it, while a resolved one is always saved and counted, even when
        // getLibraries returns an empty list.
        for (resource in resources) {
            val resolved = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                plexAuthClient.resolveServerConfig(resource)
            } ?: continue
            val libs = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                plexClient.getLibraries(resolved)
            }
            // Only merge into the existing entry when it is the same Plex server.
            val matchesExisting = existing != null && (
                !existing.machineIdentifier.isBlank() &&
                    resource.machineIdentifier.equals(existing.machineIdentifier, ignoreCase = true) ||
                    resources.size == 1 && existing.machineIdentifier.isBlank()
                )
            // Passing null skips saveServer's id, addedAt and library merge, so the resolved
            // config is stored as it came back.
            saveServer(resolved, libs, if (matchesExisting) existing else null)
            libraryCount += libs.size
            connectedCount++
        }
        // Counts as success when at least one server was saved. The dialog is only dismissed if it
        // is still showing, since the user may have closed it while the loop ran.
        if (connectedCount > 0) {
            refreshServerList()
            Toast.makeText(
                this,
                if (connectedCount == 1) {
                    "Connected Plex server ($libraryCount libraries)"
                } else {
                    "Connected $connectedCount Plex servers ($libraryCount libraries)"
                },
                Toast.LENGTH_LONG
            ).show()
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } else {
            // When nothing was saved, the dialog stays open with this message and the retry button
            // is shown.
            statusText.text = "Could not find a reachable connection for the selected Plex server."
            retryButton.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Username and password sign-in for Jellyfin or Emby. When existing is set, the title and
     * button label switch to sign-in wording, the URL and username are prefilled, and existing.id
     * is passed to the client. A Plex type throws inside the try block, so the user sees its
     * message as a toast.
     */
    fun showCredentialsDialog(type: ServerType, existing: MediaServerConfig?) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dialog_bg_rounded)
            setPadding(dp(24), dp(22), dp(24), dp(22))
        }

        root.addView(TextView(this).apply {
            text = if (existing != null) "Sign in to ${existing.name}" else "Connect ${type.displayName} Server"
            setTextColor(Color.WHITE)
            textSize = 18f
            paint.isFakeBoldText = true
        })

        val urlInput = EditText(this)
        styleInputField(urlInput, "Server URL (e.g. http://192.168.1.50:8096)", false)
        root.addView(urlInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        val usernameInput = EditText(this)
        styleInputField(usernameInput, "Username", false)
        root.addView(usernameInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        val passwordInput = EditText(this)
        styleInputField(passwordInput, "Password (leave blank if none)", true)
        root.addView(passwordInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        if (existing != null) {
            urlInput.setText(existing.baseUrl)
            // Only the URL and username are prefilled. The password is never restored, which is
            // why focus goes to the password field for an existing server.
            if (!existing.username.isNullOrBlank()) usernameInput.setText(existing.username)
        }

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        val cancelBtn = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener { dialog.dismiss() }
        }

        val actionLabel = if (existing != null) "Sign in" else "Connect"
        val connectBtn = TextView(this).apply {
            text = actionLabel
            setTextColor(Color.WHITE)
            textSize = 14f
            paint.isFakeBoldText = true
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener {
                val baseUrl = urlInput.text.toString().trim()
                val username = usernameInput.text.toString().trim()
                // The password is taken untrimmed, so spaces at either end are sent as typed,
                // while the URL and username are trimmed.
                val password = passwordInput.text.toString()
                val existingName = existing?.name?.takeIf { it.isNotBlank() } ?: "${type.displayName} Server"

                // Disabling the button blocks a second submission while the coroutine runs. The
                // finally block turns it back on after success, failure, an exception or the early
                // return alike.
                isEnabled = false
                lifecycleScope.launch {
                    try {
                        // getOrNull turns a failed authenticateByName Result into null, so a
                        // rejected sign-in reaches the "Could not sign in" toast instead of the
                        // catch block.
                        val auth = when (type) {
                            ServerType.JELLYFIN -> kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                jellyfinEmbyClient.authenticateByName(
                                    type = ServerType.JELLYFIN,
                                    rawUrl = baseUrl,
                                    username = username,
                                    password = password,
                                    existingServerId = existing?.id
                                ).getOrNull()
                            }

                            ServerType.EMBY -> kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                jellyfinEmbyClient.authenticateByName(
                                    type = ServerType.EMBY,
                                    rawUrl = baseUrl,
                                    username = username,
                                    password = password,
                                    existingServerId = existing?.id
                                ).getOrNull()
                            }

                            // Throwing here inside try shows this message as a toast and leaves
                            // the dialog open.
                            ServerType.PLEX -> {
                                throw IllegalArgumentException("Use Plex.tv sign-in \u2014 manual token login is no longer supported.")
                            }
                        }

                        // Libraries are only fetched after a successful sign-in. A failed sign-in
                        // skips the fetch, then returns early at the null check below.
                        val libs = if (auth != null) {
                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                when (type) {
                                    ServerType.JELLYFIN, ServerType.EMBY -> {
                                        jellyfinEmbyClient.getLibraries(auth)
                                    }
                                    ServerType.PLEX -> emptyList()
                                }
                            }
                        } else emptyList()

                        if (auth == null) {
                            Toast.makeText(
                                this@ServerManagerActivity,
                                "Could not sign in. Check URL and credentials",
                                Toast.LENGTH_SHORT
                            ).show()
                            return@launch
                        }

                        // existing is passed through so a repeat sign-in updates the same stored
                        // entry. If no libraries come back, the entry keeps its previously stored
                        // libraries.
                        saveServer(auth, libs, existing)
                        refreshServerList()
                        Toast.makeText(
                            this@ServerManagerActivity,
                            if (libs.isEmpty()) "Signed in. No accessible libraries were returned" else "Signed in and loaded ${libs.size} libraries",
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(this@ServerManagerActivity, e.message ?: "Sign-in failed", Toast.LENGTH_SHORT).show()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        }

        buttonRow.addView(cancelBtn)
        buttonRow.addView(connectBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })

        root.addView(buttonRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(root)
        }

        dialog.setContentView(scroll)
        dialog.show()
        DialogHelper.configureDialogWindow(dialog, 460, 4)
        (if (existing == null) urlInput else passwordInput).post {
            (if (existing == null) urlInput else passwordInput).requestFocus()
        }
    }

    /**
     * Shows the Quick Connect code dialog for a new server (url) or a stored one (config).
     * config.baseUrl takes precedence over url, and a blank result opens the URL entry dialog
     * instead. passwordJob is shared by Use Password, the New Code listener, the dismiss listener
     * and startQuickConnect, and the first attempt starts only after the dialog is shown.
     */
    fun showJellyfinQuickConnectCode(url: String?, config: MediaServerConfig?) {
        val dialog: Dialog
        val rawUrl = config?.baseUrl ?: url ?: ""
        val baseUrl = rawUrl.trim()
        if (baseUrl.isBlank()) {
            showAddJellyfinUrlDialog()
            return
        }

        // The device counts as a TV if the UI mode is television or the package manager reports
        // the leanback or television feature; any one of the three is enough.
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val packageManager = getPackageManager()
        val isTV = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.dialog_bg_rounded)
            setPadding(dp(24), dp(22), dp(24), dp(20))
        }

        root.addView(TextView(this).apply {
            text = if (config != null) "Sign in to ${config.name}" else "Jellyfin Quick Connect"
            setTextColor(Color.WHITE)
            textSize = 19f
            paint.isFakeBoldText = true
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        root.addView(TextView(this).apply {
            text = "1. Open your Jellyfin app or web dashboard on another device\n" +
                "2. Go to Quick Connect and enter this code:"
            setTextColor(Color.parseColor("#B8C4D4"))
            textSize = 13.5f
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(14))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        val accent = AppearanceHelper.resolveThemeColor(this, R.attr.themeAccent, Color.parseColor("#00E5FF"))
        val codeText = TextView(this).apply {
            text = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
            setTextColor(accent)
            textSize = 32f
            typeface = Typeface.MONOSPACE
            paint.isFakeBoldText = true
            letterSpacing = 0.25f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#182232"))
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), Color.parseColor("#33455E"))
            }
            setPadding(dp(24), dp(12), dp(24), dp(12))
        }
        root.addView(codeText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        val statusText = TextView(this).apply {
            text = "Checking Quick Connect on server\u2026"
            setTextColor(Color.parseColor("#9AA6B8"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(10))
        }
        root.addView(statusText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Holds the running Quick Connect Job, or null. It is typed Any?, so each use casts with
        // as? Job.
        val passwordJob = Ref.ObjectRef<Any?>()

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val passwordBtn = TextView(this).apply {
            text = "Use Password"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Cancels the code attempt and clears the holder before dismissing. It then opens the
            // password dialog with the stored server's own type, or with Jellyfin when there is no
            // stored server.
            setOnClickListener {
                (passwordJob.element as? Job)?.cancel()
                passwordJob.element = null
                dialog.dismiss()
                if (config != null) {
                    showCredentialsDialog(config.type, config)
                } else {
                    showCredentialsDialog(ServerType.JELLYFIN, null)
                }
            }
        }
        buttonRow.addView(passwordBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })

        val newCodeBtn = TextView(this).apply {
            text = "New Code"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Starts hidden, and startQuickConnect hides it again at the start of every new
            // attempt.
            visibility = android.view.View.GONE
        }
        buttonRow.addView(newCodeBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })

        val cancelBtn = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener { dialog.dismiss() }
        }
        buttonRow.addView(cancelBtn)

        root.addView(buttonRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // The listener is given the same arguments as startQuickConnect, in the same order.
        newCodeBtn.setOnClickListener(MultiActionClickListener(passwordJob, codeText, newCodeBtn, statusText, this, baseUrl, dialog, passwordBtn, config, isTV))

        // Every way of closing the dialog, including Cancel and back, cancels the running attempt,
        // so its coroutine is not left running after the dialog is gone.
        dialog.setOnDismissListener { (passwordJob.element as? Job)?.cancel() }

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(root, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        }

        dialog.setContentView(scroll)

        // On TV the window is set to 480dp wide and centred; other devices use DialogHelper's
        // sizing. In both cases the window is shown before it is sized.
        if (isTV) {
            dialog.show()
            dialog.window?.setLayout(dp(480), LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.CENTER)
        } else {
            dialog.show()
            DialogHelper.configureDialogWindow(dialog, 460, 4)
        }
        // Initial focus is posted to Cancel so it is requested after the dialog's views are laid
        // out.
        cancelBtn.post { cancelBtn.requestFocus() }

        // The first attempt starts only after the listeners are attached, so the dismiss listener
        // already covers its Job.
        startQuickConnect(passwordJob, codeText, newCodeBtn, statusText, this, baseUrl, dialog, passwordBtn, config, isTV)
    }

    /**
     * Manual Plex sign-in with a URL and an X-Plex-Token. It follows the same save, refresh, toast
     * and dismiss sequence as showCredentialsDialog. The token is never prefilled, so focus goes
     * to the token field for an existing server.
     */
    fun showPlexCredentialsDialog(existing: MediaServerConfig?) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dialog_bg_rounded)
            setPadding(dp(24), dp(22), dp(24), dp(22))
        }

        root.addView(TextView(this).apply {
            text = if (existing != null) "Sign in to ${existing.name}" else "Connect Plex Media Server"
            setTextColor(Color.WHITE)
            textSize = 18f
            paint.isFakeBoldText = true
        })

        val urlInput = EditText(this)
        styleInputField(urlInput, "Server URL (e.g. http://192.168.1.50:32400)", false)
        root.addView(urlInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        val tokenInput = EditText(this)
        styleInputField(tokenInput, "X-Plex-Token", false)
        root.addView(tokenInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        val nameInput = EditText(this)
        styleInputField(nameInput, "Display Name (optional)", false)
        root.addView(nameInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        if (existing != null) {
            urlInput.setText(existing.baseUrl)
            nameInput.setText(existing.name)
        }

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }

        val cancelBtn = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener { dialog.dismiss() }
        }

        val actionLabel = if (existing != null) "Sign in" else "Connect"
        val connectBtn = TextView(this).apply {
            text = actionLabel
            setTextColor(Color.WHITE)
            textSize = 14f
            paint.isFakeBoldText = true
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.button_ripple)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener {
                val baseUrl = urlInput.text.toString().trim()
                val token = tokenInput.text.toString().trim()
                // ifBlank uses the fallback only for an empty or whitespace-only entry. Example: "
                // " with no existing server gives "Plex Server".
                val name = nameInput.text.toString().trim().ifBlank { existing?.name ?: "Plex Server" }

                isEnabled = false
                lifecycleScope.launch {
                    try {
                        // verifyServer is called directly in the main-thread coroutine, while
                        // getLibraries below is wrapped in Dispatchers.IO. getOrNull turns a
                        // failed Result into null.
                        val auth = plexClient.verifyServer(
                            url = baseUrl,
                            token = token,
                            name = name
                        ).getOrNull()

                        val libs = if (auth != null) {
                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                plexClient.getLibraries(auth)
                            }
                        } else emptyList()

                        if (auth == null) {
                            Toast.makeText(this@ServerManagerActivity, "Could not sign in. Check URL and token", Toast.LENGTH_SHORT).show()
                            return@launch
                        }

                        saveServer(auth, libs, existing)
                        refreshServerList()
                        Toast.makeText(
                            this@ServerManagerActivity,
                            if (libs.isEmpty()) "Signed in. No accessible libraries were returned" else "Signed in and loaded ${libs.size} libraries",
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(this@ServerManagerActivity, e.message ?: "Sign-in failed", Toast.LENGTH_SHORT).show()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        }

        buttonRow.addView(cancelBtn)
        buttonRow.addView(connectBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })

        root.addView(buttonRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(root)
        }

        dialog.setContentView(scroll)
        dialog.show()
        DialogHelper.configureDialogWindow(dialog, 460, 4)
        (if (existing == null) urlInput else tokenInput).post { (if (existing == null) urlInput else tokenInput).requestFocus() }
    }

    /**
     * Shows the Plex link-code dialog: a code display, a QR image for the link page when one can
     * be made, status text, and Open, New Code and Cancel buttons. The first attempt starts with
     * startPlexLink. pollJob and oauthUrlHolder are shared between startPlexLink, the New Code
     * listener, the Open button and the dismiss listener.
     */
    fun showPlexLinkDialog(existing: MediaServerConfig?) {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val pm = packageManager
        val isTV = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(22), dp(24), dp(20))
            setBackgroundResource(R.drawable.dialog_bg_rounded)
        }

        card.addView(TextView(this).apply {
            text = "Sign in with Plex.tv"
            setTextColor(Color.WHITE)
            textSize = 19f
            paint.isFakeBoldText = true
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        card.addView(TextView(this).apply {
            text = "1. Open plex.tv/link on a phone or browser\n2. Sign in to Plex and enter the 4-character code:"
            setTextColor(Color.parseColor("#B8C4D4"))
            textSize = 13.5f
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(14))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        val accent = AppearanceHelper.resolveThemeColor(this, R.attr.themeAccent, Color.parseColor("#00E5FF"))
        val codeText = TextView(this).apply {
            text = "\u00b7\u00b7\u00b7\u00b7"
            setTextColor(accent)
            textSize = 32f
            typeface = Typeface.MONOSPACE
            paint.isFakeBoldText = true
            letterSpacing = 0.25f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#182232"))
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), Color.parseColor("#33455E"))
            }
            setPadding(dp(24), dp(12), dp(24), dp(12))
        }
        card.addView(codeText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        val qrSize = dp(144)
        val qrUrl = "https://plex.tv/link"
        // When createQrBitmap returns null, the QR frame is left out of the card and the rest of
        // the dialog is unchanged.
        AppHelpers.createQrBitmap(qrSize, qrUrl)?.let { bitmap ->
            val qrFrame = LinearLayout(this).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(8), dp(8), dp(8))
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = dp(10).toFloat()
                }
            }
            qrFrame.addView(
                ImageView(this).apply {
                    setImageBitmap(bitmap)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(dp(132), dp(132))
            )
            card.addView(qrFrame, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        }

        val statusText = TextView(this).apply {
            text = "Requesting link code from plex.tv\u2026"
            setTextColor(Color.parseColor("#9AA6B8"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(8))
        }
        card.addView(statusText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Holds the URL the Open button launches. startPlexLink sets it to null at the start of
        // each attempt, and a null value makes the button fall back to the fixed link page.
        val oauthUrlHolder = Ref.ObjectRef<String?>()
        val pollJob = Ref.ObjectRef<Any?>()

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val openBtn = TextView(this).apply {
            text = "Open plex.tv/link"
            setTextColor(accent)
            textSize = 14f
            paint.isFakeBoldText = true
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            visibility = android.view.View.GONE
            // Any failure to start the browser intent is caught. ActivityNotFoundException gets
            // its own message; any other error shows its message, or a generic one if it has none.
            setOnClickListener {
                val target = oauthUrlHolder.element ?: "https://plex.tv/link"
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                }.onFailure { e ->
                    if (e is ActivityNotFoundException) {
                        Toast.makeText(this@ServerManagerActivity, "No browser is available to open that page", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@ServerManagerActivity, e.message ?: "Could not open that page", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // On TV the Open button is never added to the layout, but it is still passed to
        // startPlexLink and to the New Code listener.
        if (!isTV) {
            buttons.addView(openBtn, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })
        }

        val newCodeBtn = TextView(this).apply {
            text = "New Code"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            visibility = android.view.View.GONE
        }
        buttons.addView(newCodeBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })

        val cancelBtn = TextView(this).apply {
            text = "Cancel"
            setTextColor(Color.WHITE)
            textSize = 14f
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.settings_nav_item_bg)
            setPadding(dp(18), dp(10), dp(18), dp(10))
            setOnClickListener { dialog.dismiss() }
        }
        buttons.addView(cancelBtn)

        card.addView(buttons, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // The listener is given the same arguments as startPlexLink, in the same order.
        newCodeBtn.setOnClickListener(PinLoginClickListener(pollJob, oauthUrlHolder, codeText, openBtn, newCodeBtn, statusText, this, isTV, dialog, cancelBtn, existing))
        dialog.setOnDismissListener { (pollJob.element as? Job)?.cancel() }

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(card, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        }

        dialog.setContentView(scroll)

        if (isTV) {
            dialog.show()
            dialog.window?.setLayout(dp(480), LinearLayout.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.CENTER)
        } else {
            dialog.show()
            DialogHelper.configureDialogWindow(dialog, 460, 4)
        }
        cancelBtn.post { cancelBtn.requestFocus() }

        // Started last, after the dismiss listener is attached, so closing the dialog at any point
        // cancels whatever Job is then in pollJob.
        startPlexLink(pollJob, oauthUrlHolder, codeText, openBtn, newCodeBtn, statusText, this, isTV, dialog, cancelBtn, existing)
    }

    /**
     * Handles configuration changes the activity receives itself. On non-TV devices it reapplies
     * insets and layout adjustments and reattaches the adapter, which makes RecyclerView rebind
     * its rows. The isInitialized checks guard against this running before onCreate has assigned
     * the views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
            DisplayHelper.adjustSettingsLayout(this)
            if (::recycler.isInitialized && ::adapter.isInitialized) {
                recycler.adapter = adapter
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect when the window and
        // content view are created.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_server_manager)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
            DisplayHelper.adjustSettingsLayout(this)
        }
        AddonAppearance.apply(this, android.R.id.content, AddonLayoutStore(this))

        store = ServerStore(this)

        // The header is shorter on non-TV devices. These lookups are nullable, so a view missing
        // from the layout is simply skipped.
        findViewById<TextView?>(R.id.tvSettingsHeader)?.text =
            if (DisplayHelper.isNotTelevision(this)) {
                "Media Servers"
            } else {
                "Media Servers (Jellyfin \u00b7 Plex \u00b7 Emby)"
            }
        findViewById<TextView?>(R.id.tvSettingsSubtitle)?.text =
            getString(R.string.media_servers_subtitle)
        findViewById<TextView?>(R.id.tvServerManagerDescription)?.text =
            "Connect Jellyfin, Plex, or Emby to browse libraries. Watch progress syncs automatically after playback. Refresh Progress imports the latest Continue Watching from your servers."
        findViewById<TextView?>(R.id.tvServerListTitle)?.text = "CONNECTED SERVERS"
        btnAdd = findViewById(R.id.btnAddServer)
        btnRefresh = findViewById(R.id.btnRefreshServers)
        recycler = findViewById(R.id.recyclerServers)
        emptyView = findViewById(R.id.tvEmptyServers)
        btnAdd.text = "+ Add Server"
        btnRefresh.text = "Refresh Progress"
        emptyView.text = "No media servers connected yet. Press '+ Add Server' to connect Jellyfin, Plex, or Emby."

        // Inserts the reorder button directly after the row holding btnAdd, but only when that row
        // and its parent are both LinearLayouts. Example: if the row is child 2 of topSection, the
        // new button becomes child 3. In any other case reorderButton stays null.
        val addServerRow = btnAdd.parent as? LinearLayout
        val topSection = addServerRow?.parent as? LinearLayout
        if (addServerRow != null && topSection != null) {
            val insertAfterIndex = topSection.indexOfChild(addServerRow)
            if (insertAfterIndex >= 0) {
                val reorderBtn = TextView(this).apply {
                    text = "Reorder Libraries"
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.settings_nav_item_bg)
                    setPadding(dp(16), dp(10), dp(16), dp(10))
                    minHeight = dp(42)
                    setOnClickListener {
                        startActivity(Intent(this@ServerManagerActivity, HomeScreenCustomizeActivity::class.java))
                    }
                }
                topSection.addView(
                    reorderBtn,
                    insertAfterIndex + 1,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(4) }
                )
                reorderButton = reorderBtn
            }
        }

        // Enable toggles and deletions write to the store, record an account change and refresh
        // the list. Only deletion also clears ServersBrowseActivity.cachedState. Moving up and
        // down is handled by ServerManagerActions instances.
        adapter = ServerListAdapter(
            onEnabledChanged = { server, enabled ->
                store.setEnabled(server.id, enabled)
                AccountSyncManager.saveAccountChange(applicationContext)
                refreshServerList()
            },
            onMoveUp = ServerManagerActions(this, 0),
            onMoveDown = ServerManagerActions(this, 1),
            onSignIn = { server ->
                showSignInOptions(server)
            },
            onDelete = { server ->
                store.remove(server.id)
                ServersBrowseActivity.cachedState = null
                AccountSyncManager.saveAccountChange(applicationContext)
                refreshServerList()
            }
        )
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        // The choices are built from ServerType.values(), so the chosen index maps back to the
        // same enum entry. New Jellyfin servers start with Quick Connect, Plex with the link
        // dialog, and Emby with username and password.
        btnAdd.setOnClickListener {
            DialogHelper.showChoiceDialog(
                this,
                "Add Server",
                ServerType.values().map { it.displayName },
                0,
                recycler
            ) { which ->
                when (ServerType.values()[which]) {
                    ServerType.JELLYFIN -> showJellyfinQuickConnectCode(null, null)
                    ServerType.PLEX -> showPlexLinkDialog(null)
                    ServerType.EMBY -> showCredentialsDialog(ServerType.EMBY, null)
                }
            }
        }
        btnRefresh.setOnClickListener(ServerManagerClickListener(this, 1))

        refreshServerList()

        // If the extra is missing or blank, or names an id that is not in the store, focus goes to
        // the add button instead.
        val reconnectServerId = intent?.getStringExtra(EXTRA_RECONNECT_SERVER_ID)?.takeIf { it.isNotBlank() }
        val reconnectServer = reconnectServerId?.let { id ->
            store.list().firstOrNull { it.id == id }
        }

        if (reconnectServer != null) {
            // Posted so the sign-in dialog opens after the list's first layout pass.
            recycler.post { showSignInOptions(reconnectServer) }
        } else {
            btnAdd.post { btnAdd.requestFocus() }
        }

        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { initServerCoroutine(this@ServerManagerActivity) }
    }
}
