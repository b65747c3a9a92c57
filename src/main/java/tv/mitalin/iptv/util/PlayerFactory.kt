/*
 * Creates ExoPlayer instances and media sources whose HTTP requests carry a playlist's user agent
 * and headers, send udp and rtp addresses through a configured HTTP proxy, and report transferred
 * bytes to a listener. createDataSourceFactory is the common base: each player and source built
 * here loads through it. createPlayer adds renderers and track preferences read from playback
 * settings. It also records each new player with its byte counter in playerHelpers, where
 * findPlayerHelper looks it up later.
 */
package tv.mitalin.iptv.util

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import app.feed.RewindMediaSourceFactory
import tv.mitalin.iptv.data.PlaybackSettingsStore
import java.util.WeakHashMap

/**
 * Builds the app's players and media sources: HTTP with the playlist's user agent and headers,
 * counting the bytes each player receives.
 */
object PlayerFactory {

    /** What the factory keeps per player: the byte counter of its data source. */
    class PlayerHelper(val source: TransferByteCounter, val userAgent: String?, val headers: Map<String, String>?)

    /**
     * Weak keys let a player drop out once nothing else references it; every access locks the map,
     * because WeakHashMap is not thread-safe.
     */
    val playerHelpers: MutableMap<ExoPlayer, PlayerHelper> = WeakHashMap()

    /** Media sources reused for a URL while the session lasts. */
    private val mediaSourceCache = HashMap<String, MediaSource>()

    /**
     * Matches by identity and accepts Any?, so a caller holding the player as a Player, or holding
     * null, gets a helper or null without a cast; the scan is linear in the number of players
     * still held.
     */
    fun findPlayerHelper(player: Any?): PlayerHelper? = synchronized(playerHelpers) {
        playerHelpers.entries.firstOrNull { it.key === player }?.value
    }

    fun clearMediaSourceCache() = synchronized(mediaSourceCache) { mediaSourceCache.clear() }

    /**
     * The process-wide singleton, so every player shares one bandwidth estimate.
     */
    fun createBandwidthMeter(context: Context): DefaultBandwidthMeter =
        DefaultBandwidthMeter.getSingletonInstance(context.applicationContext)

    /**
     * For live streams the TS extractor may treat non-IDR keyframes as sync points, so playback
     * can start without waiting for an IDR frame; constant-bitrate seeking lets a stream without a
     * seek index still be seeked by estimated byte offset.
     */
    fun createExtractorsFactory(liveStream: Boolean): DefaultExtractorsFactory =
        DefaultExtractorsFactory()
            .setTsExtractorFlags(if (liveStream) DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES else 0)
            .setConstantBitrateSeekingEnabled(true)

    /** HTTP data sources sending [userAgent] and [headers]; [listener] counts the bytes. */
    fun createDataSourceFactory(
        context: Context,
        userAgent: String?,
        headers: Map<*, *>?,
        listener: TransferListener?,
    ): DataSource.Factory {
        // Redirects between http and https are followed; connecting may take up to 15 s and each
        // read up to 20 s before the load fails.
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        // A blank user agent keeps the library default rather than sending an empty value.
        if (!userAgent.isNullOrBlank()) http.setUserAgent(userAgent)
        if (!headers.isNullOrEmpty()) {
            // Keys and values of any type are turned into strings with toString.
            http.setDefaultRequestProperties(headers.entries.associate { it.key.toString() to it.value.toString() })
        }
        if (listener != null) http.setTransferListener(listener)
        // DefaultDataSource serves file, asset and content URIs itself and hands network URIs to
        // the HTTP factory.
        val factory = DefaultDataSource.Factory(context.applicationContext, http)
        // With a UDP proxy set (Settings -> General), a udp:// or rtp:// address is asked of it over
        // HTTP as http://host:port/udp/group:port.
        val settings = PlaybackSettingsStore(context)
        val proxyHost = settings.getUdpProxyHost()
        // With no proxy host the plain factory is returned and udp or rtp URIs are left as they
        // are.
        if (proxyHost.isBlank()) return factory
        // The port is read from preferences with a default of 4022 and clamped into 1..65535: 0
        // becomes 1 and 70000 becomes 65535.
        val proxyPort = settings.prefs.getInt("udp_proxy_port", 4022).coerceIn(1, 65535)
        return ResolvingDataSource.Factory(factory) { spec ->
            val uri = spec.uri
            if (uri.scheme == "udp" || uri.scheme == "rtp") {
                spec.withUri(Uri.parse("http://$proxyHost:$proxyPort/${uri.scheme}/${uri.host}:${uri.port}"))
            } else {
                // Every other scheme passes through untouched.
                spec
            }
        }
    }

