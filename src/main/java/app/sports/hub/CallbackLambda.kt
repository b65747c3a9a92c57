/*
 * Bundles many small one-argument callbacks into one class: caseId picks which body runs, and the
 * two captured values, first and second, supply its context, such as an activity, a handler, a set
 * or a playlist entity. invoke casts param1 and the captured values to the types that branch
 * expects, so a value of the wrong type for its caseId fails with a ClassCastException. Action
 * branches return Unit, filter branches return a Boolean, one branch returns a copied settings
 * object, one returns what the catalogue visit returns, and the last returns a parsed Channel or
 * null.
 */
package app.sports.hub

import android.content.Context
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import app.vod.removeFromLibrary
import app.vod.ResumeEntryRemover
import app.vod.ContentItem
import com.google.gson.stream.JsonReader
import java.io.Serializable
import java.util.UUID
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import android.os.Handler
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.PlaylistSettingsManager
import tv.mitalin.iptv.data.ProfileIdMap
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.WebGroup
import tv.mitalin.iptv.data.WebProfile
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

class CallbackLambda(
    private val first: Any?,
    private val caseId: Int,
    private val second: Any?
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Takes second before first, then caseId, and only reorders them into the primary constructor,
     * so both forms set the same fields.
     */
    constructor(second: String, first: Serializable, caseId: Int) : this(first, caseId, second)

    override fun invoke(param1: Any?): Any? {
        when (caseId) {
            0 -> {
                // Menu actions for a sport row: 0 opens its games, 1 opens the team follow dialog,
                // 2 toggles the sport in preferences and 3 asks for notification permission; other
                // values do nothing.
                val action = (param1 as Number).toInt()
                val sportName = second as String
                val activity = first as SportsHubActivity
                when (action) {
                    0 -> {
                        // Runs only when checkAvailable passes. Team and league selections are
                        // cleared, and mode follows the current games filter: "Live" gives "Live
                        // scores" and any other filter gives "Fixtures".
                        if (activity.checkAvailable()) {
                            activity.selectedSport = sportName
                            activity.homeForYou = false
                            activity.selectedTeam = null
                            activity.selectedLeague = null
                            activity.currentTab = "Games"
                            activity.mode = if (activity.gamesFilter == "Live") "Live scores" else "Fixtures"
                            activity.sportsBackdrop.setImageUrl(activity.selectedSport)
                            // Backdrop, sport rows and live scores are updated before
                            // loadFeed(false) reloads the feed for the new sport.
                            activity.refreshSportRows()
                            activity.startLiveScores()
                            activity.loadFeed(false)
                        }
                    }
                    1 -> {
                        activity.selectedSport = sportName
                        activity.homeForYou = false
                        activity.showFollowDialog("Teams")
                    }
                    2 -> {
                        activity.getPreferences().toggleSport(sportName)
                        activity.refreshSportRows()
                    }
                    3 -> {
                        // The permission result goes to a SportsActionCallback built with the same
                        // activity and sport and with case 6.
                        val onPermissionResult = SportsActionCallback(activity, sportName, 6)
                        activity.requestNotificationPermission(onPermissionResult)
                    }
                }
                return Unit
            }
            1 -> {
                val index = (param1 as Number).toInt()
                val entity = second as ResumePlaybackEntity
                val activity = first as VodBrowseActivity
                // 0 and 1 both play the entry and differ only in the flag passed to playEntity; 2
                // opens its detail; 3 removes it on the IO dispatcher in a coroutine bound to the
                // activity's lifecycle, so it is cancelled if the activity is destroyed first.
                when (index) {
                    0 -> activity.playEntity(entity, false)
                    1 -> activity.playEntity(entity, true)
                    2 -> activity.openDetail(entity)
                    3 -> activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        ResumeEntryRemover(activity, entity).remove()
                    }
                }
                return Unit
            }
            2 -> {
                val index = (param1 as Number).toInt()
                val activity = first as VodLibraryActivity
                // Only menu index 0 acts, removing the item in a lifecycle-bound IO coroutine;
                // other indices are ignored.
                if (index == 0) {
                    val item = second as ContentItem
                    activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        removeFromLibrary(activity, item)
                    }
                }
                return Unit
            }
            // Cancels the pending Runnable posted to the Handler; param1 is ignored.
            3 -> {
                (first as Handler).removeCallbacks(second as Runnable)
                return Unit
            }
            // Releases the Mutex with second as the owner token; unlock throws
            // IllegalStateException if the mutex is not locked or is held by a different owner.
            4 -> {
                (first as Mutex).unlock(second)
                return Unit
            }
            5 -> {
                // A null list returns at once and leaves the first-snapshot flag unchanged.
                val infos = param1 as List<WorkInfo>? ?: return Unit
                val initialSnapshot = first as Ref.BooleanRef
                val seenKeys = second as HashSet<UUID>
                for (info in infos) {
                    val key = info.id
                    // seenKeys.add is true only the first time an id appears, so each id is logged
                    // at most once. Nothing is logged while initialSnapshot is still true, which
                    // covers the ids in the first non-null list.
                    val isMoreEvents = seenKeys.add(key)
                    if (isMoreEvents && !initialSnapshot.element) {
                        // The worker label is the part after the last dot of the first tag that
                        // contains a dot; for example, tag "a.b.SyncWorker" gives "SyncWorker".
                        // With no such tag the label is "unknown".
                        val worker = info.tags.find { it.contains('.') }?.let { it.substringAfterLast('.', it) } ?: "unknown"
                        DiagnosticLog.log("work", 10, "work FAILED worker=$worker attempts=${info.runAttemptCount}", "work")
                    }
                }
                // Cleared after the first list, so every id first seen in a later list is logged.
                initialSnapshot.element = false
                return Unit
            }
            6 -> {
                val catalogId = param1 as String
                val hiddenIds = first as Set<String>
                // A catalog id in the hidden set gives false. Otherwise the result is true only
                // when its entry is missing, is not a collection, or is empty; for example, "c1"
                // mapped to an empty list gives true.
                val isMoreEvents = hiddenIds.contains(catalogId)
                if (!isMoreEvents) {
                    val itemsByCatalog = second as LinkedHashMap<String, Any?>
                    val itemsList = itemsByCatalog[catalogId] as? Collection<*>
                    return itemsList.isNullOrEmpty()
                }
                return false
            }
            7 -> {
                val cb = param1 as (Channel) -> Any?
                val entity = second as PlaylistEntity
                val cache = first as CatalogueCache
                // Visits the playlist's channels through the cache by id and type, passing each
                // channel to cb, and returns whatever visitChannels returns.
                return cache.visitChannels(entity.id, entity.type, cb)
            }
            8 -> {
                val id = param1 as String
                val otherPrefix = first as String
                val prefix = second as String
                // Matches ids that begin with either prefix followed by '|'; for example, prefix
                // "p1" accepts "p1|42" but not "p10|42" or a bare "p1".
                return id.startsWith("$prefix|") || id.startsWith("$otherPrefix|")
            }
            9 -> {
                val settings = param1 as PlaylistSettingsManager.PlaylistSettings
                val liveOverride = first as? Boolean
                val vodOverride = second as? Boolean
                // A null or non-Boolean override keeps the current value, and includeSeries is set
                // to false whatever the settings held.
                return settings.copy(
                    includeLive = liveOverride ?: settings.includeLive,
                    includeVod = vodOverride ?: settings.includeVod,
                    includeSeries = false
                )
            }
            10 -> {
                val ch = param1 as Channel
                val categoryIds = first as LinkedHashSet<String?>
                val streamIds = second as HashSet<Int>
                // Adds the stream id of each channel whose category is in categoryIds, and the set
                // drops duplicates. true is returned for every channel, whether or not its id was
                // added.
                if (categoryIds.contains(ch.categoryId)) {
                    streamIds.add(ch.streamId)
                }
                return true
            }
            11 -> {
                val group = param1 as WebGroup
                val playlistId = second as String
                // Keeps a group only if it belongs to this playlist.
                if (group.playlistId != playlistId) return false
                // The source id is sourceId, or else the id with the "$playlistId-g-" prefix
                // removed. For example, playlist "p" and id "p-g-custom_7" give "custom_7", which
                // counts as custom.
                val isClient = (group.sourceId ?: group.id.removePrefix("$playlistId-g-")).startsWith("custom_")
                // A non-custom group also needs showInAllPlaylists set to true or a non-null
                // assignedPlaylistIds; a custom group skips this test.
                if (!isClient && group.showInAllPlaylists != true && group.assignedPlaylistIds == null) return false
                val finalPlaylistPrefixId = group.sourceId ?: group.id.removePrefix("$playlistId-g-")
                val customHiddenPolicies = first as HashSet<String>
                // Finally, a group whose source id is in the hidden set is dropped.
                return !customHiddenPolicies.contains(finalPlaylistPrefixId)
            }
            12 -> {
                val allProfiles = param1 as List<WebProfile>
                val orderStore = ProfileSourceOrderStore(first as Context)
                val idMap = second as ProfileIdMap
                for (webProfile in allProfiles) {
                    // The store key is the mapped profile id, or the profile name when the map has
                    // none. All four dirty flags are cleared for each profile, and an empty list
                    // does nothing.
                    val parentProfileIdPrefix = idMap.getProfileId(webProfile.id) ?: webProfile.name
                    orderStore.clearDirty(parentProfileIdPrefix, "addon_catalog_order")
                    orderStore.clearDirty(parentProfileIdPrefix, "addon_disabled_catalogs")
                    orderStore.clearDirty(parentProfileIdPrefix, "server_catalog_order")
                    orderStore.clearDirty(parentProfileIdPrefix, "server_disabled_catalogs")
                }
                return Unit
            }
            else -> {
                // Reads one live-stream JSON object into a Channel. beginObject and endObject
                // consume the whole object and unknown fields are skipped, so the reader ends up
                // after the object, ready for the next element.
                val reader = param1 as JsonReader
                val client = first as XtreamClient
                reader.beginObject()
                var streamId = -1
                var name: String? = null
                var category: String? = null
                var icon: String? = null
                var epgId: String? = null
                var number = 0
                var hasReplay = 0
                var replayDays = 0

                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "stream_id" -> streamId = client.readInt(reader, -1)
                        "name" -> name = client.readOptionalString(reader)
                        "category_id" -> category = client.readOptionalString(reader)
                        "stream_icon" -> icon = client.readOptionalString(reader)
                        "epg_channel_id" -> epgId = client.readOptionalString(reader)
                        "num" -> number = client.readInt(reader, 0)
                        "tv_archive" -> hasReplay = client.readInt(reader, 0)
                        "tv_archive_duration" -> replayDays = client.readInt(reader, 0)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()

                // A missing, zero or negative stream_id yields null instead of a Channel.
                if (streamId <= 0) return null
                // A blank or missing name becomes "Channel <id>" and a missing category becomes
                // "0"; the stream URL is built from the id and second.
                return Channel(
                    streamId = streamId,
                    name = if (name.isNullOrBlank()) "Channel $streamId" else name,
                    logoUrl = icon,
                    categoryId = category ?: "0",
                    tvgId = epgId,
                    num = number,
                    streamUrl = client.buildLiveStreamUrl(streamId, second as String),
                    tvArchive = hasReplay,
                    tvArchiveDuration = replayDays

                )
            }
        }
    }
}
