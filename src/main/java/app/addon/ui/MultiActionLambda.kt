/*
 * A single zero-argument function object whose constructor fixes a kind code and fills six untyped
 * slots; invoke() switches on kind, casts the slots back to the types that kind needs, and runs
 * one UI or storage action. Kinds 0 and 4 open choice dialogs, 1 wraps a channel action for a
 * callback, 2 routes a group to one of two dialogs, 3 builds and adds a playlist, and 5 adds a
 * logo source and starts indexing. Kind 6 starts a disconnect status task, 7 toggles a followed
 * league, and any other kind installs a validated guide file. Slot meanings differ per kind, so a
 * slot is only valid under its own branch's cast.
 */
package app.addon.ui

import android.app.Dialog
import android.util.AtomicFile
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.settings.PlaylistSource
import app.settings.Draft
import app.settings.ForwardAction
import app.settings.GroupRef
import app.settings.PlaylistAddDialogAction
import app.settings.PlaylistSetupDialog
import app.settings.PreviewSummary
import app.settings.ResponsiveDialog
import app.settings.SettingsHubActionLambda
import app.settings.SourceImportCoroutine
import app.settings.TraktStatusCoroutine
import app.settings.ChannelDialogs.showAddToGroupDialog
import app.settings.showChannelPicker
import app.remote.SettingsActionHandler
import app.tracking.SimklClient
import app.ui.ChannelActionLambda
import app.home.channels.ActivityRef
import app.ui.LayoutFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.IOException
import tv.mitalin.iptv.data.CachedFileRef
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.GuideCache
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.AccountKeyHasher
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class MultiActionLambda : () -> Any {
    /**
     * Chooses the branch of invoke(); a value with no branch of its own falls through to the
     * guide-file branch.
     */
    val kind: Int
    /**
     * The six slots hold unrelated values per kind; each constructor maps its typed parameters
     * onto them, and invoke() casts them back.
     */
    val left: Any?
    val right: Any?
    val text: Any?
    val extra: Any?
    val payload: Any?
    val host: Any?

    constructor(
        left: Function1<*, *>,
        right: androidx.appcompat.app.AppCompatActivity,
        text: PlaylistRefreshStore,
        extra: Channel,
        payload: Dialog,
        host: Function0<*>,
    ) {
        // Kind 1: left is the callback that receives the built ChannelActionLambda.
        kind = 1
        this.left = left
        this.right = right
        this.text = text
        this.extra = extra
        this.payload = payload
        this.host = host
    }

    /**
     * Takes the kind explicitly, and has no dedicated constructor for kinds 2, 5 and 7. Because
     * extra and host are declared as KeyEvent.Callback, whatever those branches cast them to must
     * also implement that interface.
     */
    constructor(
        right: Any?,
        text: Any?,
        extra: KeyEvent.Callback,
        payload: Any?,
        host: KeyEvent.Callback,
        left: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.right = right
        this.text = text
        this.extra = extra
        this.payload = payload
        this.host = host
        this.left = left
    }

    constructor(
        right: PlaylistSource,
        payload: Draft,
        text: String,
        extra: String,
        host: PlaylistSetupDialog,
        left: PreviewSummary,
    ) {
        // Kind 3: payload holds the draft credentials, text the server address, extra the label
        // and left the parsed preview.
        kind = 3
        this.right = right
        this.payload = payload
        this.text = text
        this.extra = extra
        this.host = host
        this.left = left
    }

    constructor(
        right: AddonSettingsActivity,
        text: String,
        host: List<*>,
        left: Function1<*, *>,
        extra: String,
        payload: String,
    ) {
        // Kind 0: text, extra and payload are passed straight through to showChoiceDialog.
        kind = 0
        this.right = right
        this.text = text
        this.host = host
        this.left = left
        this.extra = extra
        this.payload = payload
    }

    constructor(
        host: List<*>,
        right: SettingsHubActivity,
        text: String,
        payload: ArrayList<*>,
        extra: String,
        left: Function1<*, *>,
    ) {
        // Kind 4: host is the list of numeric options and payload their display labels, in the
        // same order.
        kind = 4
        this.host = host
        this.right = right
        this.text = text
        this.payload = payload
        this.extra = extra
        this.left = left
    }

    internal constructor(
        right: File,
        extra: File,
        payload: File,
        host: JSONObject,
        left: GuideCache,
        text: String,
    ) {
        // Kind 8: right is the target guide file, extra the validated temporary file, payload the
        // metadata file and text the feed key.
        kind = 8
        this.right = right
        this.extra = extra
        this.payload = payload
        this.host = host
        this.left = left
        this.text = text
    }

    constructor(
        right: Ref.BooleanRef,
        extra: SettingsHubActivity,
        payload: SimklClient,
        host: LinearLayout,
        text: String,
        left: SettingsHubActionLambda,
    ) {
        // Kind 6: right is the shared guard passed on to the status task.
        kind = 6
        this.right = right
        this.extra = extra
        this.payload = payload
        this.host = host
        this.text = text
        this.left = left
    }

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                // The activity's own prefs are passed in alongside the choice list and the
                // selection callback.
                val activity = right as AddonSettingsActivity
                activity.showChoiceDialog(
                    text as String,
                    host as List<Pair<String, String>>,
                    left as (Any?) -> Unit,
                    activity.prefs,
                    extra as String,
                    payload as String
                )
                return Unit
            }

            1 -> {
                val session = text as PlaylistRefreshStore
                val source = payload as Dialog
                val owner = host as () -> Unit
                val actionFactory = right as androidx.appcompat.app.AppCompatActivity
                val channel = extra as Channel
                // The callback receives an action object; this branch does not run the channel
                // action itself.
                val action = ChannelActionLambda(
                    owner,
                    source,
                    actionFactory,
                    session,
                    channel,
                )
                (left as (Any?) -> Any?).invoke(action)
                return Unit
            }

            2 -> {
                val groupRef = text as GroupRef
                val defaultName = groupRef.providerName
                val settingsStore = right as GroupSettingsStore
                val playlistId = groupRef.playlistId
                val groupId = groupRef.groupId
                // The name shown in the next dialog comes from the settings store, with the
                // provider's name passed as its default.
                val groupName = settingsStore.getDisplayName(playlistId, groupId, defaultName)
                (extra as ResponsiveDialog).dismiss()
                val settings = payload as GroupSettingsManager.GroupSettings

                val parent = left as ActivityRef
                val activity = host as TvHomeActivity
                // Custom groups open the add-to-group dialog; other groups open the channel
                // picker. Each gets a ForwardAction on the parent with a different kind, 3 or 4.
                if (settings.isCustomGroup) {
                    showAddToGroupDialog(activity, groupRef.playlistId, groupRef.groupId, groupName, ForwardAction(parent, 3))
                } else {
                    val customGroups = GroupSettingsStore(activity).getSettings(groupId, playlistId)
                    val selected = customGroups.isCustomGroup
                    showChannelPicker(activity, playlistId, groupId, groupName, selected, ForwardAction(parent, 4))
                }
                return Unit
            }

            3 -> {
                val scope = right as PlaylistSource
                val value = payload as Draft
                val pin = text as String
                // For Stalker sources the draft's username is treated as a MAC address. The stored
                // username is a short hash of the normalized MAC, the password is built from the
                // MAC and the typed password, and the server URL is normalized. Every other source
                // stores the typed values unchanged.
                val entity = if (scope == PlaylistSource.STALKER) {
                    val normalizedMac = ChannelHelper.normalizeMac(value.username)
                    val html = ChannelHelper.normalizeUrl(pin)
                    val macHash = AccountKeyHasher.hashShort(normalizedMac)
                    val login = ChannelHelper.buildPassword(normalizedMac, value.password)
                    PlaylistEntity(
                        label = extra as String,
                        serverUrl = html,
                        username = macHash,
                        password = login,
                        isActive = true,
                        type = scope.type,
                        epgUrl = value.epg,
                    )
                } else {
                    PlaylistEntity(
                        label = extra as String,
                        serverUrl = pin,
                        username = value.username,
                        password = value.password,
                        isActive = true,
                        type = scope.type,
                        epgUrl = value.epg,
                    )
                }
                val result = scope.title
                val dialog = host as PlaylistSetupDialog
                // The loading step is shown before onRequestFilePicker starts adding the
                // playlist.
                dialog.showDialog(
                    "Adding playlist",
                    result,
                    dialog.createLoadingView("Loading channels and groups…"),
                    null,
                    null,
                    null,
                )
                // The live and vod flags, the parsed preview and a PlaylistAddDialogAction of kind
                // 4 go with the entity into onRequestFilePicker.
                dialog.onRequestFilePicker(
                    entity,
                    value.live,
                    value.vod,
                    (left as PreviewSummary).parsed,
                    PlaylistAddDialogAction(dialog, 4),
                )
                return Unit
            }

            4 -> {
                val supplier = host as List<*>
                val activity = right as SettingsHubActivity
                val title = extra as String
                // Preselects the option equal to the current seek step. For example, with options
                // 5, 10, 15, 30, 60 and a step of 30, idx is 3. With no match the fixed index 4 is
                // used, whatever the list's length.
                val idx =
                    supplier.indexOfFirst { (it as Number).toInt() == activity.playbackSettings.getSeekStepSeconds() }
                        .takeIf { it >= 0 } ?: 4
                // The handler gets the same option list, so the chosen index can be mapped back to
                // a number.
                val action = SettingsActionHandler(
                    supplier,
                    activity,
                    title,
                    left as (Any?) -> Unit,
                )
                activity.showChoiceDialog(
                    text as String,
                    payload as ArrayList<String>,
                    idx,
                    null,
                    null,
                    null,
                    action,
                )
                return Unit
            }

            5 -> {
                val guard = right as Ref.BooleanRef
                // The guard is set only after a source is added successfully and is handed to the
                // import coroutine. While it is set, further invocations do nothing.
                if (!guard.element) {
                    val name = LayoutFactory.readText(text as EditText)
                    val snapshot = LayoutFactory.readText(extra as EditText)
                    val activity = payload as SettingsHubActivity
                    // addSource returns a Result, so a failure is shown in the status view instead
                    // of being thrown.
                    val result = LogoSourceStore(activity).addSource(snapshot, name)
                    val error = result.exceptionOrNull()
                    val status = host as TextView
                    if (error == null) {
                        // getOrThrow cannot throw here, because the error was checked to be null
                        // just above.
                        val source = result.getOrThrow() as ExternalLogoSource
                        guard.element = true
                        activity.onSettingsChanged()
                        status.text = "Indexing logos from ${source.name}…"
                        val appContext = activity.applicationContext
                        val lifecycle = activity.lifecycleScope
                        val guide = left as LinearLayout
                        val importActivity = payload as SettingsHubActivity
                        // Indexing runs in the activity's lifecycleScope, so it is cancelled if
                        // the activity is destroyed.
                        lifecycle.launch {
                            SourceImportCoroutine(appContext, source, importActivity, guide, guard)()
                        }
                    } else {
                        status.text = error.message ?: "Could not add logo source."
                    }
                }
                return Unit
            }

            6 -> {
                val guard = right as Ref.BooleanRef
                val client = payload as SimklClient
                val layout = host as LinearLayout
                val action = text as String
                val refresh = left as SettingsHubActionLambda
                val activity = extra as SettingsHubActivity
                // The disconnect request is passed as a literal action name, with null and false
                // as the remaining arguments.
                TraktStatusCoroutine.launchOnce(
                    guard,
                    activity,
                    client,
                    layout,
                    action,
                    refresh,
                    "disconnect",
                    null,
                    false,
                )
                return Unit
            }

            7 -> {
                val activity = right as SportsHubActivity
                val base = activity.preferences
                val league = text as SportsLeague
                // Toggles first, then re-reads the followed set to learn the new state, which
                // picks the message prefix.
                base.toggleFollowLeague(league.id)
                val value = activity.preferences.followedLeagueIds().contains(league.id)
                val msg = league.name
                val prefix = if (value) "Following " else "Stopped following "
                SportsHubActivity.showStatus(extra as TextView, prefix + msg)
                SportsHubActivity.updateFollowCounts(activity, payload as TextView, host as TextView)
                // After the status text and counts are updated, the shared flag is handed over to
                // record that follows changed.
                SportsHubActivity.markFollowsChanged(left as Ref.BooleanRef, activity)
                return Unit
            }

            else -> {
                val file = right as File
                // If the target already exists, the temporary file is deleted and the existing one
                // is kept. Otherwise the temporary file is renamed into place, and a failed rename
                // aborts with IOException before any metadata is written.
                if (file.exists()) {
                    (extra as File).delete()
                } else if (!(extra as File).renameTo(file)) {
                    throw IOException("Could not store validated guide")
                }
                val output = payload as File
                // AtomicFile writes the metadata to a side file and swaps it in only on
                // finishWrite; any failure calls failWrite and rethrows, so no half-written
                // metadata remains.
                val writer = AtomicFile(output)
                val stream = writer.startWrite()
                try {
                    stream.write((host as JSONObject).toString().toByteArray(Charsets.UTF_8))
                    writer.finishWrite(stream)
                } catch (cause: Exception) {
                    writer.failWrite(stream)
                    throw cause
                }
                val feed = left as GuideCache
                // Other cached files for the same key, named with the key and a dash, are deleted,
                // except the one just stored. If listFiles returns null, nothing is deleted.
                feed.cacheDir.listFiles()?.filter {
                    it.name.startsWith("${text as String}-") && it != file
                }?.forEach(File::delete)
                // Registers the stored file under the key, with a supplier that returns the same
                // file.
                feed.entries[text as String] = CachedFileRef(
                    file,
                    file.name,
                    { file },
                )
                feed.trimFeeds(file)
                return file
            }
        }
    }
}