    /** The media source of [uri] with the given request headers. */
    fun createPlaybackSource(
        context: Context,
        uri: Uri,
        userAgent: String?,
        headers: Map<*, *>?,
        listener: TransferListener?,
        mimeType: String?,
        onCreated: Function0<*>?,
    ): MediaSource {
        // The MIME type is set only when one is given; otherwise the factory works the format out
        // from the URI.
        val item = MediaItem.Builder().setUri(uri).apply { if (mimeType != null) setMimeType(mimeType) }.build()
        // Extractors are always built in live mode here, whatever the URI.
        val source = DefaultMediaSourceFactory(createDataSourceFactory(context, userAgent, headers, listener), createExtractorsFactory(true))
            .createMediaSource(item)
        // onCreated runs synchronously once the source is built and before it is returned; the
        // source is not prepared yet.
        onCreated?.invoke()
        return source
    }

    /** The media source factory of a player screen. */
    fun createMediaSourceFactoryDefaults(
        context: Context,
        userAgent: String?,
        headers: Map<*, *>?,
        progressive: Boolean,
        listener: TransferListener?,
        onCreated: Function0<*>?,
        isTimeshift: Boolean,
    ): MediaSource.Factory =
        DefaultMediaSourceFactory(createDataSourceFactory(context, userAgent, headers, listener), createExtractorsFactory(!isTimeshift && progressive))

    /** A player sending [userAgent] and [requestHeaders] with every request. */
    fun createPlayer(
        context: Context,
        userAgent: String? = null,
        preferSoftwareDecoding: Boolean = false,
        requestHeaders: Map<String, String>? = null,
        transferListener: TransferListener? = null,
        tunneling: Boolean = false,
        audioLanguage: String? = null,
        subtitleLanguage: String? = null,
        liveStream: Boolean = true,
        lowLatency: Boolean = false,
        audioBoostDb: Float = 0f,
    ): ExoPlayer {
        // A counter is made for every player and stored in its helper, but it receives transfers
        // only when no transferListener is passed.
        val counter = TransferByteCounter()
        val dataSourceFactory = createDataSourceFactory(context, userAgent, requestHeaders, transferListener ?: counter)
        // The decoder settings of Settings -> Playback choose the renderers and their decoders.
        val settings = PlaybackSettingsStore(context)
        // Software video decoding is forced by either the argument or the saved preference.
        val softwareVideo = preferSoftwareDecoding || settings.prefs.getBoolean("prefer_software_video_decoder", false)
        // Tunneling is passed as the string on or off, and the audio boost is truncated toward
        // zero, so 2.9 dB becomes 2.
        val renderers = CustomRenderersFactory(
            context.applicationContext, softwareVideo, if (tunneling) "on" else "off", lowLatency,
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF,
            DecoderFilteringSelector("off", null, settings.isPreferSoftwareAudioDecoder(), softwareVideo,
                settings.prefs.getBoolean("prefer_hardware_hevc", true)),
            !settings.isAudioPassthrough(), null, false, false, 1f, audioBoostDb.toInt(),
        )
        // Both factories share one data source factory, so HLS and non-HLS loads send the same
        // headers and report to the same listener.
        val sources = HlsRoutingMediaSourceFactory(
            DefaultMediaSourceFactory(dataSourceFactory, createExtractorsFactory(liveStream)),
            HlsMediaSource.Factory(dataSourceFactory),
        )
        // Wrapping order: RewindMediaSourceFactory is outermost, then
        // MimeInferringMediaSourceFactory, then the routing factory; RewindMediaSourceFactory also
        // gets the data source factory directly.
        val player = ExoPlayer.Builder(context.applicationContext, renderers)
            .setMediaSourceFactory(RewindMediaSourceFactory(context.applicationContext, MimeInferringMediaSourceFactory(sources), dataSourceFactory))
            .setBandwidthMeter(createBandwidthMeter(context))
            .build()
        // The listener is added only if the preference is on when the player is built; changing
        // the preference later has no effect on existing players.
        if (settings.isPreferSurroundAudio()) player.addListener(object : Player.Listener {
            // The audio track with the most channels plays, unless one was chosen for this stream.
            override fun onTracksChanged(tracks: Tracks) {
                val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                // Once any audio group has an override, whether set here or elsewhere, the
                // selection is left alone; this also stops the listener from reapplying its own
                // override on the next track change.
                if (audio.any { player.trackSelectionParameters.overrides.containsKey(it.mediaTrackGroup) }) return
                // Every track of every audio group becomes a pair; with tracks of 2 and 6 channels
                // the 6-channel track wins, and with no audio tracks the method returns.
                val (group, index) = audio.flatMap { g -> (0 until g.length).map { g to it } }
                    .maxByOrNull { (g, i) -> g.getTrackFormat(i).channelCount } ?: return
                // If the best track has two channels or fewer, the default selection is kept.
                if (group.getTrackFormat(index).channelCount <= 2) return
                // setOverrideForType replaces any other audio override with this single track.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                    .build()
            }
        })
        // Both preferences are set together, so when only one is given the other is set to null.
        if (audioLanguage != null || subtitleLanguage != null) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage(audioLanguage)
                .setPreferredTextLanguage(subtitleLanguage)
                .build()
        }
        synchronized(playerHelpers) { playerHelpers[player] = PlayerHelper(counter, userAgent, requestHeaders) }
        return player
    }
}
