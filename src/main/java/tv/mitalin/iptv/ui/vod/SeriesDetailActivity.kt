/*
 * Shows the detail screen for one series, behind a parental gate. After the gate passes,
 * setupScreen binds views and fills the header from launch extras. A coroutine then loads the
 * playlist, resolves the series, binds its metadata, checks library state, merges extra info, and
 * finally runs loadEpisodes. loadEpisodes gets episodes either from the XtreamClient streamSource
 * or, for a type 3 playlist with stalkerCredentials, from the Stalker loader. It rebuilds
 * watchedState, picks the target episode, builds the season list and calls showSeason. The mutable
 * fields are shared state: they are read and written by the instance methods and by the companion
 * functions, which take the activity as their first argument.
 */
package tv.mitalin.iptv.ui.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import coil.Coil
import coil.request.ImageRequest
import app.ui.AppearanceHelper
import app.ui.MobileDetailLayoutHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dialog.ParentalGate
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.data.model.SeriesBundle
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.mergedWith
import tv.mitalin.iptv.util.DateTimeParser
import tv.mitalin.iptv.util.DisplayHelper
import app.vod.loadActivePlaylists
import app.vod.EpisodeAdapter
import app.vod.EpisodeComparator
import app.vod.markSeasonWatched
import app.vod.MarkSeriesWatchedAction
import app.vod.markWatchedEpisodes
import app.vod.NextEpisodeChooser
import app.vod.playEpisode
import app.vod.loadResumeEntriesForSeries
import app.vod.SeriesDetailImageListener
import app.vod.fetchSeriesEpisodes
import app.vod.loadStalkerEpisodes
import app.vod.SeriesFetcher
import app.vod.MetaLookup
import app.vod.PlaylistSeriesLoader
import app.vod.SeriesDetailCallbacks
import app.vod.SeriesDetailClickListener
import app.addon.ui.AddonDetailLongClickListener
import app.remote.RemoteDialogs
import app.remote.RemoteStatusFactory
import tv.mitalin.iptv.data.CatalogueCache
import app.vod.SeriesRatingLoader
import app.vod.SeriesResumeRemainingLoader
import app.vod.SeriesSavedCheck
import app.vod.loadWatchedEpisodes
import app.addon.ui.DeferredUiRunnable
import app.addon.ui.SeasonAdapter

/**
 * Series detail screen: metadata, seasons and episodes.
 */
class SeriesDetailActivity : HostActivity() {

    /**
     * All view fields are lateinit and are assigned only in setupScreen, which runs after the
     * parental gate passes. Reading one earlier throws UninitializedPropertyAccessException, which
     * is why onConfigurationChanged and updateWatchedButton check isInitialized first.
     */
    lateinit var imageBackdrop: ImageView
    lateinit var imageLogo: ImageView
    lateinit var textTitle: TextView
    lateinit var textRating: TextView
    lateinit var textMeta: TextView
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    lateinit var textSynopsis: TextView
    lateinit var remainingRow: LinearLayout
    lateinit var textRemaining: TextView
    lateinit var progressRemaining: ProgressBar
    lateinit var textReleaseDate: TextView
    lateinit var progressBar: ProgressBar
    lateinit var buttonPlay: TextView
    lateinit var buttonMyList: TextView
    lateinit var buttonWatched: TextView
    lateinit var textEpisodeCount: TextView
    lateinit var recyclerSeasons: RecyclerView
    lateinit var recyclerEpisodes: RecyclerView

    /**
     * Both adapters are created in setupScreen; loadEpisodes and showSeason replace their items
     * and notify them.
     */
    lateinit var seasonAdapter: SeasonAdapter
    lateinit var episodeAdapter: EpisodeAdapter

