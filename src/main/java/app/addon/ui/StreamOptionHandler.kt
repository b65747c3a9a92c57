/*
 * One Function1 whose behaviour is fixed by kind, which the public constructor used decides: kind
 * 0 handles an index chosen from the add-on stream option list, kind 1 an index from the series
 * episode option list, and kind 2 maps one Channel to an EPG channel entry. The private
 * constructor's untyped slots carry different meanings per kind, so each branch casts them back to
 * the types its constructor passed in. Both menu branches fetch the option text by index, dispatch
 * on string equality and return Unit. The channel branch appends to the shared result list and
 * returns true.
 */
package app.addon.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.vod.MarkEpisodesWatched
import app.vod.WatchedEpisodeSaver
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.SyncedEpgPlan
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Handlers for the add-on stream and series episode option menus, which receive the
 * chosen index, and the per-channel step that picks a [SyncedEpgChannel] for a [Channel].
 */
class StreamOptionHandler private constructor(
    val kind: Int,
    val options: ArrayList<*>,
    val host: Any?,
    val target: Any?,
    val primaryLabel: Any?,
    val secondaryLabel: Any?,
    val recording: Any?,
    val service: Any?,
) : Function1<Any?, Any> {

    /**
     * Episode menu (kind 1): host is the activity, target the episode, recording may be null, and
     * the store fills the service slot.
     */
    constructor(
        options: ArrayList<*>,
        primaryLabel: String,
        activity: SeriesDetailActivity,
        episode: SeriesEpisode,
        recording: Recording?,
        store: RecordingStore,
        secondaryLabel: String,
    ) : this(1, options, activity, episode, primaryLabel, secondaryLabel, recording, store)

    /**
     * Stream menu (kind 0): host is the activity, target the stream, and the two labels are passed
     * on to recordOrDownload.
     */
    constructor(
        options: ArrayList<*>,
        activity: AddonStreamsActivity,
        stream: AddonStream,
        primaryLabel: String,
        secondaryLabel: String,
        recording: Recording?,
        store: RecordingStore,
    ) : this(0, options, activity, stream, primaryLabel, secondaryLabel, recording, store)

    /**
     * Channel step (kind 2): options holds the result list, host the matched flag, target the
     * group indices, primaryLabel the group map, secondaryLabel the per-stream map, recording the
     * tvg-id map and service the source id set.
     */
    constructor(
        matched: Ref.BooleanRef,
        groupIndices: LinkedHashMap<String, Int>?,
        groupChannels: Map<String, SyncedEpgChannel>,
        channelsById: Map<Int, SyncedEpgChannel>,
        tvgIdsById: Map<Int, String>,
        sourceIds: HashSet<*>,
        result: ArrayList<SyncedEpgChannel>,
    ) : this(2, result, matched, groupIndices, groupChannels, channelsById, tvgIdsById, sourceIds)

    override fun invoke(p1: Any?): Any {
        when (kind) {
                0 -> {
                    val which = (p1 as Number).toInt()
                    // An index outside the list or a null entry returns Unit without doing
                    // anything, while a non-String entry throws at the cast.
                    val option = options.getOrNull(which) as String? ?: return Unit
                    val activity = host as AddonStreamsActivity
                    val stream = target as AddonStream
                    val contentTitle = primaryLabel as String
                    val contentPoster = secondaryLabel as String
                    // Options match only on exact text, so these strings must equal the ones
                    // placed in the options list; any other text does nothing.
                    when (option) {
                        "Play stream" ->
                            activity.playStream(stream, false)
                        "Record stream" ->
                            AddonStreamsActivity.recordOrDownload(activity, stream, contentTitle, contentPoster, true)
                        "Download for offline playback" ->
                            AddonStreamsActivity.recordOrDownload(activity, stream, contentTitle, contentPoster, false)
                        "Delete offline download" -> {
                            // With no recording there is nothing to delete, so the branch returns
                            // before the store call and the toast.
                            val rec = recording as Recording? ?: return Unit
                            (service as RecordingStore).deleteRecording(activity, rec.id)
                            Toast.makeText(
                                activity, "Offline download deleted",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        "Stop download" -> {
                            RecordingService.stopDownload(activity)
                            Toast.makeText(
                                activity, "Download stopped",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
                1 -> {
                    val which = (p1 as Number).toInt()
                    val option = options.getOrNull(which) as String? ?: return Unit
                    val episode = target as SeriesEpisode
                    val activity = host as SeriesDetailActivity
                    // Branches are tested in order, so a primaryLabel equal to one of the fixed
                    // texts below takes the first branch, and secondaryLabel is reached only if no
                    // earlier text matched.
                    when {
                        option == primaryLabel ->
                            activity.playEpisode(episode, true)
                        option == "Play from beginning" ->
                            activity.playEpisode(episode, false)
                        option == "Play offline download" ->
                            activity.playEpisode(episode, true)
                        option == "Download episode" ->
                            SeriesDetailActivity.downloadEpisode(activity, episode, false)
                        option == "Record episode stream" ->
                            SeriesDetailActivity.downloadEpisode(activity, episode, true)
                        option == "Stop download" -> {
                            RecordingService.stopDownload(activity)
                            Toast.makeText(
                                activity, "Download stopped",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        option == "Delete offline download" -> {
                            val rec = recording as Recording? ?: return Unit
                            (service as RecordingStore).deleteRecording(activity, rec.id)
                            Toast.makeText(
                                activity, "Offline download deleted",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        // The toggle updates local state and the adapter at once, then persists in
                        // the background. The visible row changes even before the save finishes.
                        option == secondaryLabel -> {
                            // Toggle watched for episode
                            val key = SeriesDetailActivity.episodeKey(episode)
                            // A missing key counts as unwatched, so it becomes true; a stored true
                            // becomes false.
                            val plannedState = !(activity.watchedState[key] ?: false)
                            activity.watchedState[key] = plannedState
                            // Any queued update for this key is dropped, so the state saved below
                            // is the one that stands.
                            activity.pendingWatchUpdates.remove(key)
                            activity.pendingScrollEpisode = episode.episodeNum
                            activity.previousSeason = episode.season
                            // A negative position means the adapter does not hold this episode, so
                            // the whole list is redrawn instead of one row.
                            val position = activity.episodeAdapter.indexOfEpisode(episode.episodeNum)
                            if (position >= 0) activity.episodeAdapter.notifyItemChanged(position)
                            else activity.episodeAdapter.notifyDataSetChanged()
                            activity.scrollToEpisode(episode.episodeNum)
                            // The save runs in lifecycleScope, so it is cancelled if the activity
                            // is destroyed first, and the UI change is kept even then.
                            activity.lifecycleScope.launch {
                                WatchedEpisodeSaver(key, episode, activity, plannedState).save()
                            }
                        }
                        option == "Mark season as watched" ->
                            SeriesDetailActivity.markSeasonWatched(
                                activity, episode.season, true,
                            )
                        option == "Mark season as unwatched" ->
                            SeriesDetailActivity.markSeasonWatched(
                                activity, episode.season, false,
                            )
                        // Only episodes of the same season with a lower number are marked. For
                        // example, choosing episode 5 of season 2 marks episodes 1–4 of season 2
                        // and leaves episode 5 itself unchanged.
                        option == "Mark previous episodes in season as watched" -> {
                            activity.pendingScrollEpisode = episode.episodeNum
                            activity.previousSeason = episode.season
                            // Mark every earlier episode of the same season as watched
                            val affected = activity.episodes
                                .filter { it.season == episode.season && it.episodeNum < episode.episodeNum }
                            affected.forEach { ep ->
                                val key = SeriesDetailActivity.episodeKey(ep)
                                activity.watchedState[key] = true
                                activity.pendingWatchUpdates.remove(key)
                            }
                            activity.episodeAdapter.notifyDataSetChanged()
                            activity.scrollToEpisode(episode.episodeNum)
                            activity.lifecycleScope.launch {
                                // The time is taken once, in seconds (milliseconds divided by
                                // 1000), and the same value goes to every affected episode.
                                MarkEpisodesWatched(affected, activity, AppDatabase.getInstance(activity).watchedEpisodeDao(), System.currentTimeMillis() / 1000).run()
                            }
                        }
                    }
                }
                else -> {
                    // Runs once per channel and sets the shared matched flag on every call, so the
                    // flag ends true once any channel has been processed.
                    val channel = p1 as Channel
                    (host as Ref.BooleanRef).element = true
                    @Suppress("UNCHECKED_CAST")
                    val groupIndices = target as LinkedHashMap<String, Int>?
                    val groupKey = groupIndices?.let { idx ->
                        val raw = channel.streamUrl
                        // The group key is the short hash of the stream URL plus an occurrence
                        // suffix. The count is incremented first, so the first channel with hash h
                        // gets key h, the second h-2 and the third h-3, and keys depend on the
                        // order in which channels are processed.
                        val h = SyncedEpgPlan.Companion.hashShort(
                            raw,
                        )
                        idx[h] = (idx[h] ?: 0) + 1
                        val count = idx[h]!!
                        h + (if (count > 1) "-$count" else "")
                    }
                    @Suppress("UNCHECKED_CAST")
                    val groupMatch = if (groupKey != null)
                        (primaryLabel as Map<String, SyncedEpgChannel>)[groupKey] else null
                    // A group match takes precedence over the per-stream lookup and is copied with
                    // this channel's streamId.
                    val groupScored = groupMatch?.copy(channel.streamId)
                    @Suppress("UNCHECKED_CAST")
                    val match = groupScored ?: (secondaryLabel as Map<Int, SyncedEpgChannel>)[channel.streamId]
                    // Resolves to the channel's own trimmed tvgId, else the tvg-id map entry, else
                    // the trimmed channel name, skipping blank values. For example, a tvgId of "
                    // " with no map entry and the name " News " gives "News".
                    @Suppress("UNCHECKED_CAST")
                    val tvgId = channel.tvgId
                        ?.takeIf { it.trim().isNotEmpty() }
                        ?.trim()
                        ?: (recording as Map<Int, String>)[channel.streamId]
                        ?: channel.name
                            .takeIf { it.trim().isNotEmpty() }
                            ?.trim()
                    val minSourceId = match?.sourceId
                    // A match whose sourceId is outside sourceIds is replaced by a new entry built
                    // from tvgId, and no match also falls back to tvgId. A match with a null or
                    // known sourceId is kept. When tvgId is null in the first two cases, nothing
                    // is added.
                    val effective: SyncedEpgChannel? = when {
                        minSourceId != null && minSourceId !in service as HashSet<out Any> ->
                            tvgId?.let { tid -> SyncedEpgChannel(channel.streamId, tid) }
                        match == null -> tvgId?.let { tid -> SyncedEpgChannel(channel.streamId, tid) }
                        else -> match
                    }
                    effective?.let { @Suppress("UNCHECKED_CAST") (options as ArrayList<SyncedEpgChannel>).add(it) }
                    return true
                }
            }
        return Unit
    }
}
