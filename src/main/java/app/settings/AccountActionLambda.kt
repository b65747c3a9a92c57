/*
 * Wraps one account action from the settings hub in a no-argument callback, choosing the behaviour
 * by an integer mode fixed at construction. Mode 0 starts an account refresh, mode 1 asks before
 * signing out, mode 2 builds a delete dialog with a password field, and any other mode opens the
 * redeem dialog. Refresh works with the activity through its isRefreshing flag and pendingJob
 * field, so the activity can see that a sync is running and reach the job. The dialogs launch
 * their follow-up work in the activity's lifecycleScope, so that work is cancelled when the
 * activity is destroyed.
 */
package app.settings

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * The mode picks the branch in invoke and cannot change after construction, so each instance
 * always performs the same action.
 */
class AccountActionLambda private constructor(
    private val mode: Int,
    private val account: MitalinSession,
    private val activity: SettingsHubActivity,
) : () -> Unit {

    /**
     * The two-argument form always yields mode 1, the sign-out confirmation.
     */
    constructor(account: MitalinSession, activity: SettingsHubActivity) : this(1, account, activity)

    /**
     * Passes the caller's mode through unchanged; 0 refreshes, 1 signs out, 2 deletes, and any
     * other value opens the redeem dialog.
     */
    constructor(activity: SettingsHubActivity, account: MitalinSession, mode: Int) : this(mode, account, activity)

    override fun invoke() {
        when (mode) {
            // Refreshes the account data unless a refresh is already running.
            0 -> {
                // The flag is raised before the launch, so a second tap during a running refresh
                // returns here instead of starting a second sync.
                if (activity.isRefreshing) return
                activity.isRefreshing = true
                // The token and application context are read now, so the sync uses the values from
                // the moment of the tap and holds no reference to the activity's own context.
                val token = account.token
                val context = activity.applicationContext
                // The job is kept in pendingJob. It runs on the application scope; the sync
                // switches to IO itself and reports on the main thread.
                activity.pendingJob = IptvApplication.appScope.launch(Dispatchers.Main) {
                    runAccountSync(activity, context, token)
                }
            }

            // Sign-out confirmation.
            1 -> {
                val token = account.token
                // ifBlank also covers whitespace-only emails; for example, an email of "  " shows
                // "Sign out of your Mitalin account?".
                val label = account.email.ifBlank { "your Mitalin account" }
                AlertDialog.Builder(activity)
                    .setTitle("Sign Out")
                    .setMessage("Sign out of $label? All synced profiles, playlists, add-ons, servers, and " +
                        "watch history will be removed from this device.")
                    .setPositiveButton("Sign Out") { _, _ -> activity.lifecycleScope.launch { activity.signOut() } }
                    .setNegativeButton("Cancel", null)
                    .show()
            }

            // Account deletion with password confirmation.
            2 -> {
                val label = account.email.ifBlank { "Mitalin" }
                val content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Padding is given in dp and converted, so the margins scale with screen
                    // density: 20 dp at the sides and 10 dp at the top and bottom.
                    setPadding(activity.dpToPx(20), activity.dpToPx(10), activity.dpToPx(20), activity.dpToPx(10))
                }
                content.addView(TextView(activity).apply {
                    text = ("Permanently delete account $label?\n\n" +
                        "All profiles, playlists, addons, servers, and cloud-synced data will be permanently " +
                        "deleted. This cannot be undone.\n\n" + "A limited trial-abuse hash is retained for 90 days as described in our Privacy Policy."
                        )
                    setTextColor(Color.parseColor("#E0E0E0"))
                    textSize = 14f
                })
                val passwordInput = EditText(activity).apply {
                    hint = "Confirm account password"
                    // The password variation masks the typed characters.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setTextColor(Color.WHITE)
                    setHintTextColor(Color.parseColor("#7E8A92"))
                    setBackground(activity.createCardBackground(selected = false))
                    setPadding(
                        activity.dpToPx(12), activity.dpToPx(10),
                        activity.dpToPx(12), activity.dpToPx(10))
                    // The field fills the dialog width, and its top margin separates it from the
                    // warning text.
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = activity.dpToPx(14) }
                }
                content.addView(passwordInput)
                // The password field is passed to the positive-button listener so it can read the
                // entry when tapped; the neutral button runs AccountDeletionJob in the activity's
                // lifecycleScope instead.
                AlertDialog.Builder(activity)
                    .setTitle("Delete Account")
                    .setView(content)
                    .setPositiveButton(
                        "Delete Permanently",
                        AccountDialogClickListener(passwordInput, activity, account)
                    )
                    .setNeutralButton("Verify via Code / Web") { _, _ -> activity.lifecycleScope.launch(block = AccountDeletionJob(activity, account)) }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            else -> {
                // The callback reopens account settings with a null argument once the redeem
                // dialog calls it.
                DialogHelper.showRedeemDialog(
                    activity, account.token,
                    { activity.showAccountSettings(null) }
                )
            }
        }
    }
}
