package tv.mitalin.iptv.data.sports

import android.content.Context
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/**
 * Where to watch a fixture: matches the guide programmes of the user's channels to the event
 * ([SportsEventMatcher]) and classifies each match as live, upcoming, catch-up or replay. Results
 * are kept per event until the guide changes ([displayRevision]).
 */
class SportsWatchService private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val results = ConcurrentHashMap<String, List<SportsWatchOption>>()

    /** Bumped whenever cached matches are dropped, so a render started earlier can tell it is stale. */
    @Volatile
    var displayRevision: Int = 0
        private set

    private val updateFlow = MutableSharedFlow<SportsEvent>(extraBufferCapacity = 16)

    /** Events whose options were (re)computed in the background. */
    @get:JvmName("updatesFlow")
    val updates: SharedFlow<SportsEvent> = updateFlow

    fun getUpdates(): SharedFlow<SportsEvent> = updates

    private fun key(event: SportsEvent, playlistKey: String?, autoMatch: Boolean) = "${event.key}|${playlistKey.orEmpty()}|$autoMatch"

    fun isComplete(event: SportsEvent, playlistKey: String?, autoMatch: Boolean): Boolean =
        results.containsKey(key(event, playlistKey, autoMatch))

    /** A key that changes with the set of guide programmes, for discovery results. */
    fun discoveryScope(): String = "guide:$displayRevision"

    /** Drops every cached match after a guide sync. */
    fun prepare() {
        displayRevision++
        results.clear()
    }

    /**
     * Every option for [event] on the channels of [playlists] (only the playlist whose id is
     * [playlistKey], when given), best first. [onPartial] gets the options found so far after each
     * batch of channels.
     */
    suspend fun find(
        event: SportsEvent,
        playlists: List<PlaylistEntity>,
        autoMatch: Boolean,
        playlistKey: String? = null,
        timeZone: TimeZone = TimeZone.getDefault(),
        suppressed: Boolean = false,
        onPartial: (List<SportsWatchOption>) -> Unit = {},
    ): List<SportsWatchOption> {
        val cacheKey = key(event, playlistKey, autoMatch)
        results[cacheKey]?.let { return it }
        val revision = displayRevision
        val found = match(event, playlists, playlistKey, autoMatch, timeZone, onPartial)
        val ordered = SportsBrowsePolicy.watchChoices(found, event.status == SportsStatus.FINISHED)
        if (revision == displayRevision) results[cacheKey] = ordered
        updateFlow.tryEmit(event)
        return ordered
    }

    /** Computes and keeps the options of [event] ahead of the user opening it. */
    suspend fun prefetch(
        event: SportsEvent,
        playlists: List<PlaylistEntity>,
        playlistKey: String?,
        timeZone: TimeZone,
        replays: Boolean = false,
        fullCatchUp: Boolean = false,
    ) {
        find(event, playlists, true, playlistKey, timeZone)
    }

    /** Every option already matched for [event], whichever playlist or mode matched it. */
    fun cached(event: SportsEvent): List<SportsWatchOption> =
        results.filterKeys { it.startsWith("${event.key}|") }.values.flatten()
            .distinctBy { Triple(it.channel.playlistId, it.channel.streamId, it.programme.startUnix) }

    /**
     * Resolves the last channels the user watched from the hub again, after a restart, so that
     * their "last known" options open at once (and those gone from the profile drop out).
     */
    suspend fun restoreForDisplay(channels: List<Channel>, timeZone: TimeZone, replays: Boolean) {
        val sources = MultiviewSources(appContext)
        channels.forEach { sources.resolve(MultiviewSourceId(it.playlistId, it.streamId), resolveLink = false, cachedOnly = true) }
    }

    /** Guide programmes of [event]'s competition that look like highlight shows. */
    suspend fun findHighlightsInGuide(event: SportsEvent, sports: List<String>): List<SportsWatchOption> =
        match(event, loadPlaylists(), null) {}.filter {
            it.kind == SportsWatchKind.CATCHUP || it.kind == SportsWatchKind.REPLAY_UPCOMING || it.kind == SportsWatchKind.REPLAY_LIVE
        }

    /**
     * Fixtures the guide of the user's channels shows between [startMillis] and [endMillis],
     * joined with the feed's [events] of [sport] ("all" or blank for every sport) where their
     * teams match; events of [hiddenSports] and [hiddenLeagueIds] are left out.
     */
    suspend fun discoverFixtures(
        startMillis: Long,
        endMillis: Long,
        events: List<SportsEvent>,
        hiddenSports: Set<String>,
        hiddenLeagueIds: Set<String>,
        sport: String,
    ): SportsGuideDiscovery.Result = withContext(Dispatchers.IO) {
        val nowUnix = System.currentTimeMillis() / 1000
        val cache = ChannelCache(appContext)
        val channels = loadPlaylists().flatMap { playlist -> runCatching { cache.getChannels(playlist) }.getOrDefault(emptyList()) }
        val feed = events.filter { event ->
            (sport.isBlank() || sport == "all" || SportsText.sameSport(event.sport, sport)) &&
                hiddenSports.none { SportsText.sameSport(it, event.sport) } && event.leagueId !in hiddenLeagueIds
        }

        val byTvgId = channels.filter { !it.tvgId.isNullOrBlank() }.groupBy { it.tvgId.orEmpty() }
        val programmes = byTvgId.keys.chunked(CHUNK).flatMap { ids ->
            AppDatabase.getInstance(appContext).epgDao().getTimelineProjectionForChannels(ids, startMillis / 1000, endMillis / 1000)
        }
        val options = programmes.mapNotNull { programme ->
            val kind = SportsGuideDiscovery.timing(programme, nowUnix) ?: return@mapNotNull null
            val channel = byTvgId[programme.channelTvgId]?.firstOrNull() ?: return@mapNotNull null
            SportsWatchOption(channel, programme, kind, why = "Guide: ${programme.title}")
        }
        val fixtures = SportsGuideDiscovery.assemble(options, feed, suppressUnmatched = false) { true }
        SportsGuideDiscovery.Result(fixtures, programmes.size, programmes.size >= LIMIT, discoveryScope())
    }

    private suspend fun loadPlaylists(): List<PlaylistEntity> = withContext(Dispatchers.IO) {
        AppDatabase.getInstance(appContext).playlistDao().getAllOrdered()
    }

    private suspend fun match(
        event: SportsEvent,
        playlists: List<PlaylistEntity>,
        playlistKey: String?,
        autoMatch: Boolean = true,
        timeZone: TimeZone = TimeZone.getDefault(),
        onPartial: (List<SportsWatchOption>) -> Unit,
    ): List<SportsWatchOption> = withContext(Dispatchers.IO) {
        val kickoff = event.startUnix ?: return@withContext emptyList()
        val nowUnix = System.currentTimeMillis() / 1000
        val sources = (if (playlists.isEmpty()) loadPlaylists() else playlists)
            .filter { playlistKey.isNullOrBlank() || it.id.toString() == playlistKey }
        val cache = ChannelCache(appContext)
        val channels = sources.flatMap { playlist -> runCatching { cache.getChannels(playlist) }.getOrDefault(emptyList()) }
        val byTvgId = channels.filter { !it.tvgId.isNullOrBlank() }.groupBy { it.tvgId.orEmpty() }
        val matcher = SportsEventMatcher.preparedMatcher(event)
        val classify = SportsEventMatcher.preparedClassifier(event, nowUnix)
        val found = ArrayList<SportsWatchOption>()
        // Channels whose guide shows something else at kick-off ("Search all channels" skips them).
        val contradicted = HashSet<String>()
        // From three hours before kick-off to twelve hours after: the live broadcast, its catch-up
        // copy and same-day replays.
        val from = kickoff - WINDOW_BEFORE
        val to = kickoff + WINDOW_AFTER
        byTvgId.keys.chunked(CHUNK).forEach { ids ->
            val programmes: List<EpgTimelineProgramme> =
                AppDatabase.getInstance(appContext).epgDao().getTimelineProjectionForChannels(ids, from, to)
            programmes.forEach { programme ->
                if (!matcher(programme.title)) {
                    if (autoMatch) return@forEach
                    if (programme.startUnix <= kickoff && programme.endUnix > kickoff &&
                        SportsEventMatcher.contradictsFixture(event, programme.title)) contradicted += programme.channelTvgId
                    // Search all channels: a tournament's broadcast whose guide title names no fixture.
                    byTvgId[programme.channelTvgId].orEmpty().forEach { channel ->
                        val kind = SportsEventMatcher.matchesTournamentBroadcast(event, programme.title, channel.name) ?: return@forEach
                        found += SportsWatchOption(channel, programme, kind, why = "Guide: ${programme.title}")
                    }
                    return@forEach
                }
                byTvgId[programme.channelTvgId].orEmpty().forEach { channel ->
                    val kind = classify(channel, programme) ?: return@forEach
                    found += SportsWatchOption(channel, programme, kind, why = "Guide: ${programme.title}")
                }
            }
            if (found.isNotEmpty()) onPartial(found.toList())
        }
        // Search all channels: channels named after the fixture, and the event's broadcasters.
        if (!autoMatch) {
            val window = SportsBroadcastPolicy.window(event, null, timeZone, nowUnix)
            val broadcasters = event.broadcastHints + SportsBroadcasterPolicy.leagueBroadcasters(event)
            channels.forEach { channel ->
                if (SportsEventMatcher.matches(event, channel.name)) {
                    SportsBroadcastPolicy.named(event, channel, window, timeZone, nowUnix)?.let { found += it }
                } else if (channel.tvgId.orEmpty() !in contradicted && broadcasters.any { broadcaster ->
                        SportsText.containsName(SportsText.normalise(channel.name), SportsText.normalise(broadcaster.name)) &&
                            SportsBroadcasterPolicy.maySuggest(event, channel.name, broadcaster.name, broadcaster.country)
                    }) {
                    found += SportsWatchOption(
                        channel, EpgTimelineProgramme(-channel.streamId.toLong(), channel.tvgId.orEmpty(), channel.name, window.start, window.end),
                        SportsWatchKind.POSSIBLE_BROADCASTER, why = "Broadcaster of the event",
                    )
                }
            }
        }
        found.distinctBy { Triple(it.channel.playlistId, it.channel.streamId, it.programme.startUnix) }
    }

    companion object {
        private const val CHUNK = 500
        private const val LIMIT = 5_000
        private const val WINDOW_BEFORE = 3L * 60 * 60
        private const val WINDOW_AFTER = 12L * 60 * 60

        @Volatile
        private var instance: SportsWatchService? = null

        fun get(context: Context): SportsWatchService =
            instance ?: synchronized(this) { instance ?: SportsWatchService(context).also { instance = it } }

        /** Applies a two-argument combiner (the merge of two option maps). */
        @JvmStatic
        fun applyCombiner(combiner: Function2<Any?, Any?, Any?>, first: Any?, second: Any?): Any? = combiner(first, second)
    }
}
