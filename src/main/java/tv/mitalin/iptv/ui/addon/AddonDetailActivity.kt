/*
 * Shows the detail page for one addon title, either a movie or a series. It fills the header and
 * metadata from a MetaDetail, and falls back to intent extras from the previous screen when a
 * detail value is blank. For series it builds a season bar and an episode list, and it tracks the
 * target episode in currentVideo, selectedSeason and lastEpisode. Watched state lives in
 * watchedKeys and watchedPositions, keyed as "season_episode". Play opens AddonStreamsActivity and
 * adds a resume percent taken from TraktSyncCache. Setup runs in the ParentalGate callback, the
 * Trakt listener is only attached between onStart and onStop, and onResume refreshes playback
 * state only after contentLoaded is set.
 */
package tv.mitalin.iptv.ui.addon

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import app.addon.ui.AddonDetailAction
import app.addon.ui.AddonDetailResumeLoader
import app.addon.ui.ClearAddonResumeJob
import app.addon.ui.DetailActionHandler
import app.addon.ui.AddonDetailLibraryCheck
import app.addon.ui.AddonNextUpLoader
import app.addon.ui.AddonRatingLoader
import app.addon.ui.EpisodeAdapter
import app.addon.ui.MarkWatchedJob
import app.addon.ui.SeriesResumeSaver
import app.addon.ui.SeasonAdapter
import app.addon.ui.SeasonWatchedToggle
import app.addon.ui.StreamDownloader
import app.addon.ui.StreamPrefetchTask
import app.addon.ui.WatchedStatusSaver
import app.addon.ui.seriesWatchedToggle
import app.dialog.ParentalGate
import app.tracking.TrackingMediaItem
import app.tracking.TraktPlaybackEntry
import app.tracking.TraktSync
import app.tracking.TraktSyncCache
import app.ui.AppearanceHelper
import app.ui.MobileDetailLayoutHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.util.AirDateUtils
import tv.mitalin.iptv.util.DateTimeParser
import tv.mitalin.iptv.util.DisplayHelper

/**
 * State is kept in public fields, and most helper jobs the activity launches are constructed with
 * the activity itself rather than with copies of its values.
 */
class AddonDetailActivity : HostActivity() {
    // Views
    lateinit var imageBackdrop: ImageView
    lateinit var imageLogo: ImageView
    lateinit var textTitle: TextView
    lateinit var textRating: TextView
    lateinit var textMeta: TextView
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    lateinit var textSynopsis: TextView
    lateinit var buttonPlay: TextView
    lateinit var buttonTrailer: TextView
    lateinit var buttonWatched: TextView
    lateinit var buttonLibrary: TextView
    lateinit var seasonBarContainer: LinearLayout
    lateinit var recyclerSeasons: RecyclerView
    lateinit var recyclerEpisodes: RecyclerView

    lateinit var addonRepository: AddonRepository
    lateinit var seasonAdapter: SeasonAdapter
    lateinit var episodeAdapter: EpisodeAdapter
    lateinit var addonLayout: AddonLayoutStore

    /**
     * A title is handled as a series when this value or detail.type equals "series", compared
     * case-insensitively; anything else takes the movie paths.
     */
    var contentType = "movie"
    /**
     * May be blank; the series paths then derive the series id from an episode id through
     * stripSeriesEpisodeSuffix.
     */
    var contentId = ""
    var contentName = ""
    /**
     * Used whenever the detail has no poster; bindDetail may replace fallbackBackground with the
     * detail's own background so later intents reuse it.
     */
    var fallbackPoster: String? = null
    var fallbackBackground: String? = null
    var detail: MetaDetail? = null
    var fallbackLogo: String? = null
    /**
     * Keys are "season_episode", so season 2 episode 5 is "2_5"; an episode with no season and no
     * number becomes "0_0". The set ignores duplicate adds.
     */
    val watchedKeys = LinkedHashSet<String>()
    /**
     * Distinct, ascending season numbers built by bindEpisodes; a missing season counts as 0 and
     * therefore sorts first.
     */
    var seasons: List<Int> = emptyList()
    var episodes: List<MetaVideo> = emptyList()
    /**
     * Stays -1 until bindEpisodes picks a season; selectSeason returns early when asked for the
     * season already selected.
     */
    var selectedSeason = -1
    var lastSeason = -1
    /**
     * Holds an episode number, not a list position. selectSeason uses it as the focus target when
     * the chosen season does not contain currentVideo.
     */
    var lastEpisode = -1
    @set:JvmName("assignEpisodesVisible")
    var episodesVisible = false
    /**
     * Distance in pixels the episode layout slides up when shown on TV; with 0 the animation moves
     * nothing.
     */
    var episodesTranslationPx = 0
    /**
     * The episode that Play and the play label refer to; it stays null for movies.
     */
    var currentVideo: MetaVideo? = null
    /**
     * episodeResumeAvailable selects the episode resume label and resumeAvailable the movie resume
     * label in updatePlayButton.
     */
    var episodeResumeAvailable = false
    var resumeAvailable = false
    var watched = false
    var useLogoHeader = false
    var resetPending = false
    /**
     * Saved positions, keyed like watchedKeys; every path that marks or unmarks an episode removes
     * its entry.
     */
    val watchedPositions = LinkedHashMap<String, Int>()
    /**
     * Guards the add and remove of storeListener, so onStop followed by onDestroy removes it only
     * once.
     */
    var storeListenerRegistered = false
    val storeListener = AddonDetailAction(this, 11)
    var playFocusHandled = false
    var lastLoadTime = 0L
    var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /**
     * onResume does nothing until this is set, so no reload runs before the first content bind.
     */
    var contentLoaded = false
    /** Set once the season of the next-up episode has been picked, so reloads keep the user's season. */
    var seasonAutoSelected = false
    /** Set while a "play from the beginning" opens the streams, so no resume position is sent. */
    var startFromBeginning = false
    val metaDetail: MetaDetail? get() = detail
    val repository: AddonRepository get() = addonRepository

