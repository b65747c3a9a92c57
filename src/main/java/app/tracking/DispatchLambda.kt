/*
 * A single callable object stands in for many small callbacks across the app. Its numeric kind
 * selects one branch of invoke, and that branch casts the argument and the two captured values,
 * first and second, to the types it expects. The branches cover Trakt movie matching, forgetting a
 * paired TV, add-on library dialogs, Debrid settings rows, home-screen filters and favourites
 * refresh, player overlays, search day toggles, server choice, settings switches and sports hub
 * choices. Instances share no state among themselves. All state lives in the activities, stores
 * and Ref holders passed in, so a wrong kind/value pairing fails with a ClassCastException only
 * when invoked.
 */
package app.tracking

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.CancellationSignal
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.AddonLibraryAdapter
import app.addon.ui.removeFromLibrary
import app.addon.ui.DebridKeyAction
import app.addon.ui.DebridProviders
import app.addon.ui.DebridStoreSetter
import app.epg2.ChannelMenu
import app.epg2.EpgChannelViewHolder
import app.epg2.EpgRowData
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.StalkerLinkResolver
import app.player.SubtitleTrackRef
import app.player.TuneSource
import app.playlist.HomeViewModel
import app.remote.DiscoveredTvTarget
import app.remote.DiscoveryManager
import app.search.DayHeaderItem
import app.search.SearchDayKey
import app.search.SearchTimingState
import app.settings.GroupRef
import app.settings.SavePinCoroutine
import app.settings.SettingsHubClickAction
import app.kotlin.AppHelpers
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Single-argument function whose behaviour is selected by [kind];
 * [first] and [second] are the values it was created with.
 */
