/*
 * Bundles many small zero-argument callbacks into one class, where each instance holds up to five
 * untyped captured values and a branchId that selects the action invoke runs. The secondary
 * constructors take typed arguments and reorder them into the arg0 to arg4 slots that the matching
 * branch later casts back, so a constructor's order and its branch's casts must change together.
 * Most branches act on a settings or sports activity: they start coroutines on its lifecycleScope,
 * show toasts or dialogs, or hand work to other helper classes. One branch sends a blocking Trakt
 * HTTP request and returns its status code, while the rest return Unit.
 */
package app.tracking

import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CoroutineScope
import app.settings.ActionLambda
import tv.mitalin.iptv.data.LocalStoreRegistry
import app.settings.TraktSyncCoroutine
import app.search.DispatchAction
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.organiser.resetEpg
import app.settings.ApplyEpgSourceAction
import app.settings.CategoryFilterLoader
import app.settings.CoverageSummaryListener
import app.settings.LogoIndexRefresh
import app.settings.ParentalPolicyCallback
import app.settings.PlaylistEpgRefreshTask
import app.settings.ProfileActionLambda
import app.settings.SettingsDismissListener
import app.settings.SettingsHubActionLambda
import app.settings.TraktPairingJob
import app.settings.TraktSyncCoroutine
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaVideo
import androidx.appcompat.app.AppCompatActivity
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.UpdateCheckResult

/**
 * The five slots have no fixed meaning; each branch decides which slot holds which type, and a
 * wrong type in a slot only fails as a ClassCastException when invoke runs. Lambda(0) declares an
 * arity of zero, matching the () -> Any? interface.
 */
