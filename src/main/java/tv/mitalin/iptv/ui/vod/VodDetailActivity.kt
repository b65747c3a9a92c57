package tv.mitalin.iptv.ui.vod

import app.ui.AppearanceHelper
import app.ui.MobileDetailLayoutHelper

import app.kotlin.SyncCoordinator

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import app.vod.PosterLoadListener
import app.vod.StalkerPlayCoroutine
import app.vod.MarkWatchedCoroutine
import app.vod.ResumeProgressUpdater
import app.vod.VodRatingCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.dialog.ParentalGate

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.CatalogueCache2
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.AuthorisationStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.util.DisplayHelper

/**
 * VOD detail page: backdrop, logo or title, meta info, Play button,
 * library and watched buttons.
 */
class VodDetailActivity : AppCompatActivity() {


    private lateinit var imageBackdrop: ImageView
    private lateinit var imageLogo: ImageView
    private lateinit var textTitle: TextView
    private lateinit var textRating: TextView
    private lateinit var textMeta: TextView
    private lateinit var textCast: TextView
    private lateinit var textDirector: TextView
    private lateinit var textSynopsis: TextView
    private lateinit var layoutContainer: LinearLayout
    private lateinit var textSubtitle: TextView
    private lateinit var progressBar: android.widget.ProgressBar
    private lateinit var buttonPlay: TextView
    private lateinit var buttonMyList: TextView
    private lateinit var buttonWatched: TextView
    private lateinit var buttonTrailer: TextView

    private var currentStream: VodStream? = null
    private var detail: VodDetail? = null
    private var playlist: PlaylistEntity? = null
    private var urlBuilder: XtreamClient? = null
    private var session: CatalogItem? = null
    private var sessionHolder: Library? = null
    private var openingPlayer = false
    private var inLibrary = false
    private var watched = false
    private var hasPosterArt = false

    /**
     * Television layouts are left untouched. On other devices touch focus is dropped from the
     * buttons, the back button and the whole window before the mobile layout is applied.
     */
    private fun applyFullscreenLayout() {
        if (DisplayHelper.isTelevision(this)) return
        DisplayHelper.disableTouchFocusRecursive(buttonPlay)
        DisplayHelper.disableTouchFocusRecursive(buttonMyList)
        DisplayHelper.disableTouchFocusRecursive(buttonWatched)
        DisplayHelper.disableTouchFocusRecursive(buttonTrailer)
        findViewById<View?>(R.id.vodDetailBackButton)?.let {
            DisplayHelper.disableTouchFocusRecursive(it)
        }
        DisplayHelper.disableTouchFocusRecursive(window.decorView)
        MobileDetailLayoutHelper.setupMobileDetailLayout(
            activity = this,
            rootLayout = findViewById<ViewGroup>(android.R.id.content),
            backButton = findViewById<ViewGroup>(R.id.vodDetailBackButton),
            infoContainer = findViewById<LinearLayout>(R.id.vodInfoContainer),
            buttonRow = null,
            scrollView = null,
            synopsisText = textSynopsis,
        )
    }

