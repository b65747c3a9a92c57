/*
 * Shows one movie's detail screen and starts playing, downloading or marking it watched. onCreate
 * applies the theme and insets, then runs setupScreen only once ParentalGate allows "vod" content.
 * setupScreen binds the views, fills them from the intent extras and launches
 * VodDetailScreenLoader. The companion functions take the activity as a parameter and read or
 * write its shared fields (currentStream, detail, playlist, urlBuilder, session, flags). Playback,
 * download and watched actions return early until currentStream is set. A type-3 playlist with a
 * non-null session switches keys and playback to the Stalker path; otherwise an Xtream URL or a
 * downloaded file is used.
 */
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
import app.vod.playStalkerDirect
import app.vod.markWatched
import app.vod.updateResumeProgress
import app.vod.vodRatingCoroutine
import app.vod.VodDetailClickHandler
import app.vod.VodDetailScreenLoader
import app.vod.VodLongClickHandler
import app.host.HostActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.dialog.ParentalGate

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.util.DisplayHelper

/**
 * VOD detail page: backdrop, logo or title, meta info, Play button,
 * library and watched buttons.
 */
class VodDetailActivity : HostActivity() {


    /**
     * All view fields are assigned only in setupScreen, which runs after the parental gate passes,
     * so reading them earlier throws; onConfigurationChanged and updateWatchedButton check
     * isInitialized for that reason.
     */
    lateinit var imageBackdrop: ImageView
    lateinit var imageLogo: ImageView
    lateinit var textTitle: TextView
    lateinit var textRating: TextView
    lateinit var textMeta: TextView
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    lateinit var textSynopsis: TextView
    lateinit var layoutContainer: LinearLayout
    lateinit var textSubtitle: TextView
    lateinit var progressBar: android.widget.ProgressBar
    lateinit var buttonPlay: TextView
    lateinit var buttonMyList: TextView
    lateinit var buttonWatched: TextView
    lateinit var buttonTrailer: TextView
    lateinit var remainingRow: View
    lateinit var textRemaining: TextView
    lateinit var progressRemaining: android.widget.ProgressBar
    /**
     * Not cached in a field: each read calls AppDatabase.getInstance again.
     */
    val db: AppDatabase get() = AppDatabase.getInstance(this)

    /**
     * Stays null until a stream is assigned; startPlayback, toggleWatched and startDownload return
     * without doing anything while it is null.
     */
    var currentStream: VodStream? = null
    var detail: VodDetail? = null
    /**
     * Can also be adopted by findStream when no playlist id was passed; its type picks the Stalker
     * (3) or Xtream (0) paths below.
     */
    var playlist: PlaylistEntity? = null
    /**
     * Null for any playlist that is not type 0, because createUrlBuilder returns null;
     * startPlayback then plays only a local recording, and startDownload returns.
     */
    var urlBuilder: XtreamClient? = null
    /**
     * A non-null session together with a type-3 playlist selects the Stalker branch in
     * startPlayback, buildStorageKey and buildVideoId.
     */
    var session: CatalogItem? = null
    var sessionHolder: Library? = null
    /**
     * Set to true before the Stalker player is launched; while it is true, further Stalker play
     * requests return at once.
     */
    var openingPlayer = false
    var inLibrary = false
    var watched = false
    /**
     * True only on a non-TV device in portrait with a non-blank poster, as set by bindDetail and
     * bindStream; bindTitleAndLogo then shows the text title instead of the logo.
     */
    var hasPosterArt = false

