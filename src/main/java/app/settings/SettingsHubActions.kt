/*
 * Runs one settings action, chosen by actionId, for SettingsHubActivity as a no-argument function.
 * The actions clear logs, open pages and dialogs, schedule or cancel guide syncs, clear the guide,
 * build add-source input pages and read font-size settings. invoke returns whatever its branch
 * produces: a setting's value for the read branches, the called method's result for most others.
 * Actions 5 and 6 also serve as the confirm and cancel callbacks of action 7's dialog.
 */
package app.settings

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.addon.ui.MultiActionLambda
import epg.sync.EpgTaskLambda
import epg.sync.ManualEpgClear
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.AppearanceSettings
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Any actionId outside 0..28 falls through to the general settings page.
 */
class SettingsHubActions(val activity: SettingsHubActivity, val actionId: Int) : () -> Any? {

    override fun invoke(): Any? = when (actionId) {
        0 -> {
            // Deletes every file that getLogFiles lists, then reopens the about page at its
            // diagnostics row.
            DiagnosticLog.getLogFiles(activity).forEach { it.delete() }
            Toast.makeText(activity, "Local diagnostic logs cleared.", Toast.LENGTH_SHORT).show()
            activity.showAbout("about:diag_view")
        }
        1 -> activity.showAddonSettings("addons:debrid")
        2 -> activity.showDebridSettings("debrid:preferred")
        3 -> {
            // The status label is refreshed right after scheduling. The toast shows the stored
            // last_update_status, or "Never updated" when it is missing or null.
            SyncCoordinator.scheduleEpgBulkSync(1, activity, true)
            activity.epgStatusView?.text = activity.getEpgStatusSummary()
            Toast.makeText(
                activity,
                activity.epgSettings.prefs.getString("last_update_status", "Never updated") ?: "Never updated",
                Toast.LENGTH_SHORT
            ).show()
        }
        4 -> {
            SyncCoordinator.cancelEpgUpdate(activity)
            activity.epgStatusView?.text = activity.getEpgStatusSummary()
            Toast.makeText(
                activity,
                activity.epgSettings.prefs.getString("last_update_status", "Never updated") ?: "Never updated",
                Toast.LENGTH_SHORT
            ).show()
        }
        5 -> {
            val appCtx = activity.applicationContext.applicationContext
            // syncScope supplies the lock, the shared activeJob, the coroutine scope and the guide
            // gate that this clear uses.
            val runner = EpgSyncWorker.syncScope
            val clearBlock = EpgTaskLambda(appCtx, 0)
            val rejectBlock = ManualEpgClear(appCtx)
            // Reuse the job while it is still incomplete, otherwise create and start a new one
            val cleared = synchronized(runner.lock) {
                // The check and the replacement both happen under runner.lock, so callers that
                // overlap share one job instead of starting two.
                val running = runner.activeJob
                if (running != null && !running.isCompleted) {
                    running
                } else {
                    // The clear holds the guide gate, so it never overlaps a sync.
                    val job = runner.scope.async(start = CoroutineStart.LAZY) { runner.gate.withLock { rejectBlock() } }
                    runner.activeJob = job
                    // clearBlock runs before the new job starts. If it throws, the job is cancelled
                    // and the exception propagates; activeJob keeps the reference.
                    try {
                        clearBlock.invoke()
                        job.start()
                    } catch (e: Exception) {
                        job.cancel()
                        throw e
                    }
                    job
                }
            }
            // The page opens before the clear finishes; clearGuide then receives the shared job on
            // the main thread through the application scope.
            activity.showEpgPage("epg:clear")
            IptvApplication.appScope.launch(Dispatchers.Main) { clearGuide(cleared, activity) }
            // launch returns a Job, so the branch returns Unit explicitly.
            Unit
        }
        6 -> activity.showDefaultEpgPage("epg:clear")
        // Confirming runs a new instance with id 5 (clear); the other button runs id 6 (default
        // EPG page).
        7 -> activity.showConfirmDialog(
            "Clear TV guide",
            "This removes the locally cached EPG data from this device.",
            "Clear",
            SettingsHubActions(activity, 5),
            SettingsHubActions(activity, 6)
        )
        8 -> activity.showMainSettings("epg")
        9 -> activity.showMainSettings("epg")
        10 -> SettingsHubActivity.addEpgLibrary(activity)
        11 -> {
            // The options are "1 days" to "14 days". A stored value of 7 becomes index 6, which
            // selects "7 days".
            val pastDaysOptions = (1..14).map { "${it} days" }
            val currentDays = activity.epgSettings.prefs.getInt("past_days_to_keep", 7)
            activity.showChoiceDialog("Past days to keep",
                pastDaysOptions,
                currentDays - 1,
                null,
                null,
                null,
                SettingsSwitchAction(activity, 2)
            )
        }
        12 -> {
            val hours = ChannelDialogs.HOUR_OPTIONS
            val labels = hours.map { ChannelDialogs.formatIntervalHours(it) }.toTypedArray()
            val currentHours = activity.epgSettings.getUpdateIntervalHours()
            // Picks the option nearest the stored interval; on a tie, minBy keeps the earlier one.
            // With options 6, 12 and 24 and a stored 10, 12 wins (distance 2) at index 1. minBy
            // throws if HOUR_OPTIONS is empty.
            val closestHour = hours.minBy { Math.abs(it - currentHours) }
            var initialIndex = hours.indexOfFirst { closestHour == it }
            if (initialIndex < 0) initialIndex = 0
            activity.showChoiceDialog("Update interval",
                labels.asList(),
                initialIndex,
                null,
                null,
                null,
                SettingsSwitchAction(activity, hours)
            )
        }
        // Unlike action 4, this cancels without refreshing the status label or showing a toast.
        13 -> SyncCoordinator.cancelEpgUpdate(activity)
        14 -> activity.showDefaultEpgPage("epg:sources")
        15 -> SyncCoordinator.cancelEpgUpdate(activity)
        16 -> {
            // pendingCallback is set to reopen the EPG library at its add row.
            activity.pendingCallback = { activity.showEpgLibrary("epglib:add") }
            activity.showPage(SettingsTab.TEXT_INPUT, "Add EPG Source")
            val layout = activity.createPageLayout()
            val nameInput = activity.addTextInput(layout, "epgadd:name", "Source name", "", 1)
            val urlInput = activity.addTextInput(layout, "epgadd:url", "XMLTV URL", "", 17)
            val subtitle = activity.addTextRow(
                layout,
                "Use HTTPS for sources you want to sync with your account.",
                null,
            )
            activity.addSettingRow(
                layout,
                "epgadd:save",
                "Add source",
                "Save to your shared source library",
            ) {
                // Both fields are read when the row is tapped, not when the page is built; a blank
                // name is passed as null.
                val url = urlInput.text.toString().trim()
                val name = nameInput.text.toString().trim().ifBlank { null }
                // The hint row is passed along with the URL and name.
                activity.lifecycleScope.launch { activity.addEpgSource(subtitle, url, name) }
            }
            activity.focusRow("epgadd:name")
        }
        17 -> activity.showAppearanceSettings("appearance:external_logo_sources")
        18 -> {
            activity.pendingCallback = { activity.showExternalLogoSources("extlogo:add") }
            activity.showPage(SettingsTab.TEXT_INPUT, "Add logo source")
            val layout = activity.createPageLayout()
            val urlInput = activity.addTextInput(
                layout,
                "extlogoadd:url",
                "GitHub repo/folder, JSON manifest, or directory URL",
                "",
                17
            )
            val nameInput = activity.addTextInput(layout, "extlogoadd:name", "Source name (optional)", "", 1)
            val hintView = activity.addTextRow(
                layout,
                "Supports http:// and https:// URLs without embedded credentials.",
                null,
            )
            activity.addSettingRow(
                layout,
                "extlogoadd:save",
                "Add source",
                "Save and index available logos on this device",
                action = MultiActionLambda(kotlin.jvm.internal.Ref.BooleanRef(), urlInput, nameInput, activity, hintView, layout, 5)
            )
            activity.focusRow("extlogoadd:url")
        }
        19 -> activity.appearanceSettings.getEpgGuideFontSize()
        20 -> {
            val appearance = activity.appearanceSettings
            val size = appearance.preferences.getString("settings_font_size", "auto")
            // A missing or null value, or one not in AUTO_SIZE_OPTIONS, yields "auto".
            if (size in AppearanceSettings.AUTO_SIZE_OPTIONS) size else "auto"
        }
        21 -> activity.showAppearanceSettings("appearance:font_size")
        22 -> {
            // A missing or null value yields "medium".
            activity.appearanceSettings.preferences.getString("guide_font_size", "medium") ?: "medium"
        }
        23 -> {
            activity.appearanceSettings.getGroupsFontSize()
        }
        24 -> activity.appearanceSettings.getChannelsFontSize()
        25 -> activity.buildBackupSection(null)
        26 -> activity.showRestoreBackup(null)
        27 -> SettingsHubActivity.refreshLayoutWithDefaults(activity, false, 3)
        28 -> SettingsHubActivity.showImportDialog(activity)
        else -> activity.showMainSettings("general")
    }
}