class ActionLambda2(val arg0: Any?, val arg1: Any?,val arg2: Any?, val arg3: Any?,val arg4: Any?, val branchId: Int)
    : Lambda<Any?>(0), () -> Any? {

    /**
     * Stores store, channel, activity, dialog and afterDelete in slots 0 to 4 for the logo-removal
     * branch 2.
     */
    constructor(afterDelete: () -> Unit, dialog: Dialog, activity: AppCompatActivity, store: PlaylistRefreshStore, channel: Channel) :
        this(store, channel, activity, dialog, afterDelete, 2)

    /**
     * Moves tag into arg0 so that branch 7 finds the input in arg1, the error view in arg2, the
     * activity in arg3 and the playlist in arg4.
     */
    constructor(offsetInput: EditText, errorView: TextView, activity: SettingsHubActivity, playlist: PlaylistEntity, tag: String) :
        this(tag, offsetInput, errorView, activity, playlist, 7)

    /**
     * The caller picks the branch, and key, label and extra come first in the slots, ahead of
     * activity and value.
     */
    constructor(activity: AppCompatActivity, key: String, value: Any?, label: String, extra: String, branchId: Int) :
        this(key, label, extra, activity, value, branchId)

    constructor(second: Any?, third: Any?, fourth: Any?, key: String, fifth: Any?, branchId: Int) :
        this(key, second, third, fourth, fifth, branchId)

    constructor(second: Any?, activity: SettingsHubActivity, key: String, fourth: Any?, fifth: Any?, branchId: Int) :
        this(key, second, activity, fourth, fifth, branchId)

    /**
     * Puts the endpoint, token, method and body into slots 0 to 3 and the config into arg4, fixed
     * to branch 0.
     */
    constructor(endpoint: String, config: TraktIntegrationConfig, token: String, method: String, body: String?) :
        this(endpoint, token, method, body, config, 0)

    constructor(scope: CoroutineScope, activity: Activity, channel: Channel, afterSave: () -> Unit, dialog: Dialog) :
        this(scope, activity, channel, afterSave, dialog, 5)

    /**
     * Moves profileId into arg0 and the activity into arg1, which is the order branch 15 reads
     * them in.
     */
    constructor(activity: SettingsHubActivity, profileId: String, auth: SimklClient, layout: LinearLayout, onChanged: SettingsHubActionLambda) :
        this(profileId, activity, auth, layout, onChanged, 15)

    /**
     * Stores group, newName and tag ahead of the activity and playlist for branch 12.
     */
    constructor(activity: SettingsHubActivity, playlist: PlaylistEntity, group: String, newName: String, tag: String) :
        this(group, newName, tag, activity, playlist, 12)

    /**
     * Stores currentVersion and downloadUrl first, then the nullable result, the activity and the
     * result view, for branch 6.
     */
    constructor(result: UpdateCheckResult?, activity: SettingsHubActivity, currentVersion: String, downloadUrl: String, resultView: TextView) :
        this(currentVersion, downloadUrl, result, activity, resultView, 6)

    // branchId selects which of the captured actions this lambda runs.
    override fun invoke(): Any? {
        return when (branchId) {
            0 -> {
        // Sends a Trakt API request and returns the HTTP status code.
        val signed = Request.Builder()
        // The endpoint is appended to the base URL as is, so it must be a relative path with no
        // leading slash, such as "sync/history".
        signed.url("https://api.trakt.tv/" + (arg0 as String))
        signed.header("trakt-api-version", "2")
        // The client id is trimmed so that stray whitespace from configuration does not end up in
        // the header.
        signed.header("trakt-api-key", (arg4 as TraktIntegrationConfig).clientId.trim())
        signed.header("Authorization", "Bearer " + (arg1 as String))

        // Only the exact string "DELETE" sends a delete; any other method, including "GET", is
        // sent as a POST.
        if (arg2 as String == "DELETE") {
            signed.delete()
        } else {
            signed.header("Content-Type", "application/json")
            // A null body falls back to "{}", so a POST always carries a JSON object.
            val b = arg3 as String?
            signed.post((b ?: "{}").toRequestBody("application/json".toMediaType()))
        }
        // execute blocks the calling thread until the response arrives; use closes the response
        // after its code is read, and that code is the value invoke returns.
        ScrobbleSync.httpClient.newCall(signed.build()).execute().use { it.code }
            }
            1 -> {
        (arg1 as Ref.BooleanRef).element = true
        AddonDetailActivity.playRecording(arg2 as AddonDetailActivity, arg3 as Recording, arg0 as String, arg4 as MetaVideo)
        Unit
            }
            2 -> {
        val store = arg0 as PlaylistRefreshStore
        val playlistId = (arg1 as Channel).playlistId
        val streamId = (arg1 as Channel).streamId
        // The preference read and its removal both happen under PREFS_LOCK, so no other holder of
        // the lock can change the entry between these two steps.
        synchronized(PlaylistRefreshStore.PREFS_LOCK) {
            val key = PlaylistRefreshStore.logoKey(streamId, playlistId)
            val path = store.prefs.getString(key, null)
            // The file is deleted only when a path was stored; the preference key is removed
            // either way.
            if (path != null) {
                ChannelHelper.deleteFile(store.appContext as Context, path)
            }
            store.prefs.edit().remove(key).apply()
        }
        val activity = arg2 as AppCompatActivity
        // Listeners are notified first; then the toast, the dialog dismissal and the afterDelete
        // callback run in that order on the caller's thread.
        LocalStoreRegistry.notifyChanged(activity.applicationContext)
        Toast.makeText(activity, R.string.logo_removed, Toast.LENGTH_SHORT).show()
        (arg3 as Dialog).dismiss()
        (arg4 as () -> Unit).invoke()
        Unit
            }
            5 -> {
        val task: suspend CoroutineScope.() -> Unit = { resetEpg(arg1 as Activity, arg2 as Channel, arg3 as () -> Unit, arg4 as Dialog) }
        (arg0 as CoroutineScope).launch(block = task)
        Unit
            }
            6 -> {
        val act = arg3 as SettingsHubActivity
        val result = arg2 as UpdateCheckResult?
        if (result != null && !result.isUpdateAvailable && result.available) {
            Toast.makeText(act,
                "You already have v" + (arg0 as String)
                        + " installed. Use 'Force Download & Reinstall' below to push a same-version build.", Toast.LENGTH_LONG)
                .show()
        } else {
            SettingsHubActivity.forceDownloadApk(act, arg1 as String, arg4 as TextView, result)
        }
        Unit
            }
            7 -> {
        // toIntOrNull rejects non-integers: "90" gives 90, but "1.5" or "abc" give null and lead
        // to the error text.
        val offset = (arg1 as EditText).text.toString().toIntOrNull()
        // The inclusive range allows up to a full day of shift either way, so 1440 passes and 1441
        // shows the error.
        if (offset != null && offset in -1440..1440) {
            val act = arg3 as SettingsHubActivity
            act.lifecycleScope.launch { PlaylistEpgRefreshTask(act, arg4 as PlaylistEntity, arg0 as String, offset)() }
        } else {
            (arg2 as TextView).text = "Enter an offset between -1440 and 1440 minutes."
        }
        Unit
            }
            8 -> {
        // The job is read from the shared ref at call time and is skipped when it is null.
        val job = (arg0 as Ref.ObjectRef<*>).element as kotlinx.coroutines.Job?
        job?.cancel(null)
        (arg1 as DispatchAction).invoke()
        (arg2 as DispatchAction).invoke()
        // The same CoverageSummaryListener is removed from every SharedPreferences in the list.
        for (preferences in arg3 as ArrayList<SharedPreferences>) {
            preferences.unregisterOnSharedPreferenceChangeListener(arg4 as CoverageSummaryListener)
        }
        Unit
            }
            9 -> {
        val act = arg2 as SettingsHubActivity
        val key = arg0 as String
        (arg1 as TextView).text = SettingsHubActivity.epgSourceStatusText(act, key)
        SettingsHubActivity.restartJob(arg4 as TextView, key, arg3 as Ref.ObjectRef<kotlinx.coroutines.Job?>, act)
        Unit
            }
            10 -> {
        val bound = arg0 as Ref.BooleanRef
        // The flag stops a second refresh from starting; once it is set, later calls do nothing
        // until something clears it, and the same ref is passed on to LogoIndexRefresh.
        if (!bound.element) {
            bound.element = true
            val source = arg2 as ExternalLogoSource
            val statusView = arg1 as TextView
            statusView.text = source.url + "\nRefreshing index…"
            val act = arg3 as SettingsHubActivity
            act.lifecycleScope.launch(block = LogoIndexRefresh(act.applicationContext, source, act, arg4 as LinearLayout, bound, statusView))
        }
        Unit
            }
            11 -> {
        val act = arg0 as SettingsHubActivity
        act.lifecycleScope.launch(block = ApplyEpgSourceAction(act, arg1 as PlaylistEntity, arg2 as EpgSourceRegistry, arg3 as Set<String>, arg4 as RegisteredEpgSource))
        Unit
            }
            12 -> {
        (arg3 as SettingsHubActivity).refreshPlaylist(arg4 as PlaylistEntity, arg0 as String, arg1 as String, arg2 as String, "grpch:rename_group")
        Unit
            }
            13 -> {
        // The option labels line up by index with the values list in arg2, so index i shows
        // options[i] for values[i].
        val options = listOf("Allow", "Require PIN", "Block")
        val currentPolicy = arg3 as ParentalPolicy
        val values = arg2 as List<String>
        val index = values.indexOf(currentPolicy.unrated)
        // indexOf returns -1 when the unrated value is not in the list, and that case falls back
        // to index 0, which preselects "Allow".
        val initial = if (index >= 0) index else 0
        val act = arg1 as SettingsHubActivity
        val profileId = arg0 as String
        act.showChoiceDialog("Unclassified content", options, initial,
            ProfileActionLambda(act, profileId, 3), null, null,
            ParentalPolicyCallback(currentPolicy, values, arg4 as ParentalControl, profileId, act, 3))
        Unit
            }
            14 -> {
        val act = arg3 as SettingsHubActivity
        act.lifecycleScope.launch { CategoryFilterLoader(act, arg0 as String, arg4 as ParentalControl, arg1 as String, arg2 as String).run() }
        Unit
            }
            15 -> {
        val profileId = arg0 as String
        val act = arg1 as SettingsHubActivity
        // This callback is built before the dialog and handed to the pairing job, which can run it
        // once pairing succeeds.
        val onConnected = ActionLambda(arg3 as LinearLayout, act, profileId, arg4 as SettingsHubActionLambda, 21)
        val h = AlertDialog.Builder(act)
            .setTitle("Connect Trakt")
            .setMessage("Requesting a pairing code…")
            .setNegativeButton("Cancel", null)
            .create()
        // The dialog is shown before the job starts, so the "Requesting a pairing code…" message
        // is visible while the request runs.
        h.show()

        val pairJob = act.lifecycleScope.launch { TraktPairingJob(arg2 as SimklClient, h, act, profileId, onConnected).run() }

        // The dismiss listener is attached after launch because it needs the job reference; it
        // receives pairJob together with the value 0.
        h.setOnDismissListener(SettingsDismissListener(pairJob, 0))
        Unit
            }
            16 -> {
        val bound = arg1 as Ref.BooleanRef
        // This is the same one-shot guard as branch 10: the toast and the sync start only while
        // the flag is false.
        if (!bound.element) {
            bound.element = true
            val act = arg2 as SettingsHubActivity
            Toast.makeText(act, "Syncing Trakt history…", Toast.LENGTH_SHORT).show()
            act.lifecycleScope.launch { act.TraktSyncCoroutine(arg0 as String, bound, arg3 as LinearLayout, arg4 as () -> Any?) }
        }
        Unit
            }
            else -> {
        // Every branchId without its own case, 3 and 4 included, ends up here and reads its slots
        // as sports team data.
        val teamId = arg0 as String
        val teamName = arg1 as String
        val event = arg4 as SportsEvent
        // A blank team id falls back to the name: an id of "" with the name "Lions" gives the id
        // "Lions".
        val team = SportsTeam(
            id = if (teamId.isBlank()) teamName else teamId,
            name = teamName,
            badge = arg2 as String,
            sport = event.sport,
            leagueId = event.leagueId,
            country = event.country,
            source = event.source,
        )
        (arg3 as SportsHubActivity).openTeam(team)
        Unit
            }
        }
    }
}