class DispatchLambda(
    @JvmField val first: Any?,
    @JvmField val kind: Int,
    @JvmField val second: Any?,
) : (Any?) -> Any? {
    /**
     * Reorders its arguments so the String lands in first. For example, kind 0 with an Int second
     * and a String first builds the Trakt movie matcher with the IMDb id in first and the TMDB id
     * in second.
     */
    constructor(kind: Int, second: Any?, first: String?) : this(first, kind, second)
    /**
     * Always produces kind 16, with the dialog as first and the callback as second, so invoking it
     * dismisses the dialog before forwarding the chosen index.
     */
    constructor(dialog: Dialog, onSelect: (Int) -> Unit) : this(dialog, 16, onSelect)

    /**
     * Unchecked casts are needed for the generic targets used below, such as
     * List<FavouriteEntity>, Ref.ObjectRef and function types.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(t: Any?): Any? {
        // Each branch yields a value: Unit for side-effect callbacks, Boolean for predicates, or a
        // looked-up object. Any kind not listed, including negatives and values above 28, falls
        // through to the final else branch.
        return when (kind) {
            // Kind 0 is a predicate over playback entries. It is true only for type "movie" when a
            // non-null first equals the IMDb id or a positive second equals the TMDB id. With
            // first null and second 0 or null it is always false, and every other type returns
            // false.
            0 -> {
                val item = t as TraktPlaybackEntry
                when (item.type) {
                    "movie" -> {
                        val imdbId = first as String?
                        val tmdbId = second as Int?
                        (imdbId != null && item.imdbId == imdbId) || (tmdbId != null && tmdbId > 0 && item.tmdbId == tmdbId)
                    }
                    else -> false
                }
            }
            // Kind 1 handles a dialog choice. Only index 0 forgets the TV; any other index just
            // returns Unit.
            1 -> {
                val index = (t as Number).toInt()
                if (index == 0) {
                    val tv = second as DiscoveredTvTarget
                    val self = first as DiscoveryManager
                    val tvDeviceId = tv.deviceId
                    self.pairedStore.removeRememberedTv(tvDeviceId)
                    // filter builds a separate list first, so writing replacement entries back
                    // into the map does not disturb the iteration.
                    val entries = self.entries
                    // Keep the device listed but mark every entry for it as no longer paired
                    for (entry in entries.values.filter { it.deviceId == tvDeviceId }) {
                        entries[entry.deviceId] = entry.copy(paired = false)
                    }
                    // Selection and the sync flag are cleared only when the paired store no longer
                    // reports a target TV, so another remembered target keeps the current
                    // selection.
                    if (self.pairedStore.getTargetTv() == null) {
                        self.selected.value = null
                        self.syncFlow.value = false
                    }
                    // Called after all entries are updated, so the published device list already
                    // shows the unpaired state.
                    self.publishDevices()
                }
                Unit
            }
            // Kind 2 looks up the adapter item at position t. An out-of-range position, such as -1
            // or items.size, falls back to the entity held in second.
            2 -> (first as AddonLibraryAdapter).items.getOrNull((t as Number).toInt()) ?: second as AddonLibraryEntity
            // Kind 3 removes the entry only for choice 1, and does so on Dispatchers.IO within the
            // activity's lifecycle scope. Other choices do nothing.
            3 -> {
                val which = (t as Number).toInt()
                if (which == 1) {
                    val self = first as AddonLibraryActivity
                    self.lifecycleScope.launch(Dispatchers.IO) { removeFromLibrary(second as AddonLibraryEntity, self) }
                }
                Unit
            }
            // Kind 4 applies the chosen sort mode in memory and persists it under "sort". It
            // resets focus to index 0 with no content id before applyFilters(true), so focus does
            // not point at an entry from the old ordering.
            4 -> {
                val checkedItem = (t as Number).toInt()
                val self = first as AddonLibraryActivity
                self.sortMode = checkedItem
                (second as SharedPreferences).edit().putInt("sort", checkedItem).apply()
                self.focusedContentId = null
                self.focusedIndex = 0
                self.applyFilters(true)
                Unit
            }
            // Kind 5 fills the given LinearLayout with the Debrid section. Rows appear in call
            // order: the two notes, the enable toggle, the preferred service, cached-only, then
            // the per-provider key actions.
            5 -> {
                val root = t as LinearLayout
                val self = first as AddonSettingsActivity
                self.addNote(root, "Resolve magnet and infoHash streams from add-ons into direct HTTP streams using your own Debrid API key. Keys stay on your device.")
                val store = second as DebridStore
                self.addNote(root, store.statusSummary())
                self.addToggleRow(root, "st:debrid_enabled", "Enable Direct Debrid", "Automatically resolve torrent streams through your configured Debrid provider.", store.enabled, DebridStoreSetter(store, 0))
                val options = listOf(Pair("Automatic (first configured)", "auto"), Pair("Real-Debrid", "realdebrid"), Pair("TorBox", "torbox"), Pair("Premiumize", "premiumize"), Pair("AllDebrid", "alldebrid"))
                // The stored provider id is matched against the option ids. A null or unknown id
                // shows the "Automatic (first configured)" label instead.
                val `input` = options.firstOrNull { it.second == store.preferredProvider }
                self.addChoiceRow(root, "st:debrid_preferred", "Preferred Debrid Service", null, `input`?.first ?: "Automatic (first configured)", options, DebridStoreSetter(store, 1))
                self.addToggleRow(root, "st:debrid_cached_only", "Cached Streams Only", "Only play streams that are already cached on your Debrid service.", store.cachedOnly, DebridStoreSetter(store, 2))
                // Every provider gets a key action, but a clear action only once it is configured.
                // The clear action passes the same three objects in a different order, which
                // selects a different DebridKeyAction constructor.
                for (provider in DebridProviders.debridProviders) {
                    val key = "st:debrid_key_" + provider.id
                    self.addAction(root, key, provider.displayName + " API Key", store.maskedKeySummary(provider) + " • " + provider.tokenHint, DebridKeyAction(self, provider, store, key))
                    if (store.isProviderConfigured(provider)) {
                        self.addAction(root, "st:debrid_clear_" + provider.id, "Clear " + provider.displayName + " Key", null, DebridKeyAction(store, provider, self, key))
                    }
                }
                Unit
            }
            // Kind 6 decides deduplication for a playlist id. Since && binds tighter than ||, a
            // setting of 1 forces it on and 2 forces it off, while any other value follows the
            // global mode unless that is "off". For example, setting 0 with global "auto" gives
            // true.
            6 -> {
                val globalMode = first as String
                val deduplicateChannels = (second as HomeViewModel).playlistSettings.getSettings((t as Number).toLong()).deduplicateChannels
                deduplicateChannels == 1 || deduplicateChannels != 2 && globalMode != "off"
            }
            // Kind 7 filters channels by query. An empty query matches everything. Otherwise the
            // channel name or the category name (looked up by "playlistId:categoryId", "" when
            // missing) is lowercased and tested for containing the query. The query itself is not
            // lowercased here, so it must arrive lowercase to match case-insensitively.
            7 -> {
                val stream = t as Channel
                val id = first as String
                id.length == 0 || ((second as Map<*, *>)["${stream.playlistId}:${stream.categoryId}"] as String? ?: "").let { category ->
                    stream.name.lowercase(Locale.getDefault()).contains(id) || category.lowercase(Locale.getDefault()).contains(id)
                }
            }
            // Kind 8 renames a channel. A blank heading or one equal to the channel's own name
            // removes the custom name instead of storing it, and refreshAndSync runs in both
            // cases.
            8 -> {
                val heading = t as String
                val menu = second as ChannelMenu
                val channel = first as Channel
                if (heading.isBlank() || heading == channel.name) {
                    menu.channelKeys.removeName(channel.playlistId, channel.streamId)
                } else {
                    menu.channelKeys.setName(channel.playlistId, channel.streamId, heading)
                }
                ChannelMenu.refreshAndSync(menu)
                Unit
            }
            // Kind 9 observes the favourites list. It builds a set of uniqueIds and compares it
            // against "playlistId-streamId" for each row, so uniqueId must use that format to mark
            // rows. The ObjectRef carries the previous set between calls.
            9 -> {
                val favouritesOnly = t as List<FavouriteEntity>
                val map = HashSet<String>(favouritesOnly.size)
                for (e in favouritesOnly) {
                    map.add(e.uniqueId)
                }
                val previousFavouriteKeys = first as Ref.ObjectRef<Set<String>?>
                val prev = previousFavouriteKeys.element
                previousFavouriteKeys.element = map
                val self = second as TvHomeActivity
                val adapter = self.epgRowAdapter
                val currentRows = adapter.rows
                // With no rows loaded nothing is rebuilt. Otherwise each row whose favourite flag
                // differs is copied with the new flag and its index recorded, and unchanged rows
                // are reused as they are.
                val rowsChanged = if (currentRows.isEmpty()) {
                    false
                } else {
                    val changed = mutableListOf<Int>()
                    var anyVisibleRowChanged = false
                    val updated = currentRows.mapIndexed { index, data ->
                        val channel = data.channel
                        val desiredFavourite = map.contains("${channel.playlistId}-${channel.streamId}")
                        if (channel.isFavourite != desiredFavourite) {
                            changed.add(index)
                            anyVisibleRowChanged = true
                            EpgRowData.withChannel(data, channel.copy(isFavourite = desiredFavourite))
                        } else {
                            data
                        }
                    }
                    if (anyVisibleRowChanged) {
                        adapter.rows = updated
                        // Only attached child views are rebound directly. Rows off screen get the
                        // new data from adapter.rows when bound later. Positions that are
                        // unchanged, negative (no adapter position) or past the list end are
                        // skipped.
                        adapter.recyclerView?.let { recycler ->
                            val changedSet = changed.toHashSet()
                            for (childIndex in 0 until recycler.getChildCount()) {
                                val pos = recycler.getChildAdapterPosition(recycler.getChildAt(childIndex))
                                if (pos !in changedSet || pos < 0 || pos >= updated.size) {
                                    continue
                                }
                                (recycler.findViewHolderForAdapterPosition(pos) as? EpgChannelViewHolder)?.bind(updated[pos], adapter.selectedStreamId)
                            }
                        }
                        true
                    } else {
                        false
                    }
                }
                // The first emission (prev null) and an unchanged set never reselect the category.
                // A favourites pin always refreshes. Other categories refresh only if a row
                // changed and either favourites-first ordering or the group's favourites-only
                // setting depends on it. An empty originalCategoryId skips the group lookup, and a
                // null playlistId is looked up as 0.
                if (prev != null && prev != map) {
                    val chan = self.selectedCategory
                    if (chan != null) {
                        val groupToRefresh = if (chan.originalCategoryId.length > 0) {
                            self.viewModel.groupSettingsStore.getSettings(chan.originalCategoryId, chan.playlistId ?: 0L).favouritesOnly
                        } else {
                            false
                        }
                        if (chan.isFavouritesPin || (rowsChanged && (self.appearanceSettings.isFavouritesFirst() || groupToRefresh))) {
                            self.selectCategory(chan, true, true, true)
                        }
                    }
                }
                Unit
            }
            // Kind 10 handles the playlist picker. Index 0 means All Playlists and clears the
            // stored id, while index n maps to second[n - 1]; an index past the list does nothing.
            // An id of 0 or less is removed rather than saved. Prefs are written before the
            // controller is reset and the view model reloads.
            10 -> {
                val which = (t as Number).toInt()
                val self = first as TvHomeActivity
                if (which == 0) {
                    self.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE).edit().remove("active_playlist_id").apply()
                    self.channelListController?.setCategories(self.viewModel.currentCategories())
                    self.channelListController?.setPlaylistName("All Playlists")
                    self.channelListController?.resetToGroups()
                    self.viewModel.reload(null)
                } else {
                    val pl = second as List<*>
                    (pl.getOrNull(which - 1) as PlaylistEntity?)?.let { playlist ->
                        val newId = playlist.id
                        val prefs = self.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE)
                        if (newId > 0L) {
                            prefs.edit().putLong("active_playlist_id", newId).apply()
                        } else {
                            prefs.edit().remove("active_playlist_id").apply()
                        }
                        self.channelListController?.setCategories(self.viewModel.currentCategories())
                        self.channelListController?.setPlaylistName(playlist.label)
                        self.channelListController?.resetToGroups()
                        self.viewModel.reload(null)
                    }
                }
                Unit
            }
            // Kind 11 saves the scroll position before activeGroupId changes, then clears the
            // selection. An index outside the list throws from get.
            11 -> {
                val o = (t as Number).toInt()
                val self = first as ChannelOrganiserActivity
                self.saveScrollPosition()
                self.activeGroupId = ((second as ArrayList<*>).get(o) as Pair<*, *>).first as String
                self.selectedIds.clear()
                self.updateToolbar()
                self.reloadWithScroll()
                Unit
            }
            // Kind 12 looks up the display name by playlist id and stream id, passing the
            // channel's own name as the third argument.
            12 -> {
                val stream = t as Channel
                val key = second as PlaylistEntity
                (first as ChannelNameStore).getName(key.id, stream.streamId, stream.name)
            }
            // Kind 13 resolves the EPG key by playlist id and stream id, passing an empty string
            // when tvgId is null.
            13 -> {
                val st = t as Channel
                val key = second as PlaylistEntity
                (first as SyncedEpgStore).resolveKey(key.id, st.streamId, st.tvgId.orEmpty())
            }
            // Kind 14 handles "stalker:" URLs (case-sensitive) by resolving them in a coroutine
            // before switching, and the guide is dismissed only after that switch. Other channels
            // switch at once with a null URL override.
            14 -> {
                val channel = t as Channel
                val self = first as PlayerActivity
                if (channel.streamUrl.startsWith("stalker:", ignoreCase = false)) {
                    self.lifecycleScope.launch { self.switchToChannel(channel, TuneSource.GUIDE_OVERLAY, StalkerLinkResolver(channel, false, second as PlayerActivity).resolve().streamUrl); self.dismissGuide() }
                } else {
                    self.switchToChannel(channel, TuneSource.GUIDE_OVERLAY, null)
                    self.dismissGuide()
                }
                Unit
            }
            // Kind 15 reads the dB level at the chosen index, using 0 when the index is out of
            // range. For example, levels [0, 3, 6] with index 2 gives 6.
            15 -> {
                val index = (t as Number).toInt()
                val levels = first as List<*>
                val boostDb = ((if (index >= 0 && index <= levels.lastIndex) levels[index] else 0) as Number).toInt()
                val self = second as PlayerActivity
                self.settings.setAudioBoostDb(boostDb)
                Toast.makeText(self, "Audio boost: " + AppHelpers.formatGainLabel(boostDb), Toast.LENGTH_SHORT).show()
                Unit
            }
            // Kind 16 forwards the choice only while the dialog is still showing, so a second tap
            // after dismissal does not run the callback again.
            16 -> {
                val which = (t as Number).toInt()
                val dispatch = first as Dialog
                if (dispatch.isShowing) {
                    dispatch.dismiss()
                    (second as (Int) -> Any?).invoke(which)
                }
                Unit
            }
            // Kind 17 handles an index with no track, such as a leading off entry, by calling
            // selectSubtitleTrack(0, null).
            17 -> {
                val track = (first as ArrayList<*>).getOrNull((t as Number).toInt()) as SubtitleTrackRef?
                val self = second as PlayerActivity
                if (track == null) {
                    self.selectSubtitleTrack(0, null)
                } else {
                    self.selectSubtitleTrack(track.groupIndex, track.trackIndex)
                }
                Unit
            }
            // Kind 18 turns the minutes at index t into milliseconds; for example, 30 becomes
            // 1,800,000. A value of 0 or less turns the timer off. Otherwise durationMs holds the
            // absolute deadline. Removing callbacks before postDelayed leaves a single pending
            // updater, and an index outside the array throws.
            18 -> {
                val countdownHandler = ((second as IntArray).get(index = (t as Number).toInt())) * 60000L
                val self = first as PlayerActivity
                val progressUpdater = self.progressUpdater
                val controlHandler = self.controlsHandler
                if (countdownHandler <= 0L) {
                    self.durationMs = 0L
                    controlHandler.removeCallbacks(progressUpdater)
                    self.findViewById<TextView>(R.id.player_sleep_timer).setVisibility(View.GONE)
                    Toast.makeText(self, R.string.sleep_timer_off, Toast.LENGTH_SHORT).show()
                } else {
                    self.durationMs = countdownHandler + System.currentTimeMillis()
                    self.updateRemainingTime(System.currentTimeMillis())
                    self.findViewById<TextView>(R.id.player_sleep_timer).setVisibility(View.VISIBLE)
                    controlHandler.removeCallbacks(progressUpdater)
                    controlHandler.postDelayed(progressUpdater, 1000L)
                }
                Unit
            }
            // Kind 19 shows the connected cast icon, then runs the search action with true if one
            // is set.
            19 -> {
                (first as ImageView).setImageResource(R.drawable.ic_cast_connected)
                (second as SearchActivity).searchAction?.invoke(true)
                Unit
            }
            // Kind 20 toggles a day's collapsed state. The key pairs the catch-up flag with the
            // label, so the same label in the live and catch-up sections toggles independently.
            // The refresh callback in the ObjectRef then runs if it is set.
            20 -> {
                val item = t as DayHeaderItem
                SearchTimingState.touch()
                val self = first as SearchActivity
                val key = SearchDayKey(item.isCatchup, item.label)
                val selectedKeys = self.collapsedDays.days
                // Toggle the day: remove it when already selected, otherwise add it
                if (!selectedKeys.remove(key)) {
                    selectedKeys.add(key)
                }
                ((second as Ref.ObjectRef<*>).element as (() -> Any?)?)?.invoke()
                Unit
            }
            // Kind 21 ignores its argument and cancels both the platform signal and the coroutine
            // job.
            21 -> {
                (first as CancellationSignal).cancel()
                (second as kotlinx.coroutines.Job).cancel(null)
                Unit
            }
            // Kind 22 maps index 0, or any index past the list, to a null server id; otherwise it
            // uses second[i - 1]. Any open server is closed before the list refreshes.
            22 -> {
                val i = (t as Number).toInt()
                val serverId = if (i == 0) null else ((second as List<*>).getOrNull(i - 1) as MediaServerConfig?)?.id
                val self = first as ServersBrowseActivity
                self.selectedServerId = serverId
                if (self.openedServer != null) {
                    self.closeServer()
                }
                self.refreshList()
                Unit
            }
            // Kind 23 appends the stream id of each channel whose category matches the group's id
            // to the list in second. It returns true whether or not the channel matched.
            23 -> {
                val self = t as Channel
                if (self.categoryId == (first as GroupRef).groupId) {
                    (second as ArrayList<Int>).add(self.streamId)
                }
                true
            }
            // Kind 24 blocks enabling while resume-last-channel is on. It shows the conflict
            // message and returns early, so the store keeps its value and onSettingsChanged is not
            // called. Disabling always applies.
            24 -> {
                val `midi` = t as Boolean
                val self = first as SettingsHubActivity
                if (`midi`) {
                    val pm = self.prefsManager
                    if (pm.isResumeLastChannelOnOpen()) {
                        self.showMessage("Conflicting launch setting", "Please disable 'Resume last channel on reopen' in Playback settings before enabling 'Open Addons on launch'.", SettingsHubClickAction(self, 3))
                        return Unit
                    }
                }
                (second as AddonStore).launchToAddons = `midi`
                self.onSettingsChanged()
                Unit
            }
            // Kind 25 checks the PIN with matches(), which needs the whole string to be four ASCII
            // digits, so "12345" and "12a4" fail. A valid PIN is saved in a coroutine. An invalid
            // one shows a message whose action reopens the PIN settings with the same name.
            25 -> {
                val pin = t as String
                val matches = Pattern.compile("[0-9]{4}").matcher(pin).matches()
                val name = first as String?
                val self = second as SettingsHubActivity
                if (matches) {
                    self.lifecycleScope.launch { SavePinCoroutine(self, pin, name).run() }
                } else {
                    self.showMessage("Invalid PIN", "Enter exactly four digits.") { self.showParentalPinSettings(name) }
                }
                Unit
            }
            // Kind 26 maps index 0 to an empty time zone id, because getOrNull(-1) is null, and
            // index n to second[n - 1]. The current day is recomputed only when no teams filter is
            // active, and the feed reloads last.
            26 -> {
                val o = (t as Number).toInt()
                val self = first as SportsHubActivity
                self.preferences.timeZoneId = (second as ArrayList<*>).getOrNull(o - 1) as String? ?: ""
                if (!self.isTeamsFilterActive()) {
                    self.currentDay = self.createDateFormat().format(Date())
                }
                self.refreshToolbar()
                // Cards already on screen format their kickoff at bind, so every rail redraws in the new zone.
                for (rail in self.adapters.values) {
                    rail.notifyDataSetChanged()
                }
                self.loadFeed(false)
                Unit
            }
            // Kind 27 resolves a team id from the map in first, then from the remembered team,
            // then from the selected team if its id matches. It returns null when none apply.
            27 -> {
                val id = t as String
                (first as Map<*, *>)[id] as SportsTeam? ?: (second as SportsHubActivity).let { self ->
                    self.preferences.rememberedTeam(id) ?: self.selectedTeam?.takeIf { primary -> primary.id == id }
                }
            }
            // Kind 28 labels the options: 0 "For You", 1 "All sports", the last index of first the
            // combined label, and any other index second[index - 2]. With first of size 5, index 4
            // gives the combined label and index 3 gives second[1]. If first has two or fewer
            // entries, the earlier cases win.
            28 -> {
                val art = (t as Number).toInt()
                when {
                    art == 0 -> {
                        "For You"
                    }
                    art == 1 -> {
                        "All sports"
                    }
                    art == (first as ArrayList<*>).lastIndex -> {
                        "All sports & top bar icons"
                    }
                    else -> (second as List<*>).getOrNull(art - 2) as String?
                }
            }
            else -> {
                // The default branch builds the team's About popup: a bold 19sp white title with
                // 10dp bottom padding, then the overview text at 12.5sp in compact layout or 14sp
                // otherwise.
                val overview = t as String
                val self = first as SportsHubActivity
                val document = self.createColumn()
                val title = self.createTextView("About " + (second as SportsTeam).name, Color.WHITE, 19.0f)
                title.typeface = Typeface.DEFAULT_BOLD
                title.setPadding(0, 0, 0, self.dpToPx(10))
                document.addView(title)
                val textSize = if (self.compactLayout) 12.5f else 14.0f
                document.addView(self.createTextView(overview, Color.rgb(226, 232, 240), textSize))
                self.showOptionsPopup(document)
                Unit
            }
        }
    }
}
