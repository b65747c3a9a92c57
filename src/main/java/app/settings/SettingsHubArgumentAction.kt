/*
 * Dispatches a settings-hub action chosen by an integer kind and applied to an optional argument,
 * which usually names a profile, source or page target. Most kinds open a page or editor on the
 * hub. Kind 9 queues background EPG work, and kind 28 shows an add-on checklist that writes
 * straight to shared preferences. Any kind not listed opens the server sources policy page. When
 * the kind-28 list is done, it dispatches a new instance with kind 27.
 */
package app.settings

import android.content.Context
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import java.util.concurrent.TimeUnit

class SettingsHubArgumentAction(
    private val hub: SettingsHubActivity,
    private val argument: String?,
    private val actionKind: Int,
) : () -> Unit {
    override operator fun invoke() {
        // Several kinds share a target: 3 and 4 both open custom groups; 5, 24 and 25 open
        // playlists; 6 and 7 open the EPG page.
        when (actionKind) {
            0 -> hub.showProfiles(argument)
            1 -> hub.showAccountSettings(argument)
            // The logos folder is chosen with the system folder picker.
            2 -> SettingsHubClickAction(hub, 25).invoke()
            3 -> hub.showCustomGroups(argument)
            4 -> hub.showCustomGroups(argument)
            5 -> hub.showPlaylists(argument)
            6 -> hub.showEpgPage(argument)
            7 -> hub.showEpgPage(argument)
            8 -> hub.showEpgLibrary("epglib:$argument")
            9 -> {
                // Queues a one-off refresh of a single EPG source
                val sharedPreferences = hub.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
                // While sync is blocked, nothing is queued and no status is written.
                if (!EpgSyncWorker.isSyncBlocked()) {
                    val worker = EpgSyncWorker.activeWorker
                    // The waiting status is written only when no sync worker is active or the
                    // active one has stopped, so a running worker's status stays as it is.
                    if (worker == null || worker.isStopped) {
                        sharedPreferences.edit()
                            .putString("last_update_status", "Source refresh queued; waiting to start")
                            .apply()
                    }
                    // The request carries the source id and the saved request generation (0 if
                    // none was saved), needs a network connection, and retries with linear
                    // back-off starting at five minutes.
                    val request = OneTimeWorkRequest.Builder(EpgSyncWorker::class.java)
                        .addTag("epg_immediate_refresh")
                        .setInputData(
                            workDataOf(
                                "source_id" to argument,
                                "request_generation" to sharedPreferences.getLong("request_generation", 0L),
                            )
                        )
                        .setConstraints(
                            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                        )
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES)
                        .build()
                    // The unique name is per source and uses KEEP, so if work for the same source
                    // is already queued or running, this new request is dropped.
                    WorkManager.getInstance(hub)
                        .enqueueUniqueWork("epg_source_$argument", ExistingWorkPolicy.KEEP, request)
                }
            }
            10 -> SettingsHubActivity.showEpgSourceEditor(argument.orEmpty(), hub, false)
            11 -> SettingsHubActivity.showEpgSourceEditor(argument.orEmpty(), hub, true)
            12 -> hub.showEpgSourceEditor(argument.orEmpty(), "epgedit:delete")
            13 -> hub.lifecycleScope.launch { DeleteSourceJob(hub, argument.orEmpty()) }
            14 -> hub.showEpgSourceEditor(argument.orEmpty(), "epgedit:delete")
            15 -> hub.showExternalLogoSources("extlogo:$argument")
            16 -> SettingsHubActivity.editExtLogoSource(argument.orEmpty(), hub, false)
            17 -> SettingsHubActivity.editExtLogoSource(argument.orEmpty(), hub, true)
            18 -> hub.showLogoSourceEditor(argument.orEmpty(), "extlogoedit:delete")
            19 -> hub.showFontsPage(argument)
            20 -> hub.showOtherSettings(argument)
            // The recording folder is chosen with the system folder picker.
            21 -> SettingsActionCallback(hub, 27).invoke()
            22 -> hub.showParentalSettings(argument)
            // A null argument is passed on as an empty string.
            23 -> hub.showProfilePolicy(argument.orEmpty(), null)
            24 -> hub.showPlaylists(argument)
            25 -> hub.showPlaylists(argument)
            26 -> hub.showProfilePolicy(argument.orEmpty(), "policy:addon_sources")
            27 -> hub.showProfilePolicy(argument.orEmpty(), "policy:select_addons")
            28 -> {
                val installedIds = AddonStore(hub).installedUrls()
                val sharedPreferences = hub.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
                val gson = Gson()
                val string = sharedPreferences.getString("profile_$argument", null)
                // Missing or unparsable saved JSON yields an empty selection instead of an error.
                val savedIds = if (string == null) {
                    emptyList()
                } else {
                    val type = object : TypeToken<List<String>>() {}.type
                    runCatching { gson.fromJson<List<String>>(string, type) }.getOrDefault(emptyList())
                }.toSet()
                val selected = savedIds.toMutableSet()
                SettingsHubActivity.showMultiChoice(
                    host = hub,
                    title = "Selected add-ons",
                    options = installedIds.map {
                        // Each option shows the cached manifest name, or the raw URL when no
                        // manifest is cached.
                        AddonStore(hub).cachedManifest(it)?.name ?: it
                    },
                    checked = BooleanArray(installedIds.size) { installedIds[it] in savedIds },
                    onToggle = { index, on ->
                        // The list is stored in the order of the installed add-ons.
                        if (on) selected.add(installedIds[index]) else selected.remove(installedIds[index])
                        sharedPreferences.edit().putString("profile_$argument", gson.toJson(installedIds.filter { it in selected })).apply()
                        hub.onSettingsChanged()
                    },
                    onDone = SettingsHubArgumentAction(hub, argument, 27),
                )
            }
            else -> hub.showProfilePolicy(argument.orEmpty(), "policy:server_sources")
        }
    }
}