    /**
     * Returns at once on TV. Elsewhere it drops touch focus on the buttons, the back button and
     * the whole decor view, then hands the layout to MobileDetailLayoutHelper without a button row
     * or scroll view. Runs from setupScreen and again on every configuration change.
     */
    fun applyFullscreenLayout() {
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

    /**
     * The title text is always set so it can act as the fallback. There are three outcomes:
     * portrait phone with poster art shows the text, a missing or blank logo URL shows the text,
     * and otherwise the logo is loaded. For example, logoUrl "  " trims to empty, becomes null and
     * shows the text.
     */
    fun bindTitleAndLogo(name: String?, logoUrl: String?) {
        textTitle.text = name
        if (hasPosterArt && DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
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
        // INVISIBLE rather than GONE keeps the logo's layout space while the image request is
        // still running.
        imageLogo.visibility = View.INVISIBLE
        val request = ImageRequest.Builder(imageLogo.context)
            .data(resolvedLogoUrl)
            .target(imageLogo)
            .crossfade(false)
            .listener(PosterLoadListener(this))
            .build()
        // enqueue is asynchronous and returns before the image arrives.
        Coil.imageLoader(imageLogo.context).enqueue(request)
    }

    /**
     * Rotation changes portrait state and insets, so both the insets and the layout are applied
     * again. The isInitialized check covers a change that arrives before the gate has let
     * setupScreen run.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, applyInsets = true)
            if (this::buttonPlay.isInitialized) applyFullscreenLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and before any content view exists, so the
        // window is created with it.
        val appearance = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, appearance.theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, applyInsets = true)
        }
        // The screen is only set up once the parental gate lets "vod" content through
        ParentalGate.checkAccess(this, "vod") {
            setupScreen()
        }
    }

    /** Binds the views and buttons, shows what the caller passed, then loads the movie. */
    fun setupScreen() {
        setContentView(R.layout.activity_vod_detail)
        imageBackdrop = findViewById(R.id.imageBackdrop)
        imageLogo = findViewById(R.id.imageLogo)
        textTitle = findViewById(R.id.textTitle)
        textRating = findViewById(R.id.textRating)
        textMeta = findViewById(R.id.textMeta)
        textCast = findViewById(R.id.textCast)
        textDirector = findViewById(R.id.textDirector)
        textSynopsis = findViewById(R.id.textSynopsis)
        layoutContainer = findViewById(R.id.vodInfoContainer)
        textSubtitle = findViewById(R.id.textSubtitle)
        progressBar = findViewById(R.id.progressBar)
        buttonPlay = findViewById(R.id.buttonPlay)
        buttonMyList = findViewById(R.id.buttonMyList)
        buttonWatched = findViewById(R.id.buttonWatched)
        buttonTrailer = findViewById(R.id.buttonTrailer)
        remainingRow = findViewById(R.id.remainingRow)
        textRemaining = findViewById(R.id.textRemaining)
        progressRemaining = findViewById(R.id.progressRemaining)
        // Defaults to 0 when the extra is missing.
        val vodId = intent.getIntExtra("extra_stream_id", 0)
        // The same handler class serves three buttons, told apart by the integer passed in; the
        // watched button is handled locally instead.
        buttonPlay.setOnClickListener(VodDetailClickHandler(this, 0))
        buttonPlay.setOnLongClickListener(VodLongClickHandler(this, vodId.toLong(), intent.getStringExtra("extra_name").orEmpty()))
        buttonMyList.setOnClickListener(VodDetailClickHandler(this, 1))
        buttonWatched.setOnClickListener { toggleWatched() }
        buttonTrailer.setOnClickListener(VodDetailClickHandler(this, 3))
        findViewById<View>(R.id.vodDetailBackButton)?.setOnClickListener { finish() }
        // The first render uses only the intent extras, so the screen has content before the
        // loader has fetched anything.
        bindTitleAndLogo(intent.getStringExtra("extra_name"), intent.getStringExtra("extra_logo"))
        textSynopsis.text = intent.getStringExtra("extra_synopsis").orEmpty()
        // Both labels start from the default false flags; loadLibraryState updates the library
        // label later.
        updateLibraryButton()
        updateWatchedButton()
        applyFullscreenLayout()
        buttonPlay.requestFocus()
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed. A missing
        // playlist id becomes 0, which findStream treats as "search every playlist".
        lifecycleScope.launch {
            VodDetailScreenLoader(intent.getLongExtra("extra_playlist_id", 0L), this@VodDetailActivity, vodId).load()
        }
    }

    /**
     * Example: an Xtream movie 42 gives "vod_42". A Stalker playlist with a session gives
     * "vod_stalker_" followed by ChannelHelper's content id. startRecording uses this key.
     */
    fun buildStorageKey(stream: VodStream): String {
        val pl = playlist
        val currentSession = session
        // Playlist type 3 is a Stalker portal
        return if (pl != null && pl.type == 3 && currentSession != null) {
            "vod_stalker_${ChannelHelper.stalkerContentId(pl.id, null, null, currentSession.id)}"
        } else {
            "vod_${stream.vodId}"
        }
    }

    fun startPlayback(autoStart: Boolean) {
        val stream = currentStream ?: return
        val pl = playlist
        val currentSession = session
        if (pl != null && pl.type == 3 && currentSession != null) {
            // Blocks repeated taps while the Stalker player opens; the old label is saved and
            // passed on to playStalkerDirect.
            if (openingPlayer) return
            openingPlayer = true
            val previousText = buttonPlay.text
            buttonPlay.text = "Opening..."
            lifecycleScope.launch {
                playStalkerDirect(pl, currentSession, stream, autoStart, previousText)
            }
            return
        }
        // Play a downloaded copy if there is one, else stream remotely.
        val contentId = "vod_${stream.vodId}"
        val recording = RecordingStore(this).findRecordingByContentId(contentId)
        // A recording is used only if its file still exists on disk; otherwise playback falls back
        // to the remote URL.
        val localResolved = recording?.takeIf { java.io.File(it.filePath).exists() }?.let { android.net.Uri.fromFile(java.io.File(it.filePath)).toString() }
        // With no local file and no urlBuilder, the method returns silently and nothing plays.
        val streamUrl = localResolved ?: (urlBuilder?.buildMovieStreamUrl(stream.vodId, stream.containerExtension) ?: return)
        // Remember where this playback came from, with its classification
        PlaybackOriginStore(this).saveOrigin(streamUrl, PlaybackAuthorisation.Origin(playlistId = playlist?.id, classification = detail?.classification ?: stream.classification))
        // For each player field, the loaded detail is preferred and the stream value is the
        // fallback.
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
        val playlistId = playlist?.id ?: 0L
        // For example, with no playlist "vod:0:42"; this matches the format of buildVideoId's
        // non-Stalker case.
        val videoId    = "vod:$playlistId:${stream.vodId}"
        val imdbId     = d?.imdbId
        // A non-positive id counts as missing. Example: detail 0 and stream 550 gives 550; both 0
        // or below gives 0.
        val tmdbId     = (d?.tmdbId?.takeIf { it > 0 } ?: stream.tmdbId).takeIf { it > 0 } ?: 0
        val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
            context = this,
            streamUrl = streamUrl,
            contentId = contentId,
            title = title,
            posterUrl = poster,
            backdropUrl = background,
            logo = null,
            rating = rating,
            meta = meta,
            cast = cast,
            director = director,
            synopsis = synopsis,
            mediaType = "movie",
            addonId = videoId,
            season = 0,
            episode = 0,
            imdbId = imdbId,
            tmdbId = tmdbId,
        )
        // Only an auto-start adds the start-from-zero extra.
        if (autoStart) {
            intent.putExtra("extra_addon_player_start_from_zero", true)
        }
        startActivity(intent)
    }

    fun updateLibraryButton() {
        // Short labels on portrait phones
        val isMobilePortrait = DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)
        // Portrait phones get short hard-coded labels; other layouts use the string resources.
        buttonMyList.text = if (isMobilePortrait) {
            if (inLibrary) "✓ Library" else "+ Library"
        } else {
            if (inLibrary) getString(R.string.vod_detail_library_added) else getString(R.string.vod_detail_library)
        }
    }

