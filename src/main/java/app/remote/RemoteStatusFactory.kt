/*
 * Builds PlayMediaRequest values for live channels, movies, series episodes, and launches routed
 * either to a media server or to an addon. Every builder fills the same sender fields from local
 * state: the active profile name from profile_prefs, defaulting to "Default"; an account key
 * computed by PairingUtils.accountKey from the email that AccountSessionStore reads; and the
 * web-sync flag from iptv_player_prefs, defaulting to true. Only the live builder suspends,
 * because it fetches the channel's playlist row on the IO dispatcher. The other builders read
 * preferences and stores on the caller's thread.
 */
package app.remote

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerStore

object RemoteStatusFactory {

    /**
     * Server URL, playlist type and username come from the playlist row matching
     * channel.playlistId. If no row matches, serverUrl and username become empty and playlistType
     * becomes -1 instead of the call failing. A blank categoryName gives a null
     * preferredCategoryName but is still copied into subtitle, so " " yields preferredCategoryName
     * null and subtitle " ".
     */
    suspend fun createLiveRequest(
        context: Context,
        channel: Channel,
        categoryName: String?,
        openFullscreen: Boolean
    ): PlayMediaRequest {
        // Running the lookup on Dispatchers.IO keeps the database read off the caller's thread;
        // the declared type allows a null result.
        val playlist: PlaylistEntity? = withContext(Dispatchers.IO) {
            AppDatabase.getInstance(context).playlistDao().getById(channel.playlistId)
        }
        // Live requests put the id in streamId and use channel.name for streamName and title.
        // openFullscreen is caller-chosen here, while every other builder fixes it to true.
        return PlayMediaRequest(
            kind = "live",
            targetProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default",
            senderAccountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail()),
            senderWebSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true),
            openFullscreen = openFullscreen,
            preferredCategoryName = categoryName?.takeIf { it.isNotBlank() },
            serverUrl = playlist?.serverUrl.orEmpty(),
            playlistType = playlist?.type ?: -1,
            username = playlist?.username.orEmpty(),
            streamId = channel.streamId,
            streamName = channel.name,
            tvgId = channel.tvgId,
            title = channel.name,
            subtitle = categoryName.orEmpty(),
            posterUrl = ChannelHelper.resolveChannelLogo(context, channel)
        )
    }

    /**
     * Movies always start fullscreen, and the stream id goes in vodId rather than streamId.
     */
    fun createMovieRequest(
        context: Context,
        playlistUrl: String,
        playlistType: Int,
        username: String,
        streamId: Int,
        title: String,
        artworkUrl: String?,
        backgroundUrl: String?,
        containerExtension: String?,
        tmdbId: String?,
        imdbId: String?
    ): PlayMediaRequest {
        // Null artwork, background and container extension stay null here rather than becoming
        // empty strings.
        return PlayMediaRequest(
            kind = "vod_movie",
            targetProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default",
            senderAccountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail()),
            senderWebSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true),
            openFullscreen = true,
            serverUrl = playlistUrl,
            playlistType = playlistType,
            username = username,
            vodId = streamId,
            title = title,
            posterUrl = artworkUrl,
            backdropUrl = backgroundUrl,
            tmdbId = tmdbId,
            imdbId = imdbId,
            containerExtension = containerExtension
        )
    }

    /**
     * The episode is addressed by seriesId plus season and episode numbers. A null episodeId,
     * subtitle or directSource becomes an empty string, and directSource is sent as streamUrl.
     */
    fun createSeriesRequest(
        context: Context,
        playlistUrl: String,
        playlistType: Int,
        username: String,
        seriesId: Int,
        seriesTitle: String,
        seasonNumber: Int,
        episodeNumber: Int,
        episodeId: String?,
        subtitle: String?,
        artworkUrl: String?,
        backgroundUrl: String?,
        description: String?,
        containerExtension: String?,
        directSource: String?
    ): PlayMediaRequest {
        return PlayMediaRequest(
            kind = "vod_series",
            targetProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default",
            senderAccountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail()),
            senderWebSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true),
            openFullscreen = true,
            serverUrl = playlistUrl,
            playlistType = playlistType,
            username = username,
            seriesId = seriesId,
            season = seasonNumber,
            episodeNum = episodeNumber,
            episodeId = episodeId.orEmpty(),
            title = seriesTitle,
            subtitle = subtitle.orEmpty(),
            posterUrl = artworkUrl,
            backdropUrl = backgroundUrl,
            streamUrl = directSource.orEmpty(),
            containerExtension = containerExtension
        )
    }

    /**
     * A server request is returned only when contentId decodes as a server item and ServerStore
     * finds that server by id. If either step yields null, control falls through to the addon
     * request with contentId unchanged.
     */
    fun createLaunchRequest(
        context: Context,
        type: String,
        contentId: String,
        title: String,
        poster: String?,
        background: String?,
        overview: String?,
        season: Int,
        episode: Int,
        streamUrl: String?,
        fileName: String?
    ): PlayMediaRequest {
        // Items from a configured media server are launched through that server; everything else goes to the addon.
        val decodedItem = if (ServerIdCodec.isServerId(contentId)) ServerIdCodec.decodeItemId(contentId) else null
        if (decodedItem != null) {
            // When this decodes an episode, its season and episode numbers override the arguments,
            // and itemId becomes the series item id. For example, decoded season 2 episode 5
            // replaces arguments 1 and 1. When it yields null, the arguments and
            // decodedItem.itemId are used.
            val decodedEpisode = ServerIdCodec.decodeEpisodeId(contentId)
            val server = ServerStore(context).getById(decodedItem.serverId)
            if (server != null) {
                // serverType is the enum constant's name, and the caller's type becomes itemType.
                // Playlist, username and stream fields keep their PlayMediaRequest defaults.
                return PlayMediaRequest(
                    kind = "server",
                    targetProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                        .getString("active_profile", "Default") ?: "Default",
                    senderAccountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail()),
                    senderWebSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                        .getBoolean("account_web_sync_enabled", true),
                    openFullscreen = true,
                    serverUrl = server.baseUrl,
                    season = decodedEpisode?.season ?: season,
                    episodeNum = decodedEpisode?.episode ?: episode,
                    title = title,
                    posterUrl = poster,
                    backdropUrl = background,
                    serverType = server.type.name,
                    itemId = decodedEpisode?.seriesItemId ?: decodedItem.itemId,
                    itemType = type
                )
            }
        }

        // Addon launches pass contentId unchanged. streamUrl is sent as the direct stream URL and
        // fileName becomes containerExtension.
        return PlayMediaRequest(
            kind = "addon",
            targetProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default",
            senderAccountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail()),
            senderWebSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true),
            openFullscreen = true,
            season = season,
            episodeNum = episode,
            title = title,
            posterUrl = poster,
            backdropUrl = background,
            addonType = type,
            contentId = contentId,
            streamUrl = streamUrl.orEmpty(),
            containerExtension = fileName
        )
    }
}
