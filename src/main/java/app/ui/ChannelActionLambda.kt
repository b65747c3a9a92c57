/*
 * Routes one result value, such as a picked Uri, a dialog controller or a chosen index, to the
 * action picked by kind. Kinds 0 and 1 save a channel logo, kind 2 stores a per-channel guide-name
 * override for a group, kind 3 updates a category picker, and kind 5 rebuilds a recordings profile
 * header. Every other kind runs a VOD detail menu entry chosen by its label. A field holding the
 * wrong type for its kind fails with ClassCastException only when the object is invoked.
 */
package app.ui

import android.app.Dialog
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.recordings.listeners.RailOriginalState
import app.remote.RemoteDialogs
import app.remote.RemoteStatusFactory
import app.settings.DialogController
import app.vod.resumeClearTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity

/**
 * One callable whose fields are cast to different types depending on kind. The secondary
 * constructors only produce kinds 0 to 2; kinds 3 and 5 and the fallback VOD menu need the primary
 * constructor. Any other kind is handled by the VOD menu code after the when.
 */
class ChannelActionLambda(
    private val primary: Any?,
    private val secondary: Any?,
    private val channel: Any?,
    private val dialog: Any?,
    private val captured: Any?,
    private val kind: Int,
) : (Any?) -> Unit {

    /**
     * Builds kind 0 for a picked logo: the arguments are moved into the primary slots, so the
     * activity lands in primary and the callback in captured.
     */
    constructor(
        captured: () -> Unit,
        dialog: Dialog,
        primary: AppCompatActivity,
        secondary: PlaylistRefreshStore,
        channel: Channel
    ) : this(primary, secondary, channel, dialog, captured, 0)

    /**
     * Builds kind 1, which saves the URL typed into the EditText kept in dialog.
     */
    constructor(
        dialog: EditText,
        primary: AppCompatActivity,
        secondary: PlaylistRefreshStore,
        channel: Channel,
        captured: DismissAction
    ) : this(primary, secondary, channel, dialog, captured, 1)

    /**
     * Builds kind 2; the first string becomes the group key in secondary and the second the
     * channel id in dialog.
     */
    internal constructor(
        primary: GroupSettingsStore,
        channel: Channel,
        secondary: String,
        dialog: String,
        captured: TvHomeActivity
    ) : this(primary, secondary, channel, dialog, captured, 2)

    /**
     * The value's type depends on kind: a Uri for 0, a DialogController for 1, a Number for 2, 3
     * and the menu kinds, and kind 5 ignores it.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val it = value as Uri
                val activity = primary as AppCompatActivity
                val store = secondary as PlaylistRefreshStore
                val ch = channel as Channel
                val logoDialog = dialog as Dialog
                @Suppress("UNCHECKED_CAST")
                val onDone = captured as () -> Unit
                // The load runs in the activity's lifecycle scope, so it is cancelled with the
                // activity; the activity must also be a HostActivity, or the cast throws inside
                // the coroutine.
                activity.lifecycleScope.launch { LogoUrlLoader(store, ch, activity as HostActivity, it, logoDialog, onDone).invoke() }
                return
            }
            1 -> {
                val supplier = value as DialogController
                // The trailing lambda dismisses through the DialogController received as value.
                LogoDialogs.saveLogoUrl(dialog as EditText, primary as AppCompatActivity, secondary as PlaylistRefreshStore, channel as Channel, captured as DismissAction) { supplier.dismissDialog() }
                return
            }
            2 -> {
                // 0 clears the override, 1 stores true and any other number stores false; for
                // example, 2 saves false for the channel id.
                val intValue = (value as Number).toInt()
                val ch = channel as Channel
                val playlistId = ch.playlistId
                val groupSettingsStore = primary as GroupSettingsStore
                val groupKey = secondary as String
                val groupSettings = groupSettingsStore.getSettings(groupKey, playlistId)
                // A null map counts as empty, and the copy leaves the map read from the settings
                // unchanged.
                val mutableMap = groupSettings.channelNameGuideOverrides ?: emptyMap()
                val mutableMap2 = mutableMap.toMutableMap()
                val channelId = dialog as String
                if (intValue == 0) {
                    mutableMap2.remove(channelId)
                } else {
                    mutableMap2[channelId] = intValue == 1
                }
                // An emptied map is saved as null, the same state the read above treats as having
                // no overrides.
                groupSettingsStore.saveSettings(ch.playlistId, groupKey, groupSettings.copy(channelNameGuideOverrides = if (mutableMap2.isEmpty()) null else mutableMap2))
                // Visible home rows are redrawn after the save, so they read the new settings.
                TvHomeActivity.refreshVisibleRows(captured as TvHomeActivity)
                return
            }
            3 -> {
                val index = (value as Number).toInt()
                val showAll = secondary as Ref.BooleanRef
                @Suppress("UNCHECKED_CAST")
                val pendingCategoryId = primary as Ref.ObjectRef<String?>
                // Index 0 means no category and showAll off, 1 turns showAll on, and 2 or more
                // picks from the category list shifted by two; for example, index 4 picks element
                // 2.
                if (index != 0) {
                    if (index != 1) {
                        @Suppress("UNCHECKED_CAST")
                        pendingCategoryId.element = (channel as List<Category>)[index - 2].categoryId
                        showAll.element = false
                    } else {
                        pendingCategoryId.element = null
                        showAll.element = true
                    }
                } else {
                    pendingCategoryId.element = null
                    showAll.element = false
                }
                // The refresh callback must be set in the shared holder before any pick; if it is
                // still null, this throws the same exception an unset lateinit property would.
                @Suppress("UNCHECKED_CAST")
                val refreshPicker = (dialog as Ref.ObjectRef<(() -> Unit)?>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property refreshPicker has not been initialized")
                refreshPicker.invoke()
                (captured as RecyclerView).scrollToPosition(0)
                return
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val hasAnyFocus = primary as List<Int>
                val it = secondary as RecordingsActivity
                val z3 = hasAnyFocus.any { viewId -> it.findViewById<View>(viewId)?.hasFocus() == true }
                val header = ProfileAvatars.binding(it, channel as TextView, ArrayList(hasAnyFocus.map { viewId -> it.findViewById<View>(viewId) }), z3)
                @Suppress("UNCHECKED_CAST")
                val rails = dialog as LinkedHashMap<Int, RailOriginalState>
                // Only the profile header's stored rail state gets the new text, and nothing
                // changes if rails has no entry for that id.
                rails[R.id.series_profile_header]?.text = header
                // Layouts are applied first, then the list reloads and TV focus is scheduled.
                RecordingsActivity.applyRowLayouts(captured as LinearLayout, hasAnyFocus, it, rails, false)
                it.reloadList()
                it.scheduleTvFocus()
                return
            }
        }
        // Menu kinds: value is the selected position in the labels list held in primary.
        val index2 = (value as Number).toInt()
        @Suppress("UNCHECKED_CAST")
        val str = (primary as ArrayList<String>).getOrNull(index2)
        if (str != null) {
            val it2 = secondary as VodDetailActivity
            when {
                str == "Play" -> {
                    it2.startPlayback(false)
                }
                str == "Play from beginning" -> {
                    it2.startPlayback(true)
                }
                // Any label starting with "Play on " sends the movie to a remote TV, but only when
                // the activity has a playlist.
                str.startsWith("Play on ") -> {
                    it2.playlist?.let { playlist ->
                        val stream = channel as VodStream
                        // Detail fields win over the stream's own; a tmdbId of 0 or less is sent
                        // as null rather than "0".
                        val tmdbId = it2.detail?.tmdbId ?: stream.tmdbId
                        RemoteDialogs.playOnTv(it2, RemoteStatusFactory.createMovieRequest(it2, playlist.serverUrl, playlist.type, playlist.username, stream.vodId, stream.name, it2.detail?.posterUrl ?: stream.posterUrl, it2.detail?.backdropUrl ?: stream.backdropUrl, stream.containerExtension, tmdbId.takeIf { id -> id > 0 }?.toString(), it2.detail?.imdbId), null)
                    }
                }
                // Offline playback starts the same way as plain Play.
                str == "Play offline download" -> {
                    it2.startPlayback(false)
                }
                str == "Download for offline playback" -> {
                    VodDetailActivity.startDownload(it2, false)
                }
                str == "Record stream" -> {
                    VodDetailActivity.startDownload(it2, true)
                }
                str == "Stop download" -> {
                    ChannelHelper.stopDownload(it2)
                    Toast.makeText(it2, "Download stopped", Toast.LENGTH_SHORT).show()
                }
                // It deletes only when dialog holds a recording; with null, no toast is shown
                // either.
                str == "Delete offline download" -> {
                    (dialog as Recording?)?.let { recording ->
                        (captured as RecordingStore).deleteRecording(it2, recording.id)
                        Toast.makeText(it2, "Offline download deleted", Toast.LENGTH_SHORT).show()
                    }
                }
                // This branch takes every label except the two watch toggles but acts only on
                // "Clear progress", so unknown labels do nothing.
                str != "Mark as watched" && str != "Mark as unwatched" -> {
                    if (str == "Clear progress") {
                        it2.currentStream?.let { stream ->
                            val buildStorageKey = it2.buildStorageKey(stream)
                            // The key is built before launching, from the stream that is current
                            // when the item is picked.
                            it2.lifecycleScope.launch { resumeClearTask(buildStorageKey, stream, it2) }
                        }
                    }
                }
                else -> {
                    // Both watch labels land here and call the same toggle.
                    it2.toggleWatched()
                }
            }
        }
    }
}