    /**
     * Stays null until resolveSeries succeeds; playEpisode, castTargetEpisode and downloadEpisode
     * return early while it is null.
     */
    var series: SeriesItem? = null
    /**
     * Comes from extra_playlist_id, or from the first matching playlist that resolveSeries finds
     * when no id was given.
     */
    var playlist: PlaylistEntity? = null
    /**
     * Non-null only for type 0 playlists, because createStreamSource returns null for any other
     * type. Outside the Stalker path, loadEpisodes returns early without it.
     */
    var streamSource: XtreamClient? = null
    /**
     * Parsed from extra_stalker_item_json. Together with a type 3 playlist it switches
     * playEpisode, resumeContentId and loadEpisodes onto the Stalker path.
     */
    var stalkerCredentials: CatalogItem? = null
    /**
     * Built from the extra_stalker_module extra, falling back to "series" when that extra is
     * missing or blank.
     */
    var catalogCache: Library? = null
    /**
     * Keyed by (season, episode number). In each value, first holds the season reference and
     * second the episode reference. The Stalker playback path requires second to be non-null.
     */
    val stalkerLinks = LinkedHashMap<Pair<Int, Int>, Pair<CatalogItem?, CatalogItem?>>()
    /**
     * Guards the Stalker path so that a second tap cannot launch another playback while one is
     * opening; it is set before the coroutine starts.
     */
    var playbackOpening = false
    var seasons: List<Season> = emptyList()
    /**
     * Holds every season's episodes after the parental filter; showSeason picks out one season at
     * a time.
     */
    var episodes: List<SeriesEpisode> = emptyList()
    /**
     * Starts at 1. selectSeason ignores a request for the season already selected, but
     * loadEpisodes sets this field directly and calls showSeason itself.
     */
    var selectedSeason = 1
    var inLibrary = false
    /**
     * Recomputed by updateWatchedButton; markSeriesWatched reads it to decide whether to mark or
     * unmark.
     */
    var allEpisodesWatched = false
    /**
     * Set in bindSeries. When true on a portrait phone, displayMetadata shows the text title
     * instead of loading the logo.
     */
    var useLogoTitle = false
    var pendingExtra: String? = null
    /**
     * showSeason scrolls to pendingScrollEpisode only when it shows previousSeason; for any other
     * season it scrolls to episode 1.
     */
    var previousSeason = -1
    var pendingScrollEpisode = -1
    /**
     * A value of -1 means no next-up episode was chosen; the play label and the remaining row both
     * check for values above 0.
     */
    var targetSeason = -1
    var targetEpisode = -1
    /**
     * Keyed by seriesEpisodeKey, with true meaning watched. A key that is missing counts as not
     * watched in updateWatchedButton's all-watched test.
     */
    var watchedState = LinkedHashMap<String, Boolean>()
    /**
     * Cleared in loadEpisodes. When the user marks an episode, its entry here is removed.
     */
    val pendingWatchUpdates = LinkedHashMap<String, Int>()
    /**
     * Used on TV only, so that repeated show or hide requests in the same state do not restart the
     * slide animation.
     */
    var episodesPanelShown = false
    /**
     * 160dp converted to pixels; for example, a density of 2.0 gives 320 px of upward slide.
     */
    var slideDistance = 0

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
            // A configuration change can arrive before the gate has run setupScreen, so the layout
            // is reapplied only once the views exist.
            if (this::recyclerEpisodes.isInitialized) applyTvLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is in effect before any view is
        // inflated.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
        }

        // Nothing is inflated until the gate passes; if access is never granted, setupScreen never
        // runs.
        ParentalGate.checkAccess(this, "series") { setupScreen() }
    }

    /** Binds the views, lists and buttons, then loads the series, its seasons and episodes. */
    fun setupScreen() {
        setContentView(R.layout.activity_series_detail)
        imageBackdrop = findViewById(R.id.imageBackdrop)
        imageLogo = findViewById(R.id.imageLogo)
        textTitle = findViewById(R.id.textTitle)
        textRating = findViewById(R.id.textRating)
        textMeta = findViewById(R.id.textMeta)
        textCast = findViewById(R.id.textCast)
        textDirector = findViewById(R.id.textDirector)
        textSynopsis = findViewById(R.id.textSynopsis)
        remainingRow = findViewById(R.id.remainingRow)
        textRemaining = findViewById(R.id.textRemaining)
        progressRemaining = findViewById(R.id.progressRemaining)
        textReleaseDate = findViewById(R.id.textReleaseDate)
        progressBar = findViewById(R.id.progressBar)
        buttonPlay = findViewById(R.id.buttonPlay)
        buttonMyList = findViewById(R.id.buttonMyList)
        buttonWatched = findViewById(R.id.buttonWatched)
        textEpisodeCount = findViewById(R.id.textEpisodeCount)
        recyclerSeasons = findViewById(R.id.recyclerSeasons)
        recyclerEpisodes = findViewById(R.id.recyclerEpisodes)
        // Computed once here; initialiseContentLayoutScroll reuses it as the slide offset.
        slideDistance = (resources.displayMetrics.density * 160).toInt()

        // The season adapter receives four SeriesDetailCallbacks instances that differ only in
        // their integer argument.
        seasonAdapter = SeasonAdapter(
            SeriesDetailCallbacks(this, 2),
            SeriesDetailCallbacks(this, 3),
            SeriesDetailCallbacks(this, 4),
            SeriesDetailCallbacks(this, 5),
        )
        recyclerSeasons.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerSeasons.adapter = seasonAdapter
        // Each episode callback wraps a SeriesDetailCallbacks call. Two results are cast, to
        // Boolean and to Int, to match the adapter's parameter types.
        episodeAdapter = EpisodeAdapter(
            { SeriesDetailCallbacks(this, 6)(it) },
            { SeriesDetailCallbacks(this, 8)(it) },
            { SeriesDetailCallbacks(this, 7)(it) },
            { SeriesDetailCallbacks(this, 9)(it) as Boolean },
            { SeriesDetailCallbacks(this, 0)(it) },
            { SeriesDetailCallbacks(this, 1)(it) as Int },
        )
        recyclerEpisodes.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerEpisodes.adapter = episodeAdapter

        buttonPlay.setOnClickListener(SeriesDetailClickListener(this, 0))
        // A long press offers the play choices: from the start, on the paired TV, mark all, shuffle.
        buttonPlay.setOnLongClickListener(AddonDetailLongClickListener(2, this))
        buttonMyList.setOnClickListener(SeriesDetailClickListener(this, 1))
        buttonWatched.setOnClickListener { markSeriesWatched() }
        // The safe calls let layouts without a trailer or back button skip wiring them.
        findViewById<View>(R.id.buttonTrailer)?.setOnClickListener(SeriesDetailClickListener(this, 3))
        findViewById<View>(R.id.seriesDetailBackButton)?.setOnClickListener { finish() }

        // An absent extra gives 0, which resolveSeries then searches for like any other id.
        val seriesId = intent.getIntExtra("extra_series_id", 0)
        // The header is filled from the launch extras straight away, so the screen shows a title
        // before any loading finishes.
        displayMetadata(intent.getStringExtra("extra_name").orEmpty(), intent.getStringExtra("extra_logo"))
        textSynopsis.text = intent.getStringExtra("extra_synopsis").orEmpty()
        stalkerCredentials = ChannelHelper.parseStalkerItem(intent.getStringExtra("extra_stalker_item_json"))
        catalogCache = Library(intent.getStringExtra("extra_stalker_module")?.takeIf { it.isNotBlank() } ?: "series", emptyList())
        applyTvLayout()
        buttonPlay.requestFocus()

        lifecycleScope.launch {
            // The playlist must be loaded before resolveSeries runs, because resolveSeries reads
            // activity.playlist and searches every playlist only when no id is known.
            val playlistId = intent.getLongExtra("extra_playlist_id", 0L)
            if (playlistId > 0L) {
                playlist = withContext(Dispatchers.IO) { AppDatabase.getInstance(this@SeriesDetailActivity).playlistDao().getById(playlistId) }
                playlist?.let { streamSource = createStreamSource(it) }
            }
            val item = resolveSeries(this@SeriesDetailActivity, seriesId)
            // When no series can be resolved, the screen closes instead of showing an empty detail
            // page.
            if (item == null) {
                finish()
                return@launch
            }
            series = item
            // The series is bound twice: first the catalogue item, for a quick display, then the
            // item merged with the fuller info from loadSeriesInfo.
            bindSeries(this@SeriesDetailActivity, item)
            refreshLibraryState(this@SeriesDetailActivity, item)
            loadSeriesInfo(this@SeriesDetailActivity, item)?.let {
                series = it
                bindSeries(this@SeriesDetailActivity, it)
            }
            // loadEpisodes gets the merged series when info was found, otherwise the plain item.
            loadEpisodes(this@SeriesDetailActivity, series ?: item)
        }
    }

    fun initialiseContentLayoutScroll(show: Boolean) {
        val isTv = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

        // On non-TV devices the episode row is always shown and never animated, whatever show is.
        if (!isTv) {
            recyclerEpisodes.visibility = View.VISIBLE
            recyclerEpisodes.alpha = 1f
            return
        }

        if (episodesPanelShown == show) return
        episodesPanelShown = show

        val container = findViewById<View>(R.id.contentLayout)
        // The list is made visible before sliding up. When hiding, visibility is left as it is
        // here, and the end action receives show.
        if (show) recyclerEpisodes.visibility = View.VISIBLE

        // Slide the content up to reveal the episode row, or back down to hide it
        container.animate()
            .translationY(if (show) -slideDistance.toFloat() else 0f)
            .setDuration(250)
            .withEndAction(DeferredUiRunnable(2, this, show))
            .start()
    }

    fun displayMetadata(nameLabel: String, logoPath: String?) {
        textTitle.text = nameLabel
        // A portrait phone showing a poster uses the plain text title and skips loading the logo.
        if (useLogoTitle && DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        // A path that is blank after trimming counts as no logo and takes the text-title branch.
        val normalized = logoPath?.trim()?.takeIf { it.length > 0 }
        if (normalized != null) {
            textTitle.visibility = View.GONE
            // The logo is INVISIBLE rather than GONE while loading, so it keeps its space;
            // SeriesDetailImageListener gets the load result.
            imageLogo.visibility = View.INVISIBLE
            Coil.imageLoader(imageLogo.context).enqueue(
                ImageRequest.Builder(imageLogo.context)
                    .data(normalized)
                    .target(imageLogo)
                    .crossfade(false)
                    .listener(SeriesDetailImageListener(this))
                    .build()
            )
        } else {
            imageLogo.setImageDrawable(null)
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
        }
    }

    fun markSeriesWatched() {
        // An empty list leaves the button unchanged.
        if (episodes.isEmpty()) return
        val markWatched = !allEpisodesWatched
        // Marking skips unreleased episodes, but unmarking clears every episode. If every episode
        // is unreleased, marking does nothing at all.
        val targets = if (markWatched) episodes.filterNot { isUnreleased(it) } else episodes
        if (!markWatched || targets.isNotEmpty()) {
            // The timestamp is in seconds, and the same value is used for every episode in this
            // batch.
            val updatedAt = System.currentTimeMillis() / 1000
            targets.forEach { episode ->
                val key = seriesEpisodeKey(episode)
                watchedState[key] = markWatched
                pendingWatchUpdates.remove(key)
            }
            // Local state and the UI change first; persistence happens afterwards in the launched
            // MarkSeriesWatchedAction.
            episodeAdapter.notifyDataSetChanged()
            updateWatchedButton()
            lifecycleScope.launch { MarkSeriesWatchedAction(this@SeriesDetailActivity, markWatched, targets, updatedAt).run() }
        }
    }

    fun playDefaultEpisode(continueFromLastPosition: Boolean) {
        // Uses the next-up target when it is present in the list, otherwise the first episode in
        // load order, which is not sorted; it does nothing when the list is empty.
        val episode = episodes.firstOrNull { it.season == targetSeason && it.episodeNum == targetEpisode }
            ?: episodes.firstOrNull() ?: return
        playEpisode(episode, continueFromLastPosition)
    }

    /** Plays the episode playDefaultEpisode would pick on the paired TV. */
    fun castTargetEpisode() {
        val show = series ?: return
        // Needs a playlist for the server URL, type and username of the request, so it returns
        // quietly without one.
        val currentPlaylist = playlist ?: return
        val episode = episodes.firstOrNull { it.season == targetSeason && it.episodeNum == targetEpisode }
            ?: episodes.firstOrNull() ?: return
        RemoteDialogs.playOnTv(
            this,
            RemoteStatusFactory.createSeriesRequest(
                this, currentPlaylist.serverUrl, currentPlaylist.type, currentPlaylist.username,
                show.seriesId, show.name, episode.season, episode.episodeNum, episode.episodeId, episode.title,
                episode.posterUrl ?: show.posterUrl, show.backdropUrl, episode.plot ?: show.plot,
                episode.containerExtension, null,
            ),
            null,
        )
    }

    /** Plays one of the released episodes, picked at random. */
    fun playRandomEpisode() {
        // Returns quietly when no released episode exists.
        val episode = episodes.filterNot { isUnreleased(it) }.randomOrNull() ?: return
        playEpisode(episode)
    }

    fun playEpisode(episode: SeriesEpisode, continueFromLastPosition: Boolean = false) {
        val show = series ?: return
        val currentPlaylist = playlist
        val credentials = stalkerCredentials

        // Every case except a type 3 playlist with stalker credentials takes this direct-URL path.
        if (currentPlaylist == null || currentPlaylist.type != 3 || credentials == null) {
            // For example, series 42 season 2 episode 5 gives "series_42_2_5"; downloadEpisode
            // builds the same id.
            val contentId = "series_${show.seriesId}_${episode.season}_${episode.episodeNum}"
            val recording = RecordingStore(this).findRecordingByContentId(contentId)
            // A local recording is used only if its file still exists; otherwise the URL is built
            // by streamSource. With neither, nothing plays.
            val streamUrl = recording?.takeIf { java.io.File(it.filePath).exists() }?.let { android.net.Uri.fromFile(java.io.File(it.filePath)).toString() }
                ?: streamSource?.buildSeriesEpisodeUrl(episode.episodeId, episode.containerExtension)
                ?: return

            // The playback origin is stored under the exact stream URL before the player starts,
            // together with the episode's classification or, failing that, the series
            // classification.
            PlaybackOriginStore(this).saveOrigin(
                streamUrl,
                PlaybackAuthorisation.Origin(
                    playlistId = playlist?.id,
                    classification = episode.classification ?: series?.classification
                )
            )

            val playlistId = playlist?.id ?: 0L
            val seriesTitle = show.name
            // Some fields fall back from episode to series: the poster, the synopsis (when the
            // episode plot is blank) and the classification stored above.
            val launchIntent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
                this,
                streamUrl,
                contentId,
                seriesTitle,
                episode.posterUrl ?: show.posterUrl,
                show.backdropUrl,
                rating = formatRating(show.rating),
                meta = AddonMetaFormat.continueWatchingMetaLine(
                    episode.season,
                    episode.episodeNum,
                    episode.title,
                    show.name,
                    show.genre?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() },
                    when {
                        // The series runtime, in minutes, takes priority over the episode
                        // duration; for example, an episode of 2700 seconds gives "45m".
                        show.runtime > 0 -> "${show.runtime}m"
                        episode.durationSecs > 0 -> "${episode.durationSecs / 60}m"
                        else -> null
                    },
                    show.year?.toString()
                ),
                cast = show.cast?.takeUnless { it.isBlank() }?.let { "Cast: $it" },
                director = show.director?.takeUnless { it.isBlank() }?.let { "Director: $it" },
                synopsis = episode.plot?.takeUnless { it.isBlank() } ?: show.plot,
                mediaType = "series",
                addonId = "series:$playlistId:${show.seriesId}:${episode.season}:${episode.episodeNum}",
                season = episode.season,
                episode = episode.episodeNum,
                episodeTitle = episode.title,
                episodeThumbnail = episode.posterUrl ?: show.posterUrl,
                imdbId = show.imdbId,
                tmdbId = show.tmdbId
            ).apply {
                if (continueFromLastPosition) {
                    putExtra("extra_addon_player_start_from_zero", true)
                }
            }

            startActivity(launchIntent)
            return
        }

        // A Stalker playback that is already opening blocks further requests.
        if (playbackOpening) return
        // Without a stored link for this (season, episode) pair, or without an episode reference
        // in it, nothing plays.
        val links = stalkerLinks[episode.season to episode.episodeNum] ?: return
        val episodeRef = links.second ?: return

        playbackOpening = true
        // The old label is kept and passed to the overload so that it can be restored after
        // "Opening...".
        val originalText = buttonPlay.text
        buttonPlay.text = "Opening..."

        lifecycleScope.launch {
            // Hands off to the eight-argument playEpisode overload inside the lifecycle coroutine.
            playEpisode(
                currentPlaylist,
                credentials,
                links.first,
                episodeRef,
                show,
                episode,
                continueFromLastPosition,
                originalText,
            )
        }
    }

    fun selectSeason(season: Int) {
        // Selecting the season that is already shown does nothing, which avoids redrawing the
        // list.
        if (season == selectedSeason) return
        selectedSeason = season
        // Only the old and new season chips are refreshed.
        seasonAdapter.setSelectedSeason(season)

        val isTv = (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // On non-TV devices the season chip row is scrolled so that the chosen season is visible.
        if (!isTv) {
            val position = seasonAdapter.indexOfSeason(season)
            MobileDetailLayoutHelper.scrollListToPosition(recyclerSeasons, position)
        }

        showSeason(season)
    }

    fun showSeason(season: Int) {
        // Filters the full episode list to this season and sorts it with EpisodeComparator(0)
        // before handing it to the adapter.
        val episodesForSeason = episodes.filter { it.season == season }.sortedWith(EpisodeComparator(0))
        episodeAdapter.episodes = episodesForSeason
        episodeAdapter.notifyDataSetChanged()

        // Returning to previousSeason restores pendingScrollEpisode; any other season starts at
        // episode 1. An episode number not in the list falls back to position 0.
        val targetEpisodeNumber = if (season == previousSeason && pendingScrollEpisode > 0) {
            pendingScrollEpisode
        } else 1
        val savedFocusPosition = episodeAdapter.indexOfEpisode(targetEpisodeNumber).takeIf { it >= 0 } ?: 0

        // Only on TV is the episode row scrolled to the saved position.
        if (!DisplayHelper.isNotTelevision(this)) {
            val rv: RecyclerView? = recyclerEpisodes
            if (rv != null && savedFocusPosition >= 0 && savedFocusPosition < episodeAdapter.episodes.size) {
                rv.scrollToPosition(savedFocusPosition)
            }
        }

        // For example, with a density of 2.0 and a width of 1920, landscape cards are 595 px wide
        // and 436 px tall (460 minus 24). A portrait phone 1080 px wide gets 820 px cards.
        val density = resources.displayMetrics.density
        val miniCardHeight = (230 * density).toInt()
        val screenWidth = resources.displayMetrics.widthPixels
        val miniItemWidth = if (DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)) {
            (screenWidth * 0.76f).toInt()
        } else {
            (screenWidth * 0.31f).toInt().coerceAtLeast(200)
        }
        val miniItemHeight = (miniCardHeight - (12 * density).toInt()).coerceAtLeast(1)

        episodeAdapter.itemWidth = miniItemWidth
        episodeAdapter.itemHeight = miniItemHeight

        // On TV the method stops here. On other devices the list is set up as non-scrolling and
        // shown when the season has episodes.
        if (!DisplayHelper.isNotTelevision(this)) {
            return
        }

        MobileDetailLayoutHelper.setupNonScrollingList(recyclerEpisodes)
        if (episodesForSeason.isNotEmpty()) {
            initialiseContentLayoutScroll(true)
            recyclerEpisodes.visibility = View.VISIBLE
        }
    }

    fun updateReleaseAndProgress() {
        // Without a next-up episode in the list, the remaining-time row is hidden.
        val nextUp = episodes.firstOrNull { it.season == targetSeason && it.episodeNum == targetEpisode }
        if (nextUp == null) {
            remainingRow.visibility = View.GONE
            return
        }
        val key = resumeContentId(nextUp)
        // The loader receives the same content id that resume entries are stored under, so it can
        // find this episode's progress.
        lifecycleScope.launch(block = SeriesResumeRemainingLoader(this, key))
    }

    fun episodeKey(episode: SeriesEpisode): String = seriesEpisodeKey(episode)

    fun resumeContentId(episode: SeriesEpisode): String {
        val currentPlaylist = playlist
        val credentials = stalkerCredentials
        // On the Stalker path the key is built from the playlist, the item, the season reference
        // and the episode reference, falling back to episodeId when no link exists.
        if (currentPlaylist != null && currentPlaylist.type == 3 && credentials != null) {
            val links = stalkerLinks[episode.season to episode.episodeNum]
            val seasonRef = links?.first
            val episodeRef = links?.second
            return "series_stalker_" + ChannelHelper.buildStalkerKey(
                currentPlaylist.id,
                credentials.id,
                seasonRef?.id,
                if (episodeRef != null) episodeRef.id else episode.episodeId
            )
        }
        // For example, series 42 season 2 episode 5 gives "series_42_2_5".
        return "series_${episode.seriesId}_${episode.season}_${episode.episodeNum}"
    }

    fun updatePlayButtonLabel() {
        val season = targetSeason
        val episode = targetEpisode
        // For example, target season 2 and episode 5 give "S2 E5" in the play label; otherwise the
        // plain play text is shown.
        buttonPlay.text = if (season > 0 && episode > 0) {
            getString(R.string.play_episode_fmt, "S$season E$episode")
        } else {
            getString(R.string.play)
        }
    }

    fun updateWatchedButton() {
        if (!::buttonWatched.isInitialized) return
        // An empty episode list never counts as all watched, so the button then offers to mark
        // them.
        allEpisodesWatched = episodes.isNotEmpty() && episodes.all { watchedState[seriesEpisodeKey(it)] == true }
        val compact = DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)
        buttonWatched.text = if (allEpisodesWatched) "✓ Watched" else if (compact) "Watched" else "Mark Watched"
    }

    fun updateLibraryButton() {
        val compact = DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)
        buttonMyList.text = if (compact) {
            // Portrait phones use the short labels; other devices use the string resources.
            if (inLibrary) "✓ Library" else "+ Library"
        } else {
            if (inLibrary) getString(R.string.in_my_list) else getString(R.string.add_to_my_list)
        }
    }

    fun scrollToEpisode(episodeNumber: Int) {
        // Recording the episode here also lets a later showSeason of previousSeason scroll back to
        // it.
        pendingScrollEpisode = episodeNumber
        val focusTask = Runnable { episodeAdapter.focusItem(episodeAdapter.indexOfEpisode(episodeNumber)) }
        // The focus task runs twice, once right away and once 120 ms later, in case the items are
        // not laid out on the first try.
        recyclerEpisodes.post(focusTask)
        // Retry once layout has settled
        recyclerEpisodes.postDelayed(focusTask, 120L)
    }

    fun isUnreleased(episode: SeriesEpisode): Boolean {
        // The default argument passed to isDateAfter is true only when at least one episode in the
        // list has a non-blank release date.
        val customExtras = episodes.any { !it.releaseDate.isNullOrBlank() }
        return DateTimeParser.isDateAfter(episode.releaseDate, default = customExtras)
    }

    fun createStreamSource(entity: PlaylistEntity): XtreamClient? {
        // Only type 0 playlists get a client; all other types return null.
        if (entity.type != 0) return null
        val settings = PlaylistSettingsStore(this).getSettings(entity.id)
        // Trailing slashes are stripped from the server URL, the password is decrypted, and the
        // user agent and backup hosts come from the per-playlist settings.
        return XtreamClient(
            entity.serverUrl.trimEnd('/'),
            entity.username,
            SecureStringStore.decrypt(this, entity.password),
            settings.userAgent,
            settings.backupHosts
        )
    }

    private fun isTelevisionUiMode(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the UI mode or the leanback or television system features counts as TV.
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    fun applyTvLayout() {
        // The mobile detail layout is applied only when not in TV mode; on TV this method does
        // nothing.
        if (!isTelevisionUiMode()) {
            MobileDetailLayoutHelper.setupMobileDetailLayout(
                this,
                findViewById<ViewGroup>(android.R.id.content),
                findViewById<ViewGroup>(R.id.episodeActionRow),
                findViewById<LinearLayout>(R.id.contentLayout),
                recyclerEpisodes,
                recyclerSeasons,
                textSynopsis
            )
        }
    }

    /**
     * The companion functions take the activity explicitly and read and write its public fields.
     */
    companion object {
        const val DEFAULT_ITEM_ID = 0

        fun episodeKey(episode: SeriesEpisode) = seriesEpisodeKey(episode)

        /**
         * For example, "42_2_5". The key holds no playlist id, so watchedState entries are shared
         * by every playlist with the same series id.
         */
        @JvmStatic
        fun seriesEpisodeKey(episode: SeriesEpisode) =
            "${episode.seriesId}_${episode.season}_${episode.episodeNum}"

        /**
         * Fills the header, the metadata block and the hero image from one SeriesItem.
         * displayMetadata runs once before and once after useLogoTitle is recomputed, so the
         * second call sees the new value.
         */
        @JvmStatic
        fun bindSeries(activity: SeriesDetailActivity, item: SeriesItem) {
            activity.displayMetadata(item.name, item.logoUrl)
            // A "Cast:" or "Director:" prefix is added only when the text does not already start
            // with it; blank or null text becomes "".
            val cast = item.cast?.takeUnless { it.isBlank() }
                ?.let { if (!it.startsWith("Cast:")) "Cast: $it" else it } ?: ""
            val director = item.director?.takeUnless { it.isBlank() }
                ?.let { if (!it.startsWith("Director:")) "Director: $it" else it } ?: ""
            AddonMetaFormat.bindMetadataBlock(
                activity.textRating,
                activity.textMeta,
                activity.textCast,
                activity.textDirector,
                activity.textSynopsis,
                formatRating(item.rating),
                formatMetaLine(item.year, item.runtime * 60, item.genre),
                cast,
                director,
                item.plot ?: ""
            )

            // Only ids that start with "tt", in any case, trigger the rating loader.
            val imdbId = item.imdbId?.trim()?.takeIf { it.startsWith("tt", ignoreCase = true) }
            if (imdbId != null) {
                activity.lifecycleScope.launch { SeriesRatingLoader(activity, imdbId, item).load() }
            }

            val compact = DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)
            // A blank series poster falls back to the extra_poster launch extra.
            val posterUrl = item.posterUrl?.takeUnless { it.isBlank() }
                ?: activity.intent.getStringExtra("extra_poster")
            activity.useLogoTitle = compact && !posterUrl.isNullOrBlank()
            activity.displayMetadata(item.name, item.logoUrl)
            MobileDetailLayoutHelper.loadHeroImage(
                activity, activity.imageBackdrop, item.tmdbId.toString(), posterUrl, item.backdropUrl
            )
            MobileDetailLayoutHelper.applyLogoVisibility(
                activity, activity.imageLogo, activity.textTitle, !item.logoUrl.isNullOrBlank(), activity.useLogoTitle
            )
            MobileDetailLayoutHelper.styleMetaTexts(activity, activity.textMeta, activity.textCast, activity.textDirector)
        }

        @JvmStatic
        suspend fun loadEpisodes(activity: SeriesDetailActivity, item: SeriesItem) {
            // Loads, filters and ranks the episodes, then sets every piece of episode state, the
            // seasons and the selection. The steps are ordered: watchedState must be complete
            // before the next-up choice, and the target episode must be set before the season
            // selection and showSeason.
            val playlist = activity.playlist
            val credentials = activity.stalkerCredentials
            val bundle: SeriesBundle? = if (playlist != null && playlist.type == 3 && credentials != null) {
                null
            } else {
                // Outside the Stalker path there is nothing to fetch without a client, so the
                // method returns and the episode UI stays unfilled.
                val client = activity.streamSource ?: return
                try {
                    withContext(Dispatchers.IO) { fetchSeriesEpisodes(client, item) }
                } catch (e: Exception) {
                    // A failed fetch counts as no bundle, which gives an empty episode list and no
                    // seasons.
                    null
                }
            }

            // Stalker portals provide seasons and episodes through their own catalogue
            val stalkerResult = if (playlist != null && playlist.type == 3 && credentials != null) {
                runCatching {
                    withContext(Dispatchers.IO) { loadStalkerEpisodes(activity, playlist, credentials, item.seriesId) }
                }.getOrNull()
            } else {
                null
            }

            // The parental filter applies only to the bundle list; episodes supplied by
            // stalkerResult are used as they are.
            val episodes = stalkerResult?.second ?: (bundle?.episodes ?: emptyList()).filter { episode ->
                val parentalControl = ParentalControl(activity)
                // The classification falls back from the episode, to the bundle's series info, to
                // the loaded series.
                val classification = episode.classification
                    ?: bundle?.info?.classification
                    ?: activity.series?.classification
                parentalControl.allows(classification)
            }
            activity.episodes = episodes

            val database = AppDatabase.getInstance(activity)
            val playlistId = activity.playlist?.id ?: 0L
            val resumeEntries = withContext(Dispatchers.IO) {
                loadResumeEntriesForSeries(database, item, playlistId, playlist)
            }
            // Pending updates are dropped before the resume entries are applied.
            activity.pendingWatchUpdates.clear()
            // markWatchedEpisodes gets the current time in seconds.
            val now = System.currentTimeMillis() / 1000
            val watchedDao = database.watchedEpisodeDao()
            withContext(Dispatchers.IO) {
                markWatchedEpisodes(resumeEntries, episodes, activity, watchedDao, item, now, playlistId, playlist)
            }

            // Watched records are read for the active profile, which defaults to "Default" when
            // none is saved.
            val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            val watched = withContext(Dispatchers.IO) {
                activity.loadWatchedEpisodes(watchedDao, item, episodes, profile)
            }
            val entities = watched.first
            val extraKeys = watched.second
            // The map is rebuilt from the stored entities. Extra keys count as watched only when
            // the entities have no entry for them, so a stored false wins.
            activity.watchedState = LinkedHashMap(entities.associate { it.contentId to it.watched })
            for (key in extraKeys) {
                if (!activity.watchedState.containsKey(key)) {
                    activity.watchedState[key] = true
                }
            }

            val sortedEpisodes = episodes.sortedWith(compareBy<SeriesEpisode>({ it.season }, { it.episodeNum }))
            // Only keys marked true are passed as watched.
            val nextUp = NextEpisodeChooser.pickNextEpisode(
                episodes,
                activity.watchedState.filterValues { it }.keys,
                AddonLayoutStore(activity).nextUpFromFurthestEpisode
            )

            val seasonExtra = activity.intent.getIntExtra("extra_target_season", -1)
            var episodeExtra = activity.intent.getIntExtra("extra_target_episode", -1)
            // A season in the intent overrides next-up. A missing episode then takes next-up's
            // episode number even from another season, so season 3 with next-up S2E4 targets S3E4;
            // with no next-up it takes episode 1.
            if (seasonExtra > 0) {
                activity.targetSeason = seasonExtra
                if (episodeExtra <= 0) {
                    episodeExtra = nextUp?.episodeNum ?: 1
                }
                activity.targetEpisode = episodeExtra
            } else {
                activity.targetSeason = nextUp?.season ?: -1
                activity.targetEpisode = nextUp?.episodeNum ?: -1
            }

            val knownSeasons = stalkerResult?.first ?: bundle?.seasons ?: emptyList()
            // Only seasons that have episodes are listed, in ascending order, so episodes in
            // seasons 2, 1 and 2 give [1, 2]. Known metadata is used when the numbers match;
            // otherwise a "Season N" entry with 0 is created.
            val seasonList = sortedEpisodes.map { it.season }.distinct().sorted().map { number ->
                knownSeasons.firstOrNull { it.seasonNumber == number }
                    ?: Season(number, "Season $number", 0)
            }
            activity.seasons = seasonList
            activity.seasonAdapter.items = seasonList
            activity.seasonAdapter.notifyDataSetChanged()

            // With no seasons this falls back to targetSeason. When neither is positive,
            // selectedSeason keeps its current value.
            val initialSeason = activity.seasons.firstOrNull()?.seasonNumber ?: activity.targetSeason
            if (initialSeason > 0) {
                val seasonNumber = activity.targetSeason.takeIf { it > 0 } ?: initialSeason
                activity.selectedSeason = seasonNumber
                activity.seasonAdapter.setSelectedSeason(seasonNumber)
            }
            // Setting previousSeason to the selection and pendingScrollEpisode to the target makes
            // showSeason scroll to the target episode, or to episode 1.
            activity.previousSeason = activity.selectedSeason
            activity.pendingScrollEpisode = activity.targetEpisode.takeIf { it > 0 } ?: 1

            // TV uses a plain scrollToPosition; other devices use the mobile helper.
            val seasonPosition = activity.seasonAdapter.indexOfSeason(activity.selectedSeason)
            if (seasonPosition >= 0) {
                if (!activity.isTelevisionUiMode()) {
                    MobileDetailLayoutHelper.scrollListToPosition(activity.recyclerSeasons, seasonPosition)
                } else {
                    activity.recyclerSeasons.scrollToPosition(seasonPosition)
                }
            }
            // Called directly rather than through selectSeason, whose same-season check would skip
            // the first display.
            activity.showSeason(activity.selectedSeason)
            activity.updatePlayButtonLabel()
            activity.updateReleaseAndProgress()
        }

        /**
         * Finds the series by id, either in the given playlist or by searching all active
         * playlists, and otherwise may build a placeholder from the launch extras.
         */
        @JvmStatic
        suspend fun resolveSeries(activity: SeriesDetailActivity, seriesId: Int): SeriesItem? {
            val repository = CatalogueCache(activity)
            // The extra is read again in case the database lookup in setupScreen produced no
            // playlist.
            val playlistId = activity.playlist?.id ?: activity.intent.getLongExtra("extra_playlist_id", 0L)
            if (playlistId <= 0L) {
                // No playlist known: search every available playlist for the series
                val candidates = withContext(Dispatchers.IO) { loadActivePlaylists(activity) }
                // Playlists are tried in order. The first one containing the id becomes the
                // activity's playlist, and its stream source is created at the same time.
                for (candidate in candidates) {
                    @Suppress("UNCHECKED_CAST")
                    val seriesList = withContext(Dispatchers.IO, PlaylistSeriesLoader(repository, candidate, null) as suspend CoroutineScope.() -> List<SeriesItem>?)
                    val found = seriesList?.firstOrNull { it.seriesId == seriesId }
                    if (found != null) {
                        activity.playlist = candidate
                        activity.streamSource = activity.createStreamSource(candidate)
                        return found
                    }
                }
                return null
            }

            val seriesList = withContext(Dispatchers.IO) { repository.loadSeries(playlistId) }
            val found = seriesList?.firstOrNull { it.seriesId == seriesId }
            if (found != null) return found

            val name = activity.intent.getStringExtra("extra_name")
                ?.takeUnless { it.isBlank() || it.equals("Details", ignoreCase = true) }
            // Without a name, a placeholder is built only when the series list came back null and
            // the current playlist is type 0; in every other case the result is null.
            if (name == null) {
                if (seriesList != null) return null
                val current = activity.playlist
                if (current == null || current.type != 0) return null
            }
            // Build a placeholder from the launch extras
            val title = name ?: "Series #$seriesId"
            val poster = activity.intent.getStringExtra("extra_poster")
            val synopsis = activity.intent.getStringExtra("extra_synopsis") ?: ""
            val background = activity.intent.getStringExtra("extra_background")
            val logo = activity.intent.getStringExtra("extra_logo")
            val rating = activity.intent.getStringExtra("extra_rating")
            return SeriesItem(
                seriesId,
                title,
                poster,
                "",
                synopsis,
                rating = rating,
                backdropUrl = background,
                logoUrl = logo
            )
        }

        @JvmStatic
        suspend fun loadSeriesInfo(activity: SeriesDetailActivity, item: SeriesItem): SeriesItem? {
            // Without a playlist, no extra info is looked up and the caller keeps its first
            // binding.
            val current = activity.playlist ?: return null
            val repository = CatalogueCache(activity)
            val info = withContext(Dispatchers.IO) { MetaLookup.loadSeriesInfo(repository, activity.streamSource, current.id, item.seriesId, item.name, null, item) }
            // The lookup result is merged into the item, and the merged item becomes the new
            // series.
            return item.mergedWith(info)
        }

        @JvmStatic
        fun markSeasonWatched(activity: SeriesDetailActivity, season: Int, watched: Boolean) {
            // Works like markSeriesWatched, limited to one season. When there is nothing to
            // change, the state and the adapter are left untouched.
            val seasonEpisodes = activity.episodes.filter { it.season == season }
            val targets = if (watched) seasonEpisodes.filterNot { activity.isUnreleased(it) } else seasonEpisodes
            if (targets.isEmpty()) return
            val updatedAt = System.currentTimeMillis() / 1000
            for (episode in targets) {
                val key = seriesEpisodeKey(episode)
                activity.watchedState[key] = watched
                activity.pendingWatchUpdates.remove(key)
            }
            activity.episodeAdapter.notifyDataSetChanged()
            activity.lifecycleScope.launch {
                // The targets are copied into a new list before being handed to the coroutine.
                activity.markSeasonWatched(watched, season, ArrayList(targets), updatedAt)
            }
        }

        @JvmStatic
        suspend fun refreshLibraryState(activity: SeriesDetailActivity, item: SeriesItem) {
            val current = activity.playlist
            // For example, playlist 7 and series 42 give "vod_series_7_42"; without a playlist the
            // key is "series_42".
            val libraryKey = if (current != null) {
                "vod_series_${current.id}_${item.seriesId}"
            } else {
                "series_${item.seriesId}"
            }
            activity.inLibrary = withContext(Dispatchers.IO) { SeriesSavedCheck(activity, libraryKey, item).isSaved() }
            // The library button is refreshed only after the saved check returns.
            activity.updateLibraryButton()
        }

        @JvmStatic
        fun downloadEpisode(activity: SeriesDetailActivity, episode: SeriesEpisode, record: Boolean) {
            // Needs both a stream client and a loaded series; otherwise nothing happens and no
            // toast is shown.
            val client = activity.streamSource ?: return
            val show = activity.series ?: return
            val streamUrl = client.buildSeriesEpisodeUrl(episode.episodeId, episode.containerExtension)
            val userAgent = activity.playlist
                ?.let { PlaylistSettingsStore(activity).getSettings(it.id).userAgent }
                ?.takeUnless { it.isBlank() }
            // A User-Agent header is sent only when the playlist settings hold a non-blank value.
            val headers = userAgent?.let { mapOf("User-Agent" to it) }
            val titleSuffix = episode.title?.takeUnless { it.isBlank() }?.let { " - $it" } ?: ""
            // For example, "Show S2E5 - Pilot", or "Show S2E5" when the title is blank.
            val displayTitle = "${show.name} S${episode.season}E${episode.episodeNum}$titleSuffix"
            // Uses the same id format that playEpisode passes to
            // RecordingStore.findRecordingByContentId.
            val contentId = "series_${show.seriesId}_${episode.season}_${episode.episodeNum}"
            ChannelHelper.startDownload(
                activity,
                url = streamUrl,
                title = displayTitle,
                contentId = contentId,
                contentType = "series",
                posterUrl = episode.posterUrl ?: show.posterUrl,
                headers = headers,
                isRecording = record
            )
            Toast.makeText(
                activity,
                (if (record) "Recording " else "Downloading ") + displayTitle + "...",
                Toast.LENGTH_SHORT
            ).show()
        }

        @JvmStatic
        fun refreshNextUp(activity: SeriesDetailActivity) {
            // Recomputes the target from watchedState alone; unlike loadEpisodes, it ignores the
            // intent's season and episode extras.
            val watchedKeys = activity.watchedState.filterValues { it }.keys
            val nextUp = NextEpisodeChooser.pickNextEpisode(
                activity.episodes,
                watchedKeys,
                AddonLayoutStore(activity).nextUpFromFurthestEpisode
            )
            activity.targetSeason = nextUp?.season ?: -1
            activity.targetEpisode = nextUp?.episodeNum ?: -1
            activity.updatePlayButtonLabel()
            activity.updateReleaseAndProgress()
            activity.updateWatchedButton()
        }

        @JvmStatic
        fun formatMetaLine(year: Int?, runtimeSecs: Int, genre: String?): String {
            // Joins the year, the runtime and the genre, leaving out parts that are absent. For
            // example, 2019, 5700 seconds and Drama give "2019  •  1h 35m  •  Drama".
            val parts = ArrayList<String>()
            if (year != null) {
                parts.add(year.toString())
            }
            if (runtimeSecs > 0) {
                val hours = runtimeSecs / 3600
                // 3600 seconds gives "1h 0m", and 2700 seconds gives "45m".
                val minutes = runtimeSecs % 3600 / 60
                parts.add(if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m")
            }
            genre?.takeUnless { it.isBlank() }?.let { parts.add(it) }
            return parts.joinToString("  \u2022  ")
        }

        @JvmStatic
        fun formatRating(rating: String?): String {
            if (rating != null) {
                // Text that is not a number, and values of zero or below, give "". For example,
                // "7.46" gives "7.5", formatted in the default locale.
                val value = rating.toDoubleOrNull()
                if (value != null && !(value <= 0.0)) {
                    return String.format("%.1f", value)
                }
            }
            return ""
        }

        @JvmStatic
        fun isInViewChain(view: View, target: View): Boolean {
            // Walks up from the view itself through its View parents. It returns true when the
            // target is the view or one of its ancestors, and stops at the first parent that is
            // not a View.
            for (current in generateSequence(view) { it.parent as? View }) {
                if (current === target) return true
            }
            return false
        }
    }
}
