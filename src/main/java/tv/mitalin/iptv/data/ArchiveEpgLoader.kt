/*
 * Fetches a channel's past programme guide from its playlist provider and stores it in the local
 * EPG table. load first passes a chain of guards: the archive flag on the channel and on the
 * resolved source, playlist type 0 or 3, a resolvable channel key, and a catch-up mode other than
 * 1. It then computes a time window shifted back by the playlist and group offsets. Type 0
 * playlists fetch one player_api table through a shared OkHttp client bridged into the coroutine,
 * and type 3 playlists collect ranges through ApiClient. Results are written in batches, and load
 * returns whether anything was found.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.net.Uri
import java.util.Date
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/** The HTTP client of the provider history requests. */
private val historyClient: OkHttpClient by lazy { OkHttpClient() }

class ArchiveEpgLoader(private val owner: ChannelKeyResolver, private val channel: Channel) {
    suspend fun load(): Boolean {
        if (channel.tvArchive != 1) return false
        val channelRepo = AppDatabase.getInstance(owner.context)
        val playlist = channelRepo.playlistDao().getById(channel.playlistId) ?: return false
        // Archive EPG is only available for Xtream (0) and Stalker portal (3) playlists
        if (playlist.type != 0 && playlist.type != 3) return false
        val resolved = MultiviewSources(owner.context, owner.unlockedCategories)
            .resolve(MultiviewSourceId(channel.playlistId, channel.streamId), false, true) ?: return false
        val channelKey = owner.resolveChannelKey(channel) ?: return false
        val context = owner.context
        val playlistSettings = PlaylistSettingsStore(context).getSettings(playlist.id)
        if (resolved.tvArchive != 1 || playlistSettings.catchupMode == 1) return false
        val playlistOffsetSeconds = playlistSettings.epgOffsetHours * 3600L
        val groupOffsetSeconds = GroupSettingsStore(context).getSettings(resolved.categoryId, resolved.playlistId).epgOffsetMinutes * 60L
        // End of the window in provider time: now in Unix seconds minus both offsets; e.g. a 2
        // hour playlist offset and a 30 minute group offset move it back 7200 + 1800 = 9000
        // seconds.
        val availableEnd = (System.currentTimeMillis() / 1000L) - playlistOffsetSeconds - groupOffsetSeconds
        // The provider's archive days are clamped to 1..30, and the cache window is the smaller of
        // that and past_days_to_keep (7 when unset); e.g. 3 provider days and 7 kept days give
        // 259200 seconds.
        val providerWindow = resolved.tvArchiveDuration.coerceIn(1, 30) * 86400L
        val cacheWindow = minOf(
            providerWindow,
            context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE).getInt("past_days_to_keep", 7) * 86400L,
        )
        val password = SecureStringStore.decrypt(context, playlist.password)
        val programmes = when (playlist.type) {
            0 -> {
                val url = Uri.parse(playlist.serverUrl.trimEnd('/') + "/player_api.php").buildUpon()
                    .appendQueryParameter("username", playlist.username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("action", "get_simple_data_table")
                    .appendQueryParameter("stream_id", resolved.streamId.toString())
                    .build().toString()
                val request = Request.Builder().url(url).header("User-Agent", playlistSettings.userAgent).build()
                val call = historyClient.newCall(request)
                // Suspends until ProviderHistoryCallback resumes the continuation; cancelling the
                // coroutine cancels the HTTP call, and the callback receives the key and the
                // window from availableEnd - cacheWindow to availableEnd.
                suspendCancellableCoroutine<List<EpgProgrammeEntity>> { continuation ->
                    continuation.invokeOnCancellation { call.cancel() }
                    call.enqueue(ProviderHistoryCallback(continuation, channelKey, availableEnd - cacheWindow, availableEnd))
                }
            }
            3 -> {
                val api = ApiClient(playlist.serverUrl, password)
                // Keyed by String, so a programme returned by more than one range request is kept
                // once, in first-seen order until the sort below.
                val result = linkedMapOf<String, StalkerProgramme>()
                val formatter = ApiClient.dateFormat.get()!!
                val requests = kotlin.jvm.internal.Ref.IntRef()
                ApiClient.fetchEpgRange(requests, api, availableEnd, availableEnd - cacheWindow, result, resolved.streamId, formatter.format(Date(availableEnd * 1000L)))
                // The condition reduces to cacheWindow > 21600, so any window longer than six
                // hours also asks for the day before availableEnd.
                if (availableEnd - cacheWindow < availableEnd - 21600L) {
                    ApiClient.fetchEpgRange(requests, api, availableEnd, availableEnd - cacheWindow, result, resolved.streamId, formatter.format(Date((availableEnd - 86400L) * 1000L)))
                }
                // A last request without a date runs only when both dated requests gave nothing.
                if (result.isEmpty()) ApiClient.fetchEpgRange(requests, api, availableEnd, availableEnd - cacheWindow, result, resolved.streamId, null)
                result.values.sortedBy { programme -> programme.start }.map { programme ->
                    EpgProgrammeEntity(channelTvgId = channelKey, title = programme.title.take(512), description = programme.description.take(8192), startUnix = programme.start, endUnix = programme.end)
                }
            }
            else -> emptyList()
        }
        // Stored times get the playlist offset added back but not the group offset; rows are
        // inserted 500 at a time.
        programmes.chunked(500).forEach { batch ->
            channelRepo.epgDao().insertAll(batch.map { programme ->
                programme.copy(startUnix = programme.startUnix + playlistOffsetSeconds, endUnix = programme.endUnix + playlistOffsetSeconds)
            })
        }
        return programmes.isNotEmpty()
    }
}