    /**
     * Only on TV: immersive mode is re-applied after the rotation or resize, and the layout hook
     * is run again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isTv(this)) {
            DisplayHelper.applyImmersive(this, true)
            applyTvLayout()
        }
    }

    /**
     * The theme is applied before super.onCreate, ahead of any layout inflation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val settings = AppearanceHelper.load(this)
        AppearanceHelper.applyTheme(this, settings.theme)
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string. A server-style id sends the parental check to
        // the "servers" category, anything else to "addons".
        val addonId = intent?.getStringExtra("extra_addon_id").orEmpty()
        val isServerDetail = ServerIdCodec.isServerId(addonId)
        if (DisplayHelper.isTv(this)) {
            DisplayHelper.applyImmersive(this, true)
        }
        // Setup continues inside the callback given to checkAccess, with savedInstanceState passed
        // along; onCreate itself binds no views.
        ParentalGate.checkAccess(
            this,
            if (isServerDetail) "servers" else "addons"
        ) { AddonDetailAction(this, savedInstanceState).invoke() }
    }

    /**
     * The listener is removed here as well in case onStop did not run. The focus listener removal
     * is wrapped in runCatching because ViewTreeObserver throws IllegalStateException once it is
     * no longer alive.
     */
    override fun onDestroy() {
        if (storeListenerRegistered) {
            TraktSyncCache.removeListener(storeListener)
            storeListenerRegistered = false
        }
        focusListener?.let {
            runCatching {
                window.decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(it)
            }
        }
        focusListener = null
        super.onDestroy()
    }

    /**
     * After returning from streams or the player, this reloads library and resume state and
     * progress, then starts a Trakt sync for the active profile. "Default" is used when no profile
     * is stored, and the elvis also covers a null result from getString.
     */
    override fun onResume() {
        super.onResume()
        if (contentLoaded) {
            // openStreams clears this flag, so focus returns to Play after coming back from the
            // streams screen. It is read before the reloads below, which may apply (and clear) an
            // episode's pending focus before they return.
            if (!playFocusHandled) {
                val focused = currentFocus
                // Only move focus to Play when nothing else (apart from the default view) holds it
                if (focused == null || focused.id == R.id.addon_detail_back) {
                    // Posted so that the focus request runs after the pending layout pass rather
                    // than during onResume.
                    buttonPlay.post { buttonPlay.requestFocus() }
                }
            }
            loadPlaybackState()
            syncProgress()
            val profileId = getSharedPreferences("profile_prefs", MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            TraktSync.startSync(this, profileId, false)
        }
    }

    /**
     * Paired with onStop, so TraktSyncCache only reaches storeListener while the activity is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        if (!storeListenerRegistered) {
            TraktSyncCache.listeners.add(storeListener)
            storeListenerRegistered = true
        }
    }

    override fun onStop() {
        if (storeListenerRegistered) {
            TraktSyncCache.removeListener(storeListener)
            storeListenerRegistered = false
        }
        super.onStop()
    }

    /**
     * Converts dp to pixels and truncates. At density 2.0, dp(14) gives 28; at density 1.5, dp(3)
     * gives 4 because 4.5 is truncated.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * The target episode is picked like this. If currentVideo is S2E4 and season 2 is selected,
     * focus goes to episode 4. For any other season, focus goes to lastEpisode when it is above 0,
     * and to episode 1 otherwise.
     */
    fun selectSeason(season: Int) {
        if (season == selectedSeason) return
        selectedSeason = season
        seasonAdapter.setSelectedSeason(season)
        val pos = seasonAdapter.indexOfSeason(season)
        // If the season is not in the adapter, the list scrolls to position 0 instead of a
        // negative index.
        val safePos = if (pos >= 0) pos else 0
        // The device counts as a TV when UiModeManager reports television mode or the package
        // manager has the leanback or television feature. TVs scroll through scrollToIndex, other
        // devices through MobileDetailLayoutHelper.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (isTv) {
            scrollToIndex(recyclerSeasons, safePos)
        } else {
            MobileDetailLayoutHelper.scrollListToPosition(recyclerSeasons, safePos)
        }
        val targetEpisode = if (currentVideo?.season == season) {
            currentVideo?.episode ?: currentVideo?.number ?: 1
        } else if (lastEpisode > 0) lastEpisode else 1
        showSeasonEpisodes(season, targetEpisode)
    }

