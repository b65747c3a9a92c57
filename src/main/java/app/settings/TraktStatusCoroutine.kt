/*
 * Builds the Trakt settings page for one profile from a status fetched through the api client.
 * When the status says connected, the sync coordinator is told so on the IO dispatcher before any
 * rows are laid out. Rows then depend on the status being missing, on connection, on pairing and
 * on a PIN requirement. The toggle and disconnect rows go through launchOnce, which sends one
 * setting and then calls showTrakt to rebuild the page from fresh status. A single busy flag
 * shared by those rows lets only one such request run at a time.
 */
package app.settings

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.tracking.ActionLambda2
import app.tracking.SimklClient
import app.tracking.TraktSyncCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

object TraktStatusCoroutine {

    // Starts one Trakt settings update; further taps are ignored while it is running.
    internal fun launchOnce(
        busy: Ref.BooleanRef,
        activity: SettingsHubActivity,
        api: SimklClient,
        page: LinearLayout,
        profileId: String,
        callback: () -> Any?,
        setting: String,
        focusKey: String?,
        value: Boolean,
    ) {
        // The flag is checked and set before the coroutine starts, so a second tap made while a
        // request runs returns here.
        if (busy.element) return
        busy.element = true
        activity.lifecycleScope.launch {
            // The shared Trakt connection keeps its switches on the account; a failed update
            // leaves them as they were and the page shows the stored state.
            runCatching { api.request("settings", JsonObject().apply { addProperty(setting, value) }) }
            // Cleared whatever the outcome, since runCatching swallows a failed request.
            busy.element = false
            // The page is rebuilt only while it is still on screen, so it shows the status after
            // the change.
            if (page.isAttachedToWindow) {
                SettingsHubActivity.showTrakt(activity, profileId, callback)
            }
        }
    }

    suspend fun showTraktStatus(
        activity: SettingsHubActivity,
        api: SimklClient,
        page: LinearLayout,
        profileId: String,
        callback: () -> Any?,
    ) {
        val status = api.getStatus(true)
        if (status != null && status.connected) {
            withContext(Dispatchers.IO) {
                activity.traktSyncCoordinator.onTraktConnected(profileId)
            }
        }
        // The page may have been closed or the profile switched while loading.
        if (!page.isAttachedToWindow || activity.profileManager.activeProfileId() != profileId) return
        activity.showPage(SettingsTab.MESSAGE, "Trakt across devices")
        activity.pendingCallback = callback
        val layout = activity.createPageLayout()
        // A null status leaves only a retry row, which reruns the whole showTrakt load.
        if (status == null) {
            activity.addSettingRow(layout, "trakt:retry", "Try again", "Could not check the Trakt connection") {
                SettingsHubActivity.showTrakt(activity, profileId, callback)
            }
            activity.focusRow("trakt:retry")
            return
        }

        val pairingAvailable = status.pairingAvailable
        val connected = status.connected
        // The first matching case wins: for example, connected with enabled false gives the paused
        // text even when pairing is available.
        val text = when {
            !connected && !pairingAvailable -> "Trakt pairing is awaiting approval from Trakt. Existing manual connections still work."
            !connected -> "Connect once to use Trakt on all devices signed into this profile."
            !status.enabled -> "Connected. Tracking is paused for this profile."
            else -> "Connected on all devices using this profile."
        }
        activity.addTextRow(layout, "Trakt", text)

        // Neither connected nor pairable leaves just the text row, with no focus set.
        if (!pairingAvailable && !connected) return

        // A required PIN hides every action row until the gate page has passed.
        if (status.pinRequired) {
            activity.addSettingRow(layout, "trakt:unlock", "Unlock Trakt settings", null) {
                // The PIN page opens the Trakt settings again once the PIN is right.
                activity.gatePage("settings", { SettingsHubActivity.showTrakt(activity, profileId, callback) }, callback, true)
            }
            activity.focusRow("trakt:unlock")
            return
        }

        if (pairingAvailable) {
            activity.addSettingRow(layout, "trakt:pair", if (connected) "Reconnect Trakt" else "Connect Trakt", null) {
                ActionLambda2(profileId, activity, api, layout, callback, 15).invoke()
            }
        }

        if (connected) {
            val sync = TraktSyncCache.getStats(activity, profileId)
            activity.addTextRow(layout, "2-way sync status", SettingsHubActivity.describeSyncStatus(activity, sync), sync.lastSyncedAtMs <= 0L)
            // Each page build gets a fresh sync flag, kept apart from the one used by the toggles.
            val syncing = Ref.BooleanRef()
            activity.addSettingRow(
                layout,
                "trakt:sync_now",
                "Sync Trakt now",
                "Pull watched history, progress & watchlist",
            ) {
                ActionLambda2(profileId, syncing, activity, layout, callback, 16).invoke()
            }
            // One flag covers the three toggles and disconnect, so a tap on any of them is dropped
            // while another request is running.
            val updating = Ref.BooleanRef()
            activity.addToggleRow(layout, "trakt:enabled", "Enable tracking", status.enabled, false) { checked ->
                launchOnce(updating, activity, api, layout, profileId, callback, "enabled", "trakt:enabled", checked)
            }
            activity.addToggleRow(layout, "trakt:scrobble", "Track playback progress", status.scrobble, false) { checked ->
                launchOnce(updating, activity, api, layout, profileId, callback, "scrobble", "trakt:scrobble", checked)
            }
            activity.addToggleRow(layout, "trakt:history", "Send watched history", status.history, false) { checked ->
                launchOnce(updating, activity, api, layout, profileId, callback, "history", "trakt:history", checked)
            }
            activity.addSettingRow(
                layout,
                "trakt:disconnect",
                "Disconnect Trakt",
                "Disconnect this profile across all devices",
            ) {
                // Disconnecting sends "connected" set to false through the same single-request
                // path.
                launchOnce(updating, activity, api, layout, profileId, callback, "connected", "trakt:pair", false)
            }
        }
        // If pairing is unavailable, this line is reached only when connected, so the sync row
        // exists to take focus.
        activity.focusRow(if (pairingAvailable) "trakt:pair" else "trakt:sync_now")
    }
}