    private fun bindTitleAndLogo(name: String?, logoUrl: String?) {
        textTitle.text = name
        // On portrait phones with poster art the logo is never shown, only the text title.
        if (hasPosterArt && DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        // A URL that is only whitespace is treated as no logo.
        val resolvedLogoUrl = logoUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (resolvedLogoUrl == null) {
            imageLogo.setImageDrawable(null)
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        textTitle.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the logo's layout space while the image loads. The
        // title is hidden from here on.
        imageLogo.visibility = View.INVISIBLE
        val request = ImageRequest.Builder(imageLogo.context)
            .data(resolvedLogoUrl)
            .target(imageLogo)
            .crossfade(false)
            .listener(PosterLoadListener(this))
            .build()
        Coil.imageLoader(imageLogo.context).enqueue(request)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Insets and the mobile layout are reapplied on rotation, since portrait and landscape
        // differ.
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, top = true)
            applyFullscreenLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the views are created with it.
        val appearance = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, appearance.a)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, top = true)
        }
        // The screen is only set up once the parental gate lets "vod" content through
        ParentalGate.checkAccess(this, "vod") {
            HeuristicPlaybackServiceConnection.onActivityCreated(
                this@VodDetailActivity,
                savedInstanceState,
            )
        }
    }

    private fun buildStorageKey(stream: VodStream): String {
        val pl = playlist
        val currentSession = session
        // Playlist type 3 is a Stalker portal
        return if (pl != null && pl.type == 3 && currentSession != null) {
            "vod_stalker_${ChannelHelper.stalkerContentId(pl.id, null, null, currentSession.id)}"
        } else {
            "vod_${stream.vodId}"
        }
    }

    private fun startPlayback(autoStart: Boolean) {
        val stream = currentStream ?: return
        val pl = playlist
        val currentSession = session
        if (pl != null && pl.type == 3 && currentSession != null) {
            // openingPlayer stops a second tap from launching another Stalker play while one is
            // still opening.
            if (openingPlayer) return
            openingPlayer = true
            val previousText = buttonPlay.text
            buttonPlay.text = "Opening..."
            lifecycleScope.launch {
                StalkerPlayCoroutine(this@VodDetailActivity, pl, currentSession, stream, autoStart, previousText)
            }
            return
        }
        // Play a downloaded copy if there is one, else stream remotely.
        val contentId = "vod_${stream.vodId}"
        val recording = RecordingStore(this).findRecordingByContentId(contentId)
        val localResolved = recording?.playbackUriString(this)
        // A local recording wins over the network. Without one, a playlist that is not Xtream has
        // no urlBuilder, so the method returns without starting anything.
        val streamUrl = localResolved ?: (urlBuilder?.buildMovieStreamUrl(stream.vodId, stream.containerExtension) ?: return)
        // Remember where this playback came from, with its classification
        AuthorisationStore(this).saveOrigin(streamUrl, PlaybackAuthorisation.Origin(playlistUid = playlist?.id, classification = detail?.classification ?: stream.classification))
        val d = detail
        val title      = stream.name
        val poster     = d?.posterUrl      ?: stream.posterUrl
        val background = d?.backdropUrl    ?: stream.backdropUrl
        val rating    = formatRating(d?.rating ?: stream.rating)
        val meta      = buildMetaLine(
            d?.year          ?: stream.year,
            d?.runtimeSecs   ?: stream.runtimeSecs,
            d?.genre         ?: stream.genre,
        )
        val cast      = (d?.cast      ?: stream.cast)?.takeIf { it.isNotBlank() }?.let { "Cast: $it" }
        val director  = (d?.director  ?: stream.director)?.takeIf { it.isNotBlank() }?.let { "Director: $it" }
        val synopsis  = d?.synopsis   ?: stream.synopsis
        // Without a playlist the id uses 0, e.g. "vod:0:123".
        val playlistId = playlist?.id ?: 0L
        val videoId    = "vod:$playlistId:${stream.vodId}"
        val imdbId     = d?.imdbId
        // A positive detail tmdbId is preferred, otherwise the stream's is used. Any non-positive
        // result becomes 0: detail 0 with stream 550 gives 550, and -1 with -1 gives 0.
        val tmdbId     = (d?.tmdbId?.takeIf { it > 0 } ?: stream.tmdbId).takeIf { it > 0 } ?: 0
        val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
            context = this,
            url = streamUrl,
            sourceId = contentId,
            title = title,
            poster = poster,
            background = background,
            logo = null,
            rating = rating,
            meta = meta,
            cast = cast,
            director = director,
            synopsis = synopsis,
            type = "movie",
            videoId = videoId,
            season = 0,
            episode = 0,
            nextEpisodeVideoId = null,
            safeguardPromptHost = null,
            imdbId = imdbId,
            tmdbId = tmdbId,
        )
        // Auto-start asks the player to begin at zero instead of resuming.
        if (autoStart) {
            intent.putExtra("extra_addon_player_start_from_zero", true)
        }
        startActivity(intent)
    }

    private fun updateLibraryButton() {
        // Short labels on portrait phones
        val isMobilePortrait = DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)
        buttonMyList.text = if (isMobilePortrait) {
            if (inLibrary) "✓ Library" else "+ Library"
        } else {
            if (inLibrary) getString(R.string.vod_detail_library_added) else getString(R.string.vod_detail_library)
        }
    }

    /**
     * The button flips at once, before the change is stored. newWatched is captured so a later
     * toggle cannot change the value this coroutine writes.
     */
    private fun toggleWatched() {
        val stream = currentStream ?: return
        watched = !watched
        val newWatched = watched
        updateWatchedButton()
        lifecycleScope.launch {
            MarkWatchedCoroutine(this@VodDetailActivity, stream, newWatched)
        }
    }

    private fun updateWatchedButton() {
        // This can run before the views are bound, so it does nothing until buttonWatched exists.
        if (!this::buttonWatched.isInitialized) return
        val isMobilePortrait = DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)
        buttonWatched.text = if (watched) {
            "✓ Watched"
        } else if (isMobilePortrait) {
            "Watched"
        } else {
            "Mark Watched"
        }
    }

    private fun createUrlBuilder(pl: PlaylistEntity): XtreamClient? {
        // Only Xtream playlists (type 0) build stream URLs here
        if (pl.type != 0) return null
        val settings = PlaylistSettingsStore(this).getSettings(pl.id)
        return XtreamClient(
            baseUrl = pl.serverUrl.trimEnd('/'),
            username = pl.username,
            password = SecureStringStore.decrypt(this, pl.password),
            userAgent = settings.userAgent,
            backupHosts = settings.backupHosts,
        )
    }

    companion object {
        /**
         * hasPosterArt must be set before bindTitleAndLogo runs, because that method reads it to
         * decide between logo and title. The poster falls back from the detail, to the current
         * stream, to the "extra_poster" intent extra, and a blank detail poster counts as missing.
         */
        private fun bindDetail(activity: VodDetailActivity, detail: VodDetail) {
            val isMobilePortrait = DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)
            val posterUrl = detail.posterUrl?.takeUnless { it.isBlank() }
                ?: activity.currentStream?.posterUrl
                ?: activity.intent.getStringExtra("extra_poster")
            activity.hasPosterArt = isMobilePortrait && posterUrl != null && !posterUrl.isBlank()
            activity.bindTitleAndLogo(detail.name, detail.logoUrl)
            // The detail rating is used only if it formats to something. A value of "0" or a
            // non-number falls back to the stream's rating.
            val rating = detail.rating?.takeUnless { formatRating(it).isBlank() }
                ?: activity.currentStream?.rating
            AddonMetaFormat.bindMetadataBlock(
                activity.textRating,
                activity.textMeta,
                activity.textCast,
                activity.textDirector,
                activity.textSynopsis,
                formatRating(rating),
                buildMetaLine(detail.year, detail.runtimeSecs, detail.genre),
                detail.cast?.takeUnless { it.isBlank() }?.let { "Cast: $it" } ?: "",
                detail.director?.takeUnless { it.isBlank() }?.let { "Director: $it" } ?: "",
                detail.synopsis ?: "",
            )
            // Only ids starting with "tt" in any case fetch an external rating. Blank or other ids
            // skip the request.
            val imdbId = detail.imdbId?.trim()?.takeIf { it.startsWith("tt", ignoreCase = true) }
            if (imdbId != null) {
                activity.lifecycleScope.launch {
                    VodRatingCoroutine(activity, imdbId, rating)
                }
            }
            MobileDetailLayoutHelper.loadHeroImage(
                activity,
                activity.imageBackdrop,
                detail.vodId.toString(),
                posterUrl,
                detail.backdropUrl ?: activity.currentStream?.backdropUrl,
            )
            MobileDetailLayoutHelper.applyLogoVisibility(
                activity,
                activity.imageLogo,
                activity.textTitle,
                !detail.logoUrl.isNullOrBlank(),
                activity.hasPosterArt,
            )
            MobileDetailLayoutHelper.styleMetaTexts(activity, activity.textMeta, activity.textCast, activity.textDirector)
        }

        private fun bindStream(activity: VodDetailActivity, stream: VodStream) {
            // Set before bindTitleAndLogo for the same reason as in bindDetail. The stream poster
            // alone decides it here.
            activity.hasPosterArt = DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity) &&
                !stream.posterUrl.isNullOrBlank()
            activity.bindTitleAndLogo(stream.name, stream.logoUrl)
            AddonMetaFormat.bindMetadataBlock(
                activity.textRating,
                activity.textMeta,
                activity.textCast,
                activity.textDirector,
                activity.textSynopsis,
                formatRating(stream.rating),
                buildMetaLine(stream.year, stream.runtimeSecs, stream.genre),
                stream.cast?.takeUnless { it.isBlank() }?.let { "Cast: $it" } ?: "",
                stream.director?.takeUnless { it.isBlank() }?.let { "Director: $it" } ?: "",
                stream.synopsis ?: "",
            )
            MobileDetailLayoutHelper.loadHeroImage(activity, activity.imageBackdrop, null, stream.posterUrl, stream.backdropUrl)
            MobileDetailLayoutHelper.applyLogoVisibility(
                activity,
                activity.imageLogo,
                activity.textTitle,
                !stream.logoUrl.isNullOrBlank(),
                activity.hasPosterArt,
            )
            MobileDetailLayoutHelper.styleMetaTexts(activity, activity.textMeta, activity.textCast, activity.textDirector)
        }

        /**
         * With no playlist id (≤ 0) every playlist is scanned, and the first one whose cached
         * streams hold vodId becomes the activity's playlist and URL builder. With a known
         * playlist, a null cache (nothing stored) differs from a list that lacks the movie: only
         * the null case falls back to the intent extras.
         */
        private suspend fun findStream(activity: VodDetailActivity, vodId: Int): VodStream? {
            val cache = CatalogueCache2(activity)
            val playlistId = activity.playlist?.id ?: activity.intent.getLongExtra("extra_playlist_id", 0L)
            if (playlistId <= 0L) {
                // No playlist known: search every playlist and adopt the one holding the movie
                val playlists = withContext(Dispatchers.IO) { catalogueDatabase(activity).db.getAll() }
                for (candidate in playlists) {
                    val streams = withContext(Dispatchers.IO) { cache.loadVodStreams(candidate.id) }
                    val match = streams?.firstOrNull { it.vodId == vodId }
                    if (match != null) {
                        activity.playlist = candidate
                        activity.urlBuilder = activity.createUrlBuilder(candidate)
                        return match
                    }
                }
                return null
            }

            val cachedStreams = withContext(Dispatchers.IO) { cache.loadVodStreams(playlistId) }
            val cachedMatch = cachedStreams?.firstOrNull { it.vodId == vodId }
            if (cachedMatch != null) return cachedMatch

            // The name "Details" in any case counts as a placeholder, so it cannot produce a
            // fallback stream.
            val name = activity.intent.getStringExtra("extra_name")
                .takeUnless { it.isNullOrBlank() || it.equals("Details", ignoreCase = true) }
            // Nothing cached for the playlist: fall back to what the caller passed in
            if (cachedStreams == null && name != null) {
                // This stream is built only from intent extras, with container "mp4" and zero ids.
                // Those defaults are all playback gets if this entry is used.
                return VodStream(
                    vodId,
                    name,
                    activity.intent.getStringExtra("extra_poster"),
                    "",
                    "mp4",
                    0,
                    activity.intent.getStringExtra("extra_rating"),
                    null,
                    null,
                    null,
                    null,
                    null,
                    activity.intent.getStringExtra("extra_synopsis"),
                    0,
                    activity.intent.getStringExtra("extra_background"),
                    null,
                    activity.intent.getStringExtra("extra_logo"),
                )
            }
            return null
        }

        private fun buildVideoId(activity: VodDetailActivity, stream: VodStream): String {
            val pl = activity.playlist
            val currentSession = activity.session
            // Stalker items get a "stalker:<playlistId>:<contentId>" id. All others get
            // "vod:<playlistId or 0>:<vodId>".
            if (pl != null && pl.type == 3 && currentSession != null) {
                return "stalker:${pl.id}:${ChannelHelper.stalkerContentId(pl.id, null, null, currentSession.id)}"
            }
            val playlistId = pl?.id ?: 0L
            return "vod:$playlistId:${stream.vodId}"
        }

        private suspend fun loadLibraryState(activity: VodDetailActivity, stream: VodStream) {
            // With a playlist the library key is "vod_movie_<playlistId>_<vodId>", otherwise
            // "vod_<vodId>". With no sessionHolder the item always counts as not in the library.
            val contentId = activity.playlist?.let { pl -> "vod_movie_${pl.id}_${stream.vodId}" }
                ?: "vod_${stream.vodId}"

            activity.inLibrary = withContext(Dispatchers.IO) {
                activity.sessionHolder?.findEntryBySourceId(contentId) != null
            }
            activity.updateLibraryButton()
        }

        private fun startDownload(activity: VodDetailActivity, autoStart: Boolean) {
            val stream = activity.currentStream ?: return
            // Downloads need a stream URL, so only Xtream playlists can download.
            val builder = activity.urlBuilder ?: return
            val url = builder
                .buildMovieStreamUrl(stream.vodId, stream.containerExtension)
            // The User-Agent header is sent only when the playlist sets a non-blank one.
            val ua = activity.playlist
                ?.let { PlaylistSettingsStore(activity).getSettings(it.id).userAgent }
                ?.takeUnless { it.isBlank() }
                ?.let { mapOf("User-Agent" to it) }
            val started = ChannelHelper.startDownload(activity,
                UrlResolver = null,
                url = url,
                contentName = stream.name,
                contentId = "vod_${stream.vodId}",
                contentType = "vod",
                iconUrl = activity.detail?.posterUrl ?: stream.posterUrl,
                requestHeaders = ua,
                playlistId = activity.playlist?.id ?: -1L,
                autoStart = autoStart,
            )
            if (started) {
                Toast.makeText(activity,
                    if (autoStart) "Recording ${stream.name}..."
                    else "Download started. See Downloads & Recordings.",
                    Toast.LENGTH_SHORT).show()
            }
        }

        private fun startRecording(activity: VodDetailActivity, stream: VodStream) {
            val recordingId = activity.buildStorageKey(stream)
            activity.lifecycleScope.launch {
                ResumeProgressUpdater(recordingId, stream, activity)
            }
        }

        /**
         * Missing parts are skipped. Year 2019, 7500 s and "Drama" give "2019  •  2h 5m  •
         * Drama".
         */
        private fun buildMetaLine(year: Int?, runtimeSecs: Int, genre: String?): String {
            return buildList {
                year?.let { add(it.toString()) }
                if (runtimeSecs > 0) add(formatRuntime(runtimeSecs))
                genre?.takeUnless { it.isBlank() }?.let { add(it) }
            }.joinToString("  •  ")
        }

        /**
         * Blank, non-numeric, zero or negative values give "". "7.84" gives "7.8", and the decimal
         * separator follows the default locale.
         */
        private fun formatRating(value: String?): String {
            val num = value?.takeIf { it.isNotBlank() }?.toDoubleOrNull() ?: return ""
            return if (num <= 0.0) "" else "%.1f".format(num)
        }

        /**
         * Seconds are cut down to whole minutes. 5400 gives "1h 30m", 2700 gives "45m", and under
         * 60 gives "0m".
         */
        private fun formatRuntime(seconds: Int): String {
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            return if (h > 0) "${h}h ${m}m" else "${m}m"
        }
    }
}
