/*
 * Dispatches one callback to one of many unrelated actions, storing its inputs in four untyped
 * slots (target, source, host, label) that each branch of invoke casts to the types it needs. The
 * secondary constructors fix the case index and reorder their arguments into those slots, so what
 * a slot holds depends on which constructor built the handler. Branches read the argument passed
 * by the caller, update stores or settings, and then refresh views, launch work on the activity's
 * lifecycle scope, or show a toast. Every branch returns Unit except the fallback, which returns
 * true. A slot holding a type other than the one its branch casts to throws ClassCastException
 * when invoked.
 */
package app.remote

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.work.WorkInfo
import app.addon.ui.DebridVerifyCoroutine
import app.addon.ui.SettingsSection
import app.feed.RewindState
import app.home.channels.ActivityRef
import app.login.PlaylistSaveTask
import app.organiser.PlaylistOverrides
import app.search.ChannelEditCoroutine
import app.settings.EpgSourceSaver
import app.settings.PlaylistAddCoroutine
import app.settings.GroupRef
import app.settings.VerifyDebridAccount
import app.util.TextAndPrefUtils
import app.server.ui.ServerRailCellStyle
import app.ui.LayoutFactory
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

// One-argument callback shared by several screens; caseIndex selects the action.
class SettingsActionHandler(val target: Any?, val source: Any?, val host: Any?, val label: Any?, val caseIndex: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Builds case 13: the picked element of items is handed to onSelect, then the settings hub is
     * redrawn for section.
     */
    constructor(onSelect: Function1<*, *>, items: List<*>, activity: SettingsHubActivity, section: String) : this(onSelect, items, activity, section, 13)

    /**
     * Builds case 5; meta and streamsJson are stored crosswise, with streamsJson in host and meta
     * in label, which is the order case 5 reads them back.
     */
    constructor(actions: ArrayList<*>, activity: AddonPlayerActivity, meta: String, streamsJson: String) : this(actions, activity, streamsJson, meta, 5)

    /**
     * Builds case 9: values holds the seek-step choices and subtitleFor turns the chosen value
     * into the row's subtitle text.
     */
    constructor(values: List<*>, activity: SettingsHubActivity, section: String, subtitleFor: Function1<*, *>) : this(values, activity, subtitleFor, section, 9)

    /**
     * Used for the work-observer cases 3 and 10, where the caller supplies caseIndex and the slots
     * hold the done flag, the receiver reference, the completion callback and the activity.
     */
    constructor(done: Ref.BooleanRef, observer: Ref.ObjectRef<*>, onFinished: Function0<*>, activity: AppCompatActivity, scope: CoroutineScope, caseIndex: Int) : this(done, observer, onFinished, activity, caseIndex)

    /**
     * Builds case 12 for editing an EPG source's offset, keeping the label view so the saver can
     * update it.
     */
    constructor(activity: SettingsHubActivity, section: String, source: RegisteredEpgSource, offsetLabel: TextView) : this(activity, source, offsetLabel, section, 12)

    /**
     * The type of p1 depends on caseIndex: entered text, a list index, a checkbox state, a
     * WorkInfo list or a channel.
     */
    override fun invoke(p1: Any?): Any? = when (caseIndex) {
        0 -> {
            val pinValue = p1 as String
            val remote = target as RemoteActionResult
            val manager = host as DiscoveryManager
            val activity = source as AppCompatActivity
            val deviceLabel = label as String
            // The nonce comes from the earlier remote result and travels with the PIN; the unlock
            // runs on the activity's lifecycle scope, so it is cancelled if the activity is
            // destroyed.
            val pinNonce = remote.pinNonce
            activity.lifecycleScope.launch { UnlockTvProfileCoroutine(manager, deviceLabel, pinValue, pinNonce, activity).run() }
            Unit
        }
        1 -> {
            val apiKey = TextAndPrefUtils.requireArg(p1 as String, "newKey", p1)
            val currentKey = target as DebridStore
            val provider = source as DebridProvider
            // The key is stored for this provider and the account change saved before the prefetch
            // cache is cleared, so later stream lookups start without earlier cached entries.
            currentKey.setApiKeyFor(provider, apiKey)
            val activity = host as AddonSettingsActivity
            AccountSyncManager.saveAccountChange(activity.applicationContext)
            StreamPrefetchCache.clear()
            activity.rebuildSection(SettingsSection.STREAMS, label as String, false)
            // A non-empty key is checked against the provider in the background; an empty key
            // counts as clearing it, so only a toast is shown.
            if (apiKey.length > 0) {
                activity.lifecycleScope.launch { DebridVerifyCoroutine(provider, apiKey, activity).verify() }
            } else {
                Toast.makeText(activity, provider.displayName + " API key cleared", Toast.LENGTH_SHORT).show()
            }
            Unit
        }
        3 -> {
            val states = p1 as List<WorkInfo>
            // WorkInfo.State.isFinished covers succeeded, failed and cancelled, and any finished
            // entry is enough to tear down; an empty list does nothing.
            if (states.any { it.state.isFinished }) {
                PlaylistSaveTask.unregisterAndFinish(target as Ref.BooleanRef, source as Ref.ObjectRef<*>, host as Function0<Unit>, label as LoginActivity)
            }
            Unit
        }
        4 -> {
            val which = (p1 as Number).toInt()
            val selectedCards = source as List<Int>
            val activity = target as ChannelOrganiserActivity
            val playlistOverrides = label as PlaylistOverrides
            // Choice 0 is the "new group" entry: the channels are added only after the dialog
            // returns the new category's id, and this path shows no toast.
            if (which == 0) {
                activity.showNewGroupDialog(selectedCards) { newCategoryId ->
                    playlistOverrides.addChannels(newCategoryId, selectedCards)
                    activity.selectedIds.clear()
                    ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                }
            } else {
                // Other choices are offset by one because entry 0 is the new-group option; for
                // example which = 2 selects the second category in the list.
                val cat = (host as List<Category>)[which - 1]
                playlistOverrides.addChannels(cat.categoryId, selectedCards)
                activity.selectedIds.clear()
                ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                val size = selectedCards.size
                val suffix = if (selectedCards.size == 1) "" else ""
                val categoryName = playlistOverrides.getCategoryName(cat)
                // The message is built from the channel count and then the category's display name
                // is appended.
                Toast.makeText(activity, TextAndPrefUtils.buildCountMessage("Added ", " channel", suffix, size, "").append(categoryName).toString(), Toast.LENGTH_SHORT).show()
            }
            Unit
        }
        5 -> {
            // getOrNull turns an index outside the action list into null, which is handled like a
            // dismissal and only schedules the controls to hide.
            val action = (target as ArrayList<*>).getOrNull((p1 as Number).toInt()) as String?
            val activity = source as AddonPlayerActivity
            if (action == null) { AddonPlayerActivity.scheduleControlsHide(activity) }
            else {
                val streamsJson = host as String
                val meta = label as String
                // Actions are matched by their exact menu text, so a renamed menu entry must be
                // renamed here too or it falls to the default branch.
                when (action) {
                    "Open Downloads & Recordings" -> { activity.startActivity(Intent(activity, RecordingsActivity::class.java)) }
                    "Stop Active Download / Recording" -> {
                        ChannelHelper.stopRecording(activity)
                        Toast.makeText(activity, "Stopped active download/recording", Toast.LENGTH_SHORT).show()
                        AddonPlayerActivity.scheduleControlsHide(activity)
                    }
                    "Download for Offline Playback" -> {
                        val id = activity.contentId
                        val epThumb = activity.contentId2
                        val sourceId = activity.sourceId
                        // second part of a series id, or -1 when there is none
                        val seriesId: Long = if (sourceId != null) {
                            val parts = sourceId.split(*charArrayOf())
                            val idParts = if (parts.firstOrNull() in setOf("", "series")) parts else null
                            idParts?.getOrNull(1)?.toLongOrNull() ?: -1L
                        } else {
                            -1L
                        }
                        val thumbnail = activity.episodeThumbnail
                        // The last argument false requests an offline download; the toast appears
                        // only when startDownload reports that it started, and contentId2 falls
                        // back to contentId.
                        if (ChannelHelper.startDownload(activity, null, id, meta, null, epThumb ?: id, streamsJson, thumbnail ?: activity.episodeThumbnail2, null, activity.params, seriesId, 0, 0L, false)) {
                            Toast.makeText(activity, "Download started. See Downloads & Recordings.", Toast.LENGTH_SHORT).show()
                        }
                        AddonPlayerActivity.scheduleControlsHide(activity)
                    }
                    "Record Stream" -> {
                        val id = activity.contentId
                        val epThumb = activity.contentId2
                        val sourceId = activity.sourceId
                        val seriesId: Long = if (sourceId != null) {
                            val parts = sourceId.split(*charArrayOf())
                            val idParts = if (parts.firstOrNull() in setOf("", "series")) parts else null
                            idParts?.getOrNull(1)?.toLongOrNull() ?: -1L
                        } else {
                            -1L
                        }
                        val thumbnail = activity.episodeThumbnail
                        // Same call with the final flag true for recording; here the result is not
                        // checked and the toast is shown either way.
                        ChannelHelper.startDownload(activity, null, id, meta, null, epThumb ?: id, streamsJson, thumbnail ?: activity.episodeThumbnail2, null, activity.params, seriesId, 0, 0L, true)
                        Toast.makeText(activity, "Recording $meta...", Toast.LENGTH_SHORT).show()
                        AddonPlayerActivity.scheduleControlsHide(activity)
                    }
                    else -> AddonPlayerActivity.scheduleControlsHide(activity)
                }
            }
            Unit
        }
        6 -> {
            val stepIndex = (p1 as Number).toInt()
            val activity = target as PlayerActivity
            val player = source as ExoPlayer
            val rewindState = host as RewindState
            val stepValues = label as ArrayList<*>
            // The seek applies only if this player is still the activity's current one and rewind
            // is enabled, so a callback outliving a swapped player does nothing.
            if (activity.player == player && rewindState.enabled) {
                // The index one past the last step is the extra option that returns to the default
                // (live) position.
                if (stepIndex == stepValues.size) {
                    player.seekToDefaultPosition()
                } else {
                    // The step is in seconds, so it is scaled to milliseconds and subtracted, then
                    // clamped to the rewind floor; for example at 120000 ms a 30 s step gives
                    // 90000, and a floor of 100000 makes it seek to 100000.
                    val target = player.currentPosition - (stepValues[stepIndex] as Number).toLong() * 1_000L
                    val floorMs = rewindState.getDelayMs()
                    player.seekTo(if (target < floorMs) floorMs else target)  }
                player.setPlayWhenReady(true)
            }
            Unit
        }
        7 -> {
            // p1 is ignored here; the new name is read from the edit field and the save runs on
            // the IO dispatcher.
            val newQuery = LayoutFactory.readText(target as EditText)
            val activity = source as SearchActivity
            val channel = host as Channel
            val nameStore = label as ChannelNameStore
            activity.lifecycleScope.launch(Dispatchers.IO) { ChannelEditCoroutine(activity, channel, newQuery, nameStore).run() }
            Unit
        }
        8 -> {
            val checked = p1 as Boolean
            val streamItem = source as GroupRef
            val settingsStore = target as GroupSettingsStore
            val currentAssignments = settingsStore.getSettings(streamItem.groupId, streamItem.playlistId).assignedPlaylistIds
            // With no stored playlist assignments, the group is treated as assigned only to its
            // own playlist before the show-in-all flag is saved.
            val assignments = currentAssignments ?: listOf(streamItem.playlistId)
            settingsStore.setShowInAllPlaylists(streamItem.playlistId, streamItem.groupId, checked, assignments)
            AccountSyncManager.saveAccountChange((host as TvHomeActivity).applicationContext)
            (label as ActivityRef).refresh()
            Unit
        }
        9 -> {
            val selectedIndex = (p1 as Number).toInt()
            // The picked index maps to a value in seconds; for example values [5, 10, 30] with
            // index 2 sets a 30 s step.
            val newValue = ((target as List<*>)[selectedIndex] as Number).toInt()
            val activity = source as SettingsHubActivity
            activity.playbackSettings.setSeekStepSeconds(newValue)
            activity.onSettingsChanged()
            val rowViews = activity.navViewsByKey
            val newSubtitle = (host as Function1<Int, String>)(newValue)
            val matchingChild = rowViews[label as String]
            // The subtitle TextView is found through a tag on the row view for this section; if
            // the row or the tag is missing, the setting is still saved but nothing on screen
            // changes.
            if (matchingChild != null) {
                val subtitleView = matchingChild.getTag(R.fraction.row_value_tag) as? TextView
                subtitleView?.text = newSubtitle
            }
            Unit
        }
        10 -> {
            val childItem = p1 as List<WorkInfo>
            // Same finished-work check as case 3, but the teardown notifies the settings hub.
            if (childItem.any { it.state.isFinished }) {
                PlaylistAddCoroutine.unregisterAndNotify(target as Ref.BooleanRef, source as Ref.ObjectRef<android.content.BroadcastReceiver?>, host as Function0<Unit>, label as SettingsHubActivity)
            }
            Unit
        }
        11 -> {
            // Unlike case 1, this settings-hub path saves no account change and shows no toast
            // when the key is empty.
            val apiKey = TextAndPrefUtils.requireArg(p1 as String, "value", p1)
            val currentKey = target as DebridStore
            val provider = source as DebridProvider
            currentKey.setApiKeyFor(provider, apiKey)
            StreamPrefetchCache.clear()
            val activity = host as SettingsHubActivity
            activity.onSettingsChanged()
            activity.showDebridSettings(label as String)
            if (apiKey.length > 0) {
                activity.lifecycleScope.launch(block = VerifyDebridAccount(provider, apiKey, activity))
            }
            Unit
        }
        12 -> {
            val offset = (p1 as Number).toInt()
            val epgSource = source as RegisteredEpgSource
            val name = epgSource.name
            val url = epgSource.url
            val offsetLabel = host as TextView
            val activity = target as SettingsHubActivity
            val section = label as String
            // The saver gets the source's name and URL together with the new offset, so the source
            // is stored again with only the offset changed.
            activity.lifecycleScope.launch { EpgSourceSaver(activity, url, offset, section, "epgedit:offset", offsetLabel, name)() }
            Unit
        }
        13 -> {
            val index = (p1 as Number).toInt()
            // Applies the chosen element through the stored callback before the settings view is
            // redrawn.
            val item = (source as List<*>)[index]
            (target as Function1<Any?, Any?>)(item)
            val activity = host as SettingsHubActivity
            activity.onSettingsChanged()
            activity.showMainSettings(label as String)
            Unit
        }
        14 -> {
            val items = target as List<*>
            val activity2 = source as SeriesBrowseActivity
            // items are view ids; anyFocused records whether one of those views held focus before
            // the header is rebuilt.
            val anyFocused = items.any { id -> activity2.findViewById<View>((id as Number).toInt())?.hasFocus() == true }
            val itemViews = items.map { id -> activity2.findViewById<View>((id as Number).toInt()) }
            val header = ProfileAvatars.binding(activity2, host as TextView, ArrayList(itemViews), anyFocused)
            val rowModel = (label as LinkedHashMap<Int, ServerRailCellStyle>)[R.id.series_profile_header]
            // The header entry is replaced by a copy with the new text before the activity is
            // recreated to show it.
            if (rowModel != null) label[R.id.series_profile_header] = rowModel.copy(text = header)
            activity2.recreate()
            Unit
        }
        else -> {
            // Fallback for any caseIndex without its own branch, used as a per-channel visitor
            // that returns true.
            val channel = p1 as Channel
            (target as Ref.BooleanRef).element = true
            // The flag is set for every channel visited, but a mapping is added only when the
            // normalised stream URL is in the wanted set, keyed by that URL with the channel's
            // streamId as value.
            val urlDeduped = (source as EpgSyncHelper).dedupeStreamUrl(channel.streamUrl)
            if ((host as Set<*>).contains(urlDeduped)) {
                (label as HashMap<String, Int?>)[urlDeduped] = channel.streamId
            }
            true
        }
    }
}