    fun toggleWatched() {
        val stream = currentStream ?: return
        // The flag and button flip immediately. newWatched captures the value at tap time, so the
        // coroutine persists that value even if the user taps again before it runs.
        watched = !watched
        val newWatched = watched
        updateWatchedButton()
        lifecycleScope.launch {
            markWatched(stream, newWatched)
        }
    }

    fun updateWatchedButton() {
        // Can be reached before setupScreen has bound the views.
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

    fun createUrlBuilder(pl: PlaylistEntity): XtreamClient? {
        // Only Xtream playlists (type 0) build stream URLs here
        if (pl.type != 0) return null
        val settings = PlaylistSettingsStore(this).getSettings(pl.id)
        return XtreamClient(
            serverUrl = pl.serverUrl.trimEnd('/'),
            username = pl.username,
            password = SecureStringStore.decrypt(this, pl.password),
            userAgent = settings.userAgent,
            backupHosts = settings.backupHosts,
        )
    }

    /**
     * Each function takes the activity explicitly and works on its public fields.
     */
    companion object {
        fun bindDetail(activity: VodDetailActivity, detail: VodDetail) {
            val isMobilePortrait = DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)
            // Poster fallback order: non-blank detail poster, then the current stream's poster,
            // then the "extra_poster" intent extra.
            val posterUrl = detail.posterUrl?.takeUnless { it.isBlank() }
                ?: activity.currentStream?.posterUrl
                ?: activity.intent.getStringExtra("extra_poster")
            // Must be set before bindTitleAndLogo, which reads it.
            activity.hasPosterArt = isMobilePortrait && posterUrl != null && !posterUrl.isBlank()
            activity.bindTitleAndLogo(detail.name, detail.logoUrl)
            // The detail rating is kept only if it formats to something. For example, "0" formats
            // to "" and falls back to the stream rating.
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
            // Only a trimmed id starting with "tt", in any case, is accepted. For example, " TT123
            // " passes as "TT123" and "123" is skipped.
            val imdbId = detail.imdbId?.trim()?.takeIf { it.startsWith("tt", ignoreCase = true) }
            if (imdbId != null) {
                // Runs in the background with the fallback rating chosen above.
                activity.lifecycleScope.launch {
                    vodRatingCoroutine(activity, imdbId, rating)
                }
            }
            // Passes the movie id as a string key and the backdrop with the stream's as fallback;
            // bindStream passes null for the key.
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

        /**
         * Same binding as bindDetail, but from the list stream alone: no poster fallbacks and no
         * IMDb rating lookup.
         */
        fun bindStream(activity: VodDetailActivity, stream: VodStream) {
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
         * Returns the matching stream or null. It may set playlist and urlBuilder as a side
         * effect.
         */
        suspend fun findStream(activity: VodDetailActivity, vodId: Int): VodStream? {
            val cache = CatalogueCache(activity)
            val playlistId = activity.playlist?.id ?: activity.intent.getLongExtra("extra_playlist_id", 0L)
            // With no usable playlist id, every playlist is scanned in getAllOrdered order, one
            // cache read at a time, and the first playlist containing the id is adopted.
            if (playlistId <= 0L) {
                // No playlist known: search every playlist and adopt the one holding the movie
                val playlists = withContext(Dispatchers.IO) { AppDatabase.getInstance(activity).playlistDao().getAllOrdered() }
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

            // A null result (nothing cached) is treated differently from a loaded list that lacks
            // the id; only the null case allows the fallback below.
            val cachedStreams = withContext(Dispatchers.IO) { cache.loadVodStreams(playlistId) }
            val cachedMatch = cachedStreams?.firstOrNull { it.vodId == vodId }
            if (cachedMatch != null) return cachedMatch

            // A name of "Details", in any case, counts as no name.
            val name = activity.intent.getStringExtra("extra_name")
                .takeUnless { it.isNullOrBlank() || it.equals("Details", ignoreCase = true) }
            // Nothing cached for the playlist: fall back to what the caller passed in
            if (cachedStreams == null && name != null) {
                // Built from the intent extras, with the other constructor arguments fixed to
                // empty strings, zeros or nulls.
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

        /**
         * Example: Xtream movie 42 in playlist 7 gives "vod:7:42"; a Stalker playlist with a
         * session gives "stalker:7:" plus ChannelHelper's content id.
         */
        fun buildVideoId(activity: VodDetailActivity, stream: VodStream): String {
            val pl = activity.playlist
            val currentSession = activity.session
            if (pl != null && pl.type == 3 && currentSession != null) {
                return "stalker:${pl.id}:${ChannelHelper.stalkerContentId(pl.id, null, null, currentSession.id)}"
            }
            val playlistId = pl?.id ?: 0L
            return "vod:$playlistId:${stream.vodId}"
        }

        suspend fun loadLibraryState(activity: VodDetailActivity, stream: VodStream) {
            // The key includes the playlist when one is known. For example, playlist 7 and movie
            // 42 give "vod_movie_7_42"; without a playlist the key is "vod_42".
            val contentId = activity.playlist?.let { pl -> "vod_movie_${pl.id}_${stream.vodId}" }
                ?: "vod_${stream.vodId}"

            activity.inLibrary = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(activity).myListDao().contains(contentId)
            }
            // Called after the IO lookup, back on the coroutine's own dispatcher.
            activity.updateLibraryButton()
        }

        fun startDownload(activity: VodDetailActivity, autoStart: Boolean) {
            val stream = activity.currentStream ?: return
            // Both a stream and an Xtream URL builder are required; otherwise it returns silently.
            val builder = activity.urlBuilder ?: return
            val url = builder
                .buildMovieStreamUrl(stream.vodId, stream.containerExtension)
            // A User-Agent header is sent only when the playlist's setting is non-blank; otherwise
            // headers are null.
            val ua = activity.playlist
                ?.let { PlaylistSettingsStore(activity).getSettings(it.id).userAgent }
                ?.takeUnless { it.isBlank() }
                ?.let { mapOf("User-Agent" to it) }
            val started = ChannelHelper.startDownload(activity,
                urlResolver = null,
                url = url,
                title = stream.name,
                contentName = stream.name,
                contentId = "vod_${stream.vodId}",
                contentType = "vod",
                posterUrl = activity.detail?.posterUrl ?: stream.posterUrl,
                headers = ua,
                playlistId = activity.playlist?.id ?: -1L,
                isRecording = autoStart,
            )
            // The toast appears only when ChannelHelper reports the download started; autoStart
            // changes both the recording flag and the message.
            if (started) {
                Toast.makeText(activity,
                    if (autoStart) "Recording ${stream.name}..."
                    else "Download started. See Downloads & Recordings.",
                    Toast.LENGTH_SHORT).show()
            }
        }

        fun startRecording(activity: VodDetailActivity, stream: VodStream) {
            // The id comes from buildStorageKey, so Stalker and Xtream movies use their different
            // key forms.
            val recordingId = activity.buildStorageKey(stream)
            activity.lifecycleScope.launch {
                activity.updateResumeProgress(recordingId, stream)
            }
        }

        /**
         * Example: year 2010, runtime 8880 seconds and genre "Drama" give "2010  •  2h 28m  •
         * Drama". A null year, runtime of 0 or less, or a blank genre is simply left out.
         */
        fun buildMetaLine(year: Int?, runtimeSecs: Int, genre: String?): String {
            return buildList {
                year?.let { add(it.toString()) }
                if (runtimeSecs > 0) add(formatRuntime(runtimeSecs))
                genre?.takeUnless { it.isBlank() }?.let { add(it) }
            }.joinToString("  •  ")
        }

        fun formatRating(value: String?): String {
            // Non-numeric text such as "N/A" gives "", and so does any value of 0 or below.
            val num = value?.takeIf { it.isNotBlank() }?.toDoubleOrNull() ?: return ""
            // Example: "8.46" becomes "8.5". The format uses the default locale, so the decimal
            // separator may be a comma.
            return if (num <= 0.0) "" else "%.1f".format(num)
        }

        /**
         * Leftover seconds are dropped. Example: 8880 gives h=2, m=28, "2h 28m"; 3000 gives "50m";
         * 59 gives "0m".
         */
        fun formatRuntime(seconds: Int): String {
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            return if (h > 0) "${h}h ${m}m" else "${m}m"
        }
    }
}