    /**
     * On non-TV devices the episode list is forced visible and the method returns before
     * episodesVisible is touched. On TV the episode layout slides up by episodesTranslationPx over
     * 250 ms, or back to 0 when hiding.
     */
    fun setEpisodesVisible(visible: Boolean) {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) {
            recyclerEpisodes.visibility = View.VISIBLE
            recyclerEpisodes.alpha = 1.0f
            return
        }
        // Repeated calls with the same value are no-ops, so no second animation is queued.
        if (episodesVisible == visible) return
        episodesVisible = visible
        val layout = findViewById<View>(R.id.layoutEpisodes)
        // The list is made visible before the show animation so it can be seen while sliding; when
        // hiding, it is set to GONE only in the end action, after the slide-down finishes.
        if (visible) recyclerEpisodes.visibility = View.VISIBLE
        layout.animate()
            .translationY(if (visible) -episodesTranslationPx.toFloat() else 0f)
            .setDuration(250)
            .withEndAction {
                if (!visible) recyclerEpisodes.visibility = View.GONE
            }
            .start()
    }

    /**
     * Flips the watched state of the whole title. Local state and buttons update at once, and
     * saving runs in a coroutine afterwards.
     */
    fun toggleWatched() {
        val wasWatched = watched
        val shouldWatch = !wasWatched
        val isSeries = contentType.equals("series", ignoreCase = true) ||
                (detail?.type ?: "").equals("series", ignoreCase = true)

        // For a series, marking affects only aired episodes, while unmarking clears every key in
        // every season. Example: 10 episodes with 3 unaired gives 7 keys added and watched set to
        // true. If every episode is unaired, the method returns without flipping anything.
        if (isSeries) {
            if (episodes.isEmpty()) return
            val toUpdate = if (shouldWatch) {
                episodes.filter { !isNotYetAired(it) }
            } else {
                episodes
            }
            if (shouldWatch && toUpdate.isEmpty()) return

            // Falls back to the first episode's id with its episode suffix stripped; if that id is
            // null the base id is an empty string.
            val baseId = if (contentId.isNotBlank()) contentId else {
                episodes.firstOrNull()?.id?.let {
                    stripSeriesEpisodeSuffix(it, true)
                } ?: ""
            }

            watched = shouldWatch
            if (shouldWatch) {
                for (video in toUpdate) {
                    val ep = video.episode ?: video.number ?: 0
                    val season = video.season ?: 0
                    val episodeId = "${season}_${ep}"
                    watchedKeys.add(episodeId)
                    watchedPositions.remove(episodeId)
                }
            } else {
                watchedKeys.clear()
                watchedPositions.clear()
            }
            episodeAdapter.notifyDataSetChanged()
            updateWatchedButton()
            lifecycleScope.launch { seriesWatchedToggle(baseId, toUpdate, shouldWatch) }
        } else {
            // For contentType "movie" and id "tt123", the history key is "addon_movie_tt123".
            val historyKey = "addon_${contentType}_$contentId"
            val name = detail?.name ?: contentName
            val poster = detail?.poster ?: fallbackPoster
            watched = shouldWatch
            updateWatchedButton()
            lifecycleScope.launch { MarkWatchedJob(contentId, historyKey, name, this@AddonDetailActivity, shouldWatch).invoke() }
        }
    }

    /**
     * Examples: an unaired S1E3 shows "<air date> • S1E3"; an aired episode uses episode_resume or
     * episode_play formatted with season and episode; a movie uses vod_resume or vod_play. A
     * missing season or episode number is shown as 0.
     */
    fun updatePlayButton() {
        val currentVideo = currentVideo
        val text = if (currentVideo != null && currentVideo.isEpisode) {
            if (isNotYetAired(currentVideo)) {
                val date = AirDateUtils.describeAirDateNow(currentVideo.released ?: currentVideo.firstAired ?: "")
                val sNum = currentVideo.season ?: 0
                val eNum = currentVideo.episode ?: currentVideo.number ?: 0
                "$date • S${sNum}E$eNum"
            } else {
                val labelRes = if (episodeResumeAvailable) R.string.episode_resume else R.string.episode_play
                val sNum = currentVideo.season ?: 0
                val eNum = currentVideo.episode ?: currentVideo.number ?: 0
                getString(labelRes, sNum, eNum)
            }
        } else {
            val labelRes = if (resumeAvailable) R.string.vod_resume else R.string.vod_play
            getString(labelRes)
        }
        buttonPlay.text = text
    }

    /**
     * Returns early when called before the views are bound. The TV layout gets the shorter label
     * "Watched"; the "✓ Watched" text applies on every device.
     */
    fun updateWatchedButton() {
        if (!::buttonWatched.isInitialized) return
        val isTv = DisplayHelper.isTv(this) && DisplayHelper.prefersTvLayout(this)
        buttonWatched.text = if (watched) "✓ Watched"
                            else if (isTv) "Watched"
                            else "Mark Watched"
    }

    /**
     * Only acts on devices that fail the TV check: it passes the content root, backdrop container,
     * episode layout, both lists and the synopsis to MobileDetailLayoutHelper. On TV it does
     * nothing.
     */
    fun applyTvLayout() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) {
            val container: ViewGroup = findViewById(android.R.id.content)
            val backdropContainer: ViewGroup = findViewById(R.id.backdropContainer)
            val layout: LinearLayout = findViewById(R.id.layoutEpisodes)
            MobileDetailLayoutHelper.setupMobileDetailLayout(this, container, backdropContainer, layout, recyclerEpisodes, recyclerSeasons, textSynopsis)
        }
    }

    /**
     * Each text first comes from the detail and falls back to the matching intent extra when
     * blank, so the page can show what the previous screen already had. The rating is looked up in
     * AddonMetaCache using the detail's imdbRating, or the extra rating when that is blank.
     */
    fun bindDetail(detail: MetaDetail) {
        textTitle.text = if (detail.name.isBlank()) contentName else detail.name

        // ifEmpty { null } turns an empty name list into null, so the elvis yields "" instead of a
        // bare "Cast: ".
        var castStr = detail.castNames.ifEmpty { null }
            ?.let { "Cast: ${it.joinToString(", ")}" } ?: ""
        var directorStr = detail.directorNames.ifEmpty { null }
            ?.let { "Director: ${it.joinToString(", ")}" } ?: ""

        var meta = AddonMetaFormat.metaLine(
            detail.released, detail.year, detail.runtime, detail.genres, addonLayout.showFullReleaseDate
        )

        val cache = AddonMetaCache
        val cachedRating = formatRating(
            cache.getRating(
                contentType,
                detail.id.ifBlank { contentId },
                detail.imdbRating?.takeIf { it.isNotBlank() } ?: intent.getStringExtra("extra_addon_rating")
            )
        )
        val description = detail.description?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra("extra_addon_synopsis") ?: ""
        if (meta.isBlank()) {
            meta = intent.getStringExtra("extra_addon_meta") ?: ""
        }
        if (castStr.isBlank()) {
            castStr = intent.getStringExtra("extra_addon_cast") ?: ""
        }
        if (directorStr.isBlank()) {
            directorStr = intent.getStringExtra("extra_addon_director") ?: ""
        }
        AddonMetaFormat.bindMetadataBlock(textRating, textMeta, textCast, textDirector, textSynopsis,
            cachedRating, meta, castStr, directorStr, description
        )

        // textRating is set again after bindMetadataBlock. Example: a cached value of "" and
        // detail.imdbRating "7.84" leaves "7.8" shown, while a blank result hides the view.
        val rawRating = if (cachedRating.isBlank()) detail.imdbRating else cachedRating
        val ratingText = formatRating(rawRating)

        textRating.text = ratingText
        textRating.visibility = if (ratingText.isBlank()) View.GONE else View.VISIBLE

        // Reads the activity's detail field, not the parameter. A rating load is launched only for
        // an id starting with "tt", compared case-insensitively, taken from that field or else
        // from contentId.
        val lookupImdbId = this.detail?.imdbId?.trim()?.takeIf { it.startsWith("tt", ignoreCase = true) }
            ?: contentId.trim().takeIf { it.startsWith("tt", ignoreCase = true) }

        if (lookupImdbId != null) {
            lifecycleScope.launch { AddonRatingLoader(this@AddonDetailActivity, lookupImdbId, rawRating).invoke() }
        }

        val backgroundUrl = detail.background ?: detail.poster
        val isTv = DisplayHelper.isTv(this) && DisplayHelper.prefersTvLayout(this)

        val posterUrl = detail.poster?.takeIf { it.isNotBlank() } ?: fallbackPoster
        val bgUrl = detail.background?.takeIf { it.isNotBlank() } ?: fallbackBackground
        // This only holds in TV layout, when there is a poster or either id contains "tt"
        // anywhere. When it holds, loadLogo shows the text title instead of the logo image.
        useLogoHeader = isTv && (!posterUrl.isNullOrBlank() ||
                detail.id.contains("tt", ignoreCase = true) || contentId.contains("tt", ignoreCase = true))
        // A new background replaces fallbackBackground only when it differs from the current
        // fallback, which is the background or else the poster. Later stream intents then carry
        // it.
        if (!backgroundUrl.isNullOrBlank() && backgroundUrl != (fallbackBackground ?: fallbackPoster)) {
            fallbackBackground = backgroundUrl
        }

        // The logo from the detail wins; otherwise the extra from the launching intent is used,
        // which may be null.
        val logoUrl = detail.logo?.takeIf { it.isNotBlank() } ?: intent.getStringExtra("extra_addon_logo")

        loadLogo(logoUrl)
        MobileDetailLayoutHelper.loadHeroImage(this, imageBackdrop,
            detail.id.ifBlank { contentId }, posterUrl, bgUrl)
        MobileDetailLayoutHelper.applyLogoVisibility(this, imageLogo, textTitle, !logoUrl.isNullOrBlank(), useLogoHeader)
        MobileDetailLayoutHelper.styleMetaTexts(this, textMeta, textCast, textDirector)
    }

    /**
     * Episodes whose season is null count as season 0 and are sorted by episode, else number, else
     * 0.
     */
    fun showSeasonEpisodes(season: Int, focusEpisode: Int?) {
        val seasonEpisodes = episodes.filter { (it.season ?: 0) == season }
            .sortedWith(compareBy { it.episode ?: it.number ?: 0 })
        episodeAdapter.episodes = seasonEpisodes
        episodeAdapter.notifyDataSetChanged()
        // Card sizes are computed here. Example: density 2.5 on a 1080 px wide phone gives a
        // height of 575 − 30 = 545 and a width of 334, which is 31% of 1080 truncated, with a
        // minimum of 200. The TV layout uses 76% of the screen width instead.
        val cardWidth = (230 * resources.displayMetrics.density).toInt()
        val screenWidth = resources.displayMetrics.widthPixels
        val videoWidth = if (DisplayHelper.isTv(this) && DisplayHelper.prefersTvLayout(this)) (screenWidth * 0.76f).toInt() else (screenWidth * 0.31f).toInt().coerceAtLeast(200)
        val availableHeight = (cardWidth - dp(12)).coerceAtLeast(1)
        episodeAdapter.itemWidth = videoWidth
        episodeAdapter.itemHeight = availableHeight
        // An episode not in the list, or a null or non-positive focus, scrolls to the first card.
        val targetIndex = if (focusEpisode != null && focusEpisode > 0) {
            seasonEpisodes.indexOfFirst { (it.episode ?: it.number ?: 0) == focusEpisode }.let { if (it >= 0) it else 0 }
        } else 0
        scrollToIndex(recyclerEpisodes, targetIndex)
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // Only on non-TV devices, and only when the season has episodes, is the list made
        // non-scrolling and forced visible.
        if (!isTv) {
            MobileDetailLayoutHelper.setupNonScrollingList(recyclerEpisodes)
            if (seasonEpisodes.isNotEmpty()) {
                setEpisodesVisible(true)
                recyclerEpisodes.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The text title is kept when the TV layout uses the logo header or the URL is blank after
     * trimming. Otherwise the image is loaded with Coil, sized to at most 300×56 dp, and may be
     * decoded as RGB_565, which uses two bytes per pixel.
     */
    fun loadLogo(logoUrl: String?) {
        val isTv = DisplayHelper.isTv(this) && DisplayHelper.prefersTvLayout(this)
        if (useLogoHeader && isTv) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        val url = logoUrl?.trim()?.takeIf { it.isNotEmpty() }
        if (url == null) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        imageLogo.visibility = View.VISIBLE
        textTitle.visibility = View.GONE
        val maxW = (300 * resources.displayMetrics.density).toInt()
        val maxH = (56 * resources.displayMetrics.density).toInt()
        val imageLoader = Coil.imageLoader(imageLogo.context)
        val request = ImageRequest.Builder(imageLogo.context).data(url).target(imageLogo)
        request.size(maxW, maxH)
        request.allowRgb565(true)
        // Fall back to the text title when the logo cannot be loaded
        request.listener(onError = { _, _ ->
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
        })
        imageLoader.enqueue(request.build())
    }

    /**
     * Negative indices and layout managers other than LinearLayoutManager are ignored. The scroll
     * is posted so it runs after a pending adapter change has been laid out, and offset 0 puts the
     * item at the list's start edge.
     */
    fun scrollToIndex(recyclerView: RecyclerView, index: Int) {
        if (index < 0) return
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        recyclerView.post { manager.scrollToPositionWithOffset(index, 0) }
    }

    /**
     * Returns null for server ids, and when TraktSyncCache resolves neither an IMDb id nor a TMDB
     * id. The year is taken from the first four characters: "2019-05-01" gives 2019, and "TBA"
     * gives null.
     */
    fun buildTrackingItem(id: String = contentId): TrackingMediaItem? {
        if (ServerIdCodec.isServerId(id)) return null
        val (imdbId, tmdbId) = TraktSyncCache.resolveIds(detail?.tmdbId, id, detail?.imdbId)
        if (imdbId == null && tmdbId == null) return null
        val name = detail?.name?.takeIf { it.isNotBlank() } ?: contentName
        val year = detail?.year?.take(4)?.toIntOrNull()
        return TrackingMediaItem(false, name, year, imdbId, tmdbId, null, null, null)
    }

    /**
     * Each call scans all episodes, so filtering a whole season or series through it costs time
     * quadratic in the episode count.
     */
    fun isNotYetAired(episode: MetaVideo): Boolean {
        // The parser needs to know whether this series carries air dates at all
        val anyDated = episodes.any { !(it.released ?: it.firstAired).isNullOrBlank() }
        return DateTimeParser.isDateAfter(episode.released ?: episode.firstAired, default = anyDated)
    }

    /**
     * Only isEpisode videos are kept, sorted by season and then episode. With none, episodes is
     * emptied while seasons, the season adapter and the bar are left as they were.
     */
    fun bindEpisodes(detail: MetaDetail) {
        val sortedEpisodes = (detail.videos ?: emptyList())
            .filter { it.isEpisode }
            .sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: it.number ?: 0 }))
        episodes = sortedEpisodes
        if (sortedEpisodes.isEmpty()) return
        seasons = sortedEpisodes.map { it.season ?: 0 }.distinct().sorted()
        seasonAdapter.items = seasons
        seasonAdapter.notifyDataSetChanged()
        val targetSeason = intent.getIntExtra("extra_target_season", -1).takeIf { it > 0 }
        val targetEpisode = intent.getIntExtra("extra_target_episode", -1).takeIf { it > 0 }
        // The season and episode extras only count when above 0, and the season only if it exists.
        // Example: extras S3E5 with seasons [1, 2] select season 1. The episode lookup still
        // searches season 3, finds nothing and falls back to the first episode overall.
        val season = targetSeason?.takeIf { seasons.contains(it) } ?: seasons.first()
        selectedSeason = season
        seasonAdapter.setSelectedSeason(season)
        // Clears state from the previous title before the new target episode is chosen.
        lastSeason = -1
        lastEpisode = -1
        resetPending = false
        var video = if (targetEpisode != null && targetSeason != null) {
            sortedEpisodes.firstOrNull {
                it.season == targetSeason && (it.episode ?: it.number ?: 0) == targetEpisode
            }
        } else null
        if (video == null) {
            video = sortedEpisodes.firstOrNull()
        }
        currentVideo = video
        episodeResumeAvailable = false
        // currentVideo is the same object as video here, so this reads the episode, else the
        // number, else 1.
        lastEpisode = video?.episode ?: currentVideo?.number ?: 1
        updatePlayButton()
        seasonBarContainer.visibility = View.VISIBLE
        showSeasonEpisodes(selectedSeason, lastEpisode)
        syncProgress()
    }

    /**
     * lastSeason and lastEpisode are stored so that returning lands on this episode. metaId is the
     * series id, taken from contentId or from the episode id with its suffix stripped.
     */
    fun openEpisodeStreams(video: MetaVideo, forceManual: Boolean) {
        val episode = video.episode ?: video.number ?: 0
        if (episode > 0) {
            lastEpisode = episode
        }
        lastSeason = video.season ?: selectedSeason
        val metaId = if (contentId.isBlank()) stripSeriesEpisodeSuffix(video.id) else contentId
        val streamsIntent = Intent(this, AddonStreamsActivity::class.java)
        streamsIntent.putExtra("extra_addon_type", "series")
        streamsIntent.putExtra("extra_addon_id", video.id)
        streamsIntent.putExtra("extra_addon_force_manual", forceManual)
        streamsIntent.putExtra("extra_addon_meta_id", metaId)
        streamsIntent.putExtra("extra_addon_name", detail?.name ?: contentName)
        streamsIntent.putExtra("extra_addon_episode_title", video.displayName)
        streamsIntent.putExtra("extra_addon_episode_thumbnail", video.thumbnail)
        streamsIntent.putExtra("extra_addon_poster", detail?.poster ?: fallbackPoster)
        streamsIntent.putExtra("extra_addon_background", detail?.background ?: fallbackBackground)
        streamsIntent.putExtra("extra_addon_logo", detail?.logo)
        streamsIntent.putExtra("extra_addon_season", video.season ?: 0)
        streamsIntent.putExtra("extra_addon_episode", episode)
        // putMetadataExtras also writes extra_addon_synopsis; the episode overview written after
        // it replaces that value, because putExtra overwrites the same key.
        putMetadataExtras(streamsIntent)
        val overview = video.overview ?: video.description ?: detail?.description
            ?: textSynopsis.text.toString()
        streamsIntent.putExtra("extra_addon_synopsis", overview)
        if (!ServerIdCodec.isServerId(video.id)) {
            val profileId = getSharedPreferences("profile_prefs", MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            val season = video.season ?: 0
            var progress: TraktPlaybackEntry? = null
            // The resume lookup is skipped for server ids and for episode numbers 0 or below.
            if (season >= 0 && episode > 0) {
                progress = TraktSyncCache.findPlaybackItem(
                    this, profileId, metaId, season, episode, detail?.imdbId, detail?.tmdbId
                )
            }
            if (progress != null && !startFromBeginning) {
                val percent = progress.progress
                // Only a partial position is sent: 42.5 is passed on, while 0 and 97 send no
                // resume percent. The paused time is added only when it is positive.
                if (percent > 0f && percent < 95f) {
                    streamsIntent.putExtra("extra_addon_resume_percent", percent)
                    val updatedUnix = progress.pausedAtUnix
                    if (updatedUnix > 0L) {
                        streamsIntent.putExtra("extra_addon_resume_percent_updated_unix", updatedUnix)
                    }
                }
            }
        }
        startActivity(streamsIntent)
    }

    /**
     * Clears playFocusHandled so onResume moves focus back to Play. An unaired episode shows a
     * toast and opens nothing; an aired one goes through openEpisodeStreams, and every other case
     * opens the streams for the title itself.
     */
    fun openStreams(forceManual: Boolean) {
        playFocusHandled = false
        val video = currentVideo
        if (video != null && video.isEpisode) {
            if (isNotYetAired(video)) {
                val date = AirDateUtils.describeAirDateNow(video.released ?: video.firstAired ?: "")
                val sNum = video.season ?: 0
                val eNum = video.episode ?: video.number ?: 0
                Toast.makeText(this, "S$sNum E$eNum has not aired yet ($date)", Toast.LENGTH_SHORT).show()
                return
            }
            openEpisodeStreams(video, forceManual)
            return
        }
        val streamsIntent = Intent(this, AddonStreamsActivity::class.java)
        streamsIntent.putExtra("extra_addon_force_manual", forceManual)
        streamsIntent.putExtra("extra_addon_type", contentType)
        streamsIntent.putExtra("extra_addon_id", contentId)
        streamsIntent.putExtra("extra_addon_name", detail?.name ?: contentName)
        streamsIntent.putExtra("extra_addon_poster", detail?.poster ?: fallbackPoster)
        streamsIntent.putExtra("extra_addon_background", detail?.background ?: fallbackBackground)
        streamsIntent.putExtra("extra_addon_logo", detail?.logo)
        putMetadataExtras(streamsIntent)
        if (!ServerIdCodec.isServerId(contentId)) {
            val profileId = getSharedPreferences("profile_prefs", MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // A movie's resume entry is looked up with null season and episode.
            val progress = TraktSyncCache.findPlaybackItem(
                this, profileId, contentId, null, null, detail?.imdbId, detail?.tmdbId
            )
            if (progress != null && !startFromBeginning) {
                val percent = progress.progress
                if (percent > 0f && percent < 95f) {
                    streamsIntent.putExtra("extra_addon_resume_percent", percent)
                    val updatedUnix = progress.pausedAtUnix
                    if (updatedUnix > 0L) {
                        streamsIntent.putExtra("extra_addon_resume_percent_updated_unix", updatedUnix)
                    }
                }
            }
        }
        startActivity(streamsIntent)
    }

    /**
     * Returns when the id is blank, prefetching is off, or the cache already holds fresh streams
     * for this type and id.
     */
    fun prefetchStreams(contentType: String, videoId: String) {
        if (videoId.isBlank() || !AddonPlaybackStore(this).streamPrefetchEnabled ||
            StreamPrefetchCache.hasFresh(contentType, videoId)) return
        lifecycleScope.launch { StreamPrefetchTask(this@AddonDetailActivity, contentType, videoId) }
    }

    /**
     * The primary key comes from the detail's type and id when a detail exists; the fallback key
     * always uses the activity's contentType and contentId. Both are computed on the main thread
     * before the coroutine starts.
     */
    fun loadPlaybackState() {
        val currentDetail = detail
        val contentKey = currentDetail?.let { addonContentId(it.type, it.id) }
            ?: addonContentId(contentType, contentId)
        val fallbackKey = addonContentId(contentType, contentId)
        val profileId = getSharedPreferences("profile_prefs", MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"
        lifecycleScope.launch {
            // Library membership sets the library button's label; resume and watched state follow.
            val inLibrary = withContext(Dispatchers.IO) {
                AddonDetailLibraryCheck(this@AddonDetailActivity, contentKey, fallbackKey, profileId, currentDetail).check()
            }
            // After the IO check resumes, the coroutine stops if the activity is finishing or
            // destroyed, so no view of a closing screen is touched.
            if (isFinishing || isDestroyed) return@launch
            // Portrait phones get the short "✓ Library" or "+ Library" labels; every other case
            // uses the string resources.
            buttonLibrary.text = if (DisplayHelper.isNotTelevision(this@AddonDetailActivity) && DisplayHelper.isPortrait(this@AddonDetailActivity)) {
                if (inLibrary) "\u2713 Library" else "+ Library"
            } else getString(if (inLibrary) R.string.addon_in_library else R.string.addon_add_to_library)
            // A series' watched state and next episode come from its episodes, a movie's from its own entry.
            syncProgress()
        }
    }

    /**
     * A movie loads its own resume state. A series with no episodes does nothing; otherwise the
     * next-up loader gets the list as it is when the call is made.
     */
    fun syncProgress() {
        val isSeries = contentType.equals("series", ignoreCase = true) ||
                (detail?.type ?: "").equals("series", ignoreCase = true)
        if (!isSeries) {
            lifecycleScope.launch { AddonDetailResumeLoader(this@AddonDetailActivity).load() }
            return
        }
        val list = episodes
        if (list.isEmpty()) return
        lifecycleScope.launch { AddonNextUpLoader(this@AddonDetailActivity, list).invoke() }
    }

    /**
     * The argument is an episode number, not a list position: it is stored in lastEpisode and
     * mapped through indexOfEpisode. The scroll runs on the next frame and again 120 ms later; an
     * unknown episode scrolls nothing.
     */
    fun scrollToEpisode(index: Int) {
        lastEpisode = index
        val scrollAction = Runnable {
            val position = episodeAdapter.indexOfEpisode(index)
            if (position >= 0) {
                recyclerEpisodes.scrollToPosition(position)
            }
        }
        recyclerEpisodes.post(scrollAction)
        recyclerEpisodes.postDelayed(scrollAction, 120L)
    }

    /**
     * Copies the texts shown on screen rather than raw detail fields, so the next screen receives
     * the values after fallback. The IMDb id is added only when non-blank and the TMDB id only
     * when above 0.
     */
    fun putMetadataExtras(intent: Intent) {
        intent.putExtra("extra_addon_rating", textRating.text.toString())
        intent.putExtra("extra_addon_meta", textMeta.text.toString())
        intent.putExtra("extra_addon_cast", textCast.text.toString())
        intent.putExtra("extra_addon_director", textDirector.text.toString())
        intent.putExtra("extra_addon_synopsis", textSynopsis.text.toString())
        detail?.imdbId?.takeIf { it.isNotBlank() }?.let {
            intent.putExtra("extra_addon_imdb_id", it)
        }
        detail?.tmdbId?.takeIf { it > 0 }?.let {
            intent.putExtra("extra_addon_tmdb_id", it)
        }
    }

    /**
     * Long-press "Play" options. castOnly sends the title to a TV on the network; fromBeginning
     * opens the streams without the resume position.
     */
    fun openOnTV(fromBeginning: Boolean = false, castOnly: Boolean = false) {
        // The cast path returns before startFromBeginning is touched. The flag is set only around
        // the synchronous openStreams call and reset right after, so later opens send resume
        // positions again.
        if (castOnly) {
            AddonDetailAction(this, 9).invoke()
            return
        }
        startFromBeginning = fromBeginning
        openStreams(false)
        startFromBeginning = false
    }

    fun playOfflineDownload(recording: Recording, contentKey: String) {
        // contentKey becomes the player label, and with no episode the recording plays under the
        // title's own type and id.
        playRecording(this, recording, contentKey, null)
    }

    fun deleteOfflineDownload(store: RecordingStore, recording: Recording) {
        // The toast is shown whatever deleteRecording does.
        store.deleteRecording(this, recording.id)
        Toast.makeText(this, "Offline download deleted", Toast.LENGTH_SHORT).show()
    }

    /** Downloads the first direct stream of this movie for offline playback under [contentKey]. */
    fun startMovieOfflineDownload(contentKey: String) {
        resolveStream(this, contentType, contentId, contentKey, detail?.name ?: contentName, detail?.poster ?: fallbackPoster)
    }

    /**
     * Acts only when the state differs, so repeated calls do nothing. Example: season null with
     * selectedSeason 2 and episode 4 checks "2_4", the same key toggleEpisodeWatched builds.
     */
    fun setEpisodeWatched(video: MetaVideo, watched: Boolean) {
        val key = "${video.season ?: selectedSeason}_${video.episode ?: video.number ?: 0}"
        if (watchedKeys.contains(key) != watched) toggleEpisodeWatched(this, video)
    }

    /**
     * Goes through toggleWatched only when the state differs; for a series with no aired episodes,
     * toggleWatched leaves watched unchanged.
     */
    fun markEntireSeriesWatched(watched: Boolean) {
        if (this.watched != watched) toggleWatched()
    }

    fun markMovieWatched(watched: Boolean) {
        if (this.watched != watched) toggleWatched()
    }

    fun clearPlaybackProgress() {
        // The clear job runs on IO, and loadPlaybackState is called back on the main thread once
        // it returns.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { ClearAddonResumeJob(this@AddonDetailActivity).run() }
            loadPlaybackState()
        }
    }

    /** Marks every episode of the season up to the current one as watched. */
    fun showSetWatermarkDialog() {
        // Does nothing when no current episode is set.
        currentVideo?.let { DetailActionHandler(this, it, 0).invoke() }
    }

    fun playRandomEpisode() {
        AddonDetailAction(this, 6).invoke()
    }

    companion object {
        const val NONE = 0

        /**
         * The dialog is dismissed before action runs. Rows are padded 20×14 dp and get the focus
         * highlight on TV.
         */
        @JvmStatic
        fun addDialogOption(
            activity: AddonDetailActivity,
            layout: LinearLayout,
            dialog: Dialog,
            label: String,
            action: () -> Unit
        ) {
            val view = TextView(activity)
            view.text = label
            view.textSize = 15f
            view.setTextColor(Color.parseColor("#E0E0E0"))
            view.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(14))
            view.isFocusable = true
            view.isClickable = true
            view.setBackgroundResource(R.drawable.bg_focus_row)
            view.setOnClickListener {
                dialog.dismiss()
                action()
            }
            if (DisplayHelper.isTv(activity)) {
                DisplayHelper.applyFocusHighlight(view)
            }
            layout.addView(view)
        }

        /**
         * Same row as addDialogOption, except that action runs before the dismiss, while the
         * dialog is still showing.
         */
        @JvmStatic
        fun addDialogAction(
            activity: AddonDetailActivity,
            layout: LinearLayout,
            dialog: Dialog,
            label: String,
            action: () -> Unit
        ) {
            val view = TextView(activity)
            view.text = label
            view.textSize = 15f
            view.setTextColor(Color.parseColor("#E0E0E0"))
            view.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(14))
            view.isFocusable = true
            view.isClickable = true
            view.setBackgroundResource(R.drawable.bg_focus_row)
            view.setOnClickListener {
                action()
                dialog.dismiss()
            }
            if (DisplayHelper.isTv(activity)) {
                DisplayHelper.applyFocusHighlight(view)
            }
            layout.addView(view)
        }

        /**
         * Marking affects only the season's aired episodes, while unmarking affects all of them.
         * With nothing to update it returns before touching state or launching a save. An
         * episode's own season wins over the argument when it builds its key.
         */
        @JvmStatic
        fun setSeasonWatched(activity: AddonDetailActivity, season: Int, watched: Boolean) {
            val seasonEpisodes = activity.episodes.filter { (it.season ?: 0) == season }
            val toUpdate = if (watched) {
                seasonEpisodes.filter { !activity.isNotYetAired(it) }
            } else {
                seasonEpisodes
            }
            if (toUpdate.isEmpty()) return
            if (activity.contentId.isBlank()) {
                val firstId = toUpdate.firstOrNull()?.id
                if (firstId != null) {
                    stripSeriesEpisodeSuffix(firstId, true)
                }
            }
            for (video in toUpdate) {
                val ep = video.episode ?: video.number ?: 0
                val episodeId = "${video.season ?: season}_$ep"
                if (watched) {
                    activity.watchedKeys.add(episodeId)
                    activity.watchedPositions.remove(episodeId)
                    continue
                }
                activity.watchedKeys.remove(episodeId)
                activity.watchedPositions.remove(episodeId)
            }
            // The whole adapter is refreshed, because several rows can change at once.
            activity.episodeAdapter.notifyDataSetChanged()
            // The save gets its own ArrayList copy of the episodes to update.
            activity.lifecycleScope.launch { SeasonWatchedToggle(season, ArrayList(toUpdate), activity, watched).invoke(this) }
        }

        /**
         * Without a playback URI the method returns silently. The URI is authorised with
         * PlaybackOriginStore before the player starts. Movies are sent with season and episode
         * -1, and with TMDB id 0 when there is none.
         */
        @JvmStatic
        fun playRecording(activity: AddonDetailActivity, recording: Recording, label: String?, video: MetaVideo?) {
            val url = recording.playbackUriString(activity) ?: return
            PlaybackOriginStore(activity).authorise(url, PlaybackAuthorisation.Origin())
            val detail = activity.detail
            val name = detail?.name ?: activity.contentName
            val poster = detail?.poster ?: activity.fallbackPoster
            val background = detail?.background ?: activity.fallbackBackground
            val logo = detail?.logo
            val rating = activity.textRating.text.toString()
            val meta = activity.textMeta.text.toString()
            val cast = activity.textCast.text.toString()
            val director = activity.textDirector.text.toString()
            val overview = video?.overview ?: video?.description ?: detail?.description
                ?: activity.textSynopsis.text.toString()
            // Passing an episode makes the player treat the item as "series" with the episode's
            // id; otherwise the activity's type and id are used.
            val type = if (video != null) "series" else activity.contentType
            val id = video?.id ?: activity.contentId
            val season = video?.season ?: -1
            val episode = video?.episode ?: video?.number ?: -1
            val episodeTitle = video?.displayName
            val thumbnail = video?.thumbnail
            val imdbId = detail?.imdbId
            val tmdbId = detail?.tmdbId ?: 0
            activity.startActivity(
                AddonPlayerActivity.createIntent(
                    activity, url, label, name, poster, background, logo, rating, meta, cast, director,
                    overview, type, id, season, episode, episodeTitle, thumbnail, imdbId, tmdbId
                )
            )
        }

        @JvmStatic
        fun resolveStream(
            activity: AddonDetailActivity,
            type: String,
            id: String,
            source: String,
            title: String,
            key: String?
        ) {
            // The toast is shown before the download coroutine starts; resolving happens inside
            // StreamDownloader.
            Toast.makeText(activity, "Resolving stream for $title...", Toast.LENGTH_SHORT).show()
            activity.lifecycleScope.launch { StreamDownloader(type, id, activity, title, source, key).run() }
        }

        /**
         * Flips one episode; its saved position is removed in both directions. Example: season
         * null with selectedSeason 2 and episode 4 gives "2_4". The row found by episode number is
         * refreshed, or the whole list when it is not shown.
         */
        @JvmStatic
        fun toggleEpisodeWatched(activity: AddonDetailActivity, video: MetaVideo) {
            val episode = video.episode ?: video.number ?: 0
            val season = video.season ?: activity.selectedSeason
            val episodeId = "${season}_$episode"
            val wasWatched = activity.watchedKeys.contains(episodeId)
            val markWatched = !wasWatched
            if (!wasWatched) {
                activity.watchedKeys.add(episodeId)
                activity.watchedPositions.remove(episodeId)
            } else {
                activity.watchedKeys.remove(episodeId)
                activity.watchedPositions.remove(episodeId)
            }
            activity.lastEpisode = episode
            activity.lastSeason = season
            val position = activity.episodeAdapter.indexOfEpisode(episode)
            if (position >= 0) {
                activity.episodeAdapter.notifyItemChanged(position)
            } else {
                activity.episodeAdapter.notifyDataSetChanged()
            }
            activity.scrollToEpisode(episode)
            val historyKey = "addon_series_${video.id}"
            val seriesId = if (activity.contentId.isBlank()) {
                stripSeriesEpisodeSuffix(video.id, true)
            } else {
                activity.contentId
            }
            // syncProgress runs only after save returns, so the next-up state is read after the
            // change has been saved.
            activity.lifecycleScope.launch {
                with(SeriesResumeSaver(activity, video, season, markWatched, historyKey, seriesId, episode)) { save() }
                activity.syncProgress()
            }
        }

        /**
         * Trailers are searched before the detail's videos, and episodes are skipped. Example: no
         * trailers, with videos [episode, clip "abc"], returns "abc"; null when nothing has a
         * non-blank id.
         */
        @JvmStatic
        fun firstTrailerId(detail: MetaDetail): String? {
            val trailers = detail.trailers ?: emptyList()
            return (trailers + (detail.videos ?: emptyList()))
                .firstOrNull { !it.id.isNullOrBlank() && !it.isEpisode }
                ?.id
        }

        /**
         * Examples: "7.25" gives "7.3", while "0", "-1", "abc" and null give "". String.format
         * uses the default locale, so the separator may be a comma.
         */
        @JvmStatic
        fun formatRating(raw: String?): String {
            if (raw.isNullOrBlank()) return ""
            val numeric = raw.toDoubleOrNull()
            return if (numeric != null && !(numeric <= 0.0)) String.format("%.1f", numeric) else ""
        }

        /**
         * The sequence starts at view itself, so a view counts as its own descendant. It stops at
         * the first parent that is not a View, such as the window root.
         */
        @JvmStatic
        fun isDescendantOf(view: View, parent: View): Boolean {
            val parents = generateSequence(view) { it.parent as? View }
            for (p in parents) {
                if (p === parent) return true
            }
            return false
        }
    }
}
