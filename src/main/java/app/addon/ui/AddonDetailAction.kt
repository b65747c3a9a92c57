/*
 * Runs one of several deferred actions on an AddonDetailActivity, chosen by an integer code:
 * building and binding the detail screen, stopping a download, opening trailers, streams or a
 * random episode, starting a load job, sending playback to a TV, or refreshing playback state. The
 * screen-building path reads the launch intent, prefers cached metadata over intent extras, binds
 * views, wires the adapters, listeners and focus order, then starts an asynchronous metadata load.
 * All state is kept in the activity's fields, which this class reads and writes. Most other codes
 * depend on those fields having been set by code 0 first.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.remote.RemoteDialogs
import app.remote.RemoteStatusFactory
import app.ui.MobileDetailLayoutHelper
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.EpisodeCenterLayoutManager
import tv.mitalin.iptv.ui.addon.SeasonCenterLayoutManager
import tv.mitalin.iptv.ui.common.MobileNonScrollingVerticalLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Extends Lambda with arity 0 and implements () -> Unit, so an instance can be passed anywhere a
 * no-argument callback is expected.
 */
class AddonDetailAction(
    val activity: AddonDetailActivity,
    val action: Int
) : Lambda<Unit>(0), () -> Unit {

    // Always builds the content-initialising action; the bundle is not used.
    constructor(activity: AddonDetailActivity, bundle: Bundle?) : this(activity, 0)

    // The action value selects which of the activity's deferred actions runs.
    override fun invoke() {
        // Codes 1 and 10 share a branch, as do 2 and 3. Any code not listed, such as 11 or a
        // negative value, falls to the else branch, which reloads playback state on the UI thread.
        when (action) {
            0 -> initialiseContent()
            1, 10 -> {
                ChannelHelper.stopDownload(activity)
                Toast.makeText(activity, "Download stopped", Toast.LENGTH_SHORT).show()
            }
            // Reuses the trailer click listener, passing the trailer button as the clicked view,
            // so buttonTrailer must already be assigned by initialiseContent.
            2, 3 -> AddonDetailClickListener(activity, 3).onClick(activity.buttonTrailer)
            4 -> activity.lifecycleScope.launch { AddonDetailLoadJob(activity).run() }
            5 -> {
                // Throws NullPointerException if no episode is currently selected.
                val episode = activity.currentVideo!!
                activity.openEpisodeStreams(episode, false)
            }
            6 -> {
                val episodes = activity.episodes
                // random() throws NoSuchElementException when the episode list is empty.
                activity.openEpisodeStreams(episodes.random(), false)
            }
            // Codes 7 and 8 differ only in the boolean passed to openStreams.
            7 -> activity.openStreams(false)
            8 -> activity.openStreams(true)
            9 -> openRemoteLaunch()
            else -> activity.runOnUiThread { activity.loadPlaybackState(); activity.syncProgress() }
        }
    }

    private fun initialiseContent() {
        with(activity) {
            // Nothing is inflated or bound once the activity is finishing or destroyed.
            if (isFinishing || isDestroyed) return
            // The flag is set before the id check below, so it stays true even when the activity
            // then finishes because the id is missing.
            contentLoaded = true
            setContentView(R.layout.activity_addon_detail)
            // Must follow setContentView so the appearance is applied to the inflated views.
            AddonAppearance.apply(this, android.R.id.content, AddonLayoutStore(this))
            addonRepository = AddonRepository(AddonStore(this))
            addonLayout = AddonLayoutStore(this)
            imageBackdrop = findViewById(R.id.addon_detail_backdrop)
            imageLogo = findViewById(R.id.addon_detail_logo)
            textTitle = findViewById(R.id.addon_detail_title)
            textRating = findViewById(R.id.addon_detail_rating)
            textMeta = findViewById(R.id.addon_detail_meta)
            textCast = findViewById(R.id.addon_detail_cast)
            textDirector = findViewById(R.id.addon_detail_director)
            textSynopsis = findViewById(R.id.addon_detail_synopsis)
            buttonPlay = findViewById(R.id.addon_detail_play)
            buttonLibrary = findViewById(R.id.addon_detail_library)
            buttonWatched = findViewById(R.id.addon_detail_watched)
            buttonTrailer = findViewById(R.id.addon_detail_trailer)
            seasonBarContainer = findViewById(R.id.addon_detail_season_bar)
            recyclerSeasons = findViewById(R.id.addon_detail_seasons)
            recyclerEpisodes = findViewById(R.id.addon_detail_episodes)

            // Without an id the activity finishes and returns, leaving every later field
            // unassigned.
            val id = intent.getStringExtra("extra_addon_id")
            if (id == null) {
                finish()
                return
            }
            // Type resolution: the type extra defaults to "movie", but any series type, a positive
            // target season or episode, or an id that parseSeriesSeasonEpisode accepts forces
            // "series". For example, type "movie" with target season 2 becomes "series".
            var type = intent.getStringExtra("extra_addon_type") ?: "movie"
            val hasSeasonHint = intent.getIntExtra("extra_target_season", -1) > 0 ||
                intent.getIntExtra("extra_target_episode", -1) > 0 ||
                parseSeriesSeasonEpisode(id) != null
            if (isSeriesType(type) || hasSeasonHint) type = "series"
            contentType = type
            // The episode suffix is stripped only for series, so movie ids pass through unchanged.
            contentId = stripSeriesEpisodeSuffix(id, contentType.equals("series", ignoreCase = true))
            // A missing or blank name becomes "Details".
            contentName = intent.getStringExtra("extra_addon_name")?.takeUnless { it.isBlank() } ?: "Details"

            val cachedMeta = AddonMetaCache.get(contentType, contentId)
            // Title fallback: a non-blank cached name, then the raw name extra (not checked for
            // blank), then the content id.
            textTitle.text = cachedMeta?.name?.takeUnless { it.isBlank() }
                ?: intent.getStringExtra("extra_addon_name")
                ?: contentId
            fallbackPoster = cachedMeta?.poster ?: intent.getStringExtra("extra_addon_poster")
            fallbackBackground = cachedMeta?.background ?: intent.getStringExtra("extra_addon_background")
            // Streams are prefetched only for non-series content.
            if (!contentType.equals("series", ignoreCase = true)) {
                prefetchStreams(contentType, contentId)
            }

            val logoUrl = cachedMeta?.logo?.takeUnless { it.isBlank() }
                ?: intent.getStringExtra("extra_addon_logo")
            // Cast is capped at five names and director at two. Seven cached cast names give
            // "Cast: " followed by the first five joined with ", ". An empty list falls back to
            // the extra, then to "".
            val castText = cachedMeta?.castNames?.takeIf { it.isNotEmpty() }?.let {
                "Cast: ${it.take(5).joinToString(", ")}"
            }
                ?: intent.getStringExtra("extra_addon_cast")
                ?: ""
            val directorText = cachedMeta?.directorNames?.takeIf { it.isNotEmpty() }?.let {
                "Director: ${it.take(2).joinToString(", ")}"
            }
                ?: intent.getStringExtra("extra_addon_director")
                ?: ""
            // When cached metadata exists, its formatted line is used and the meta extra is
            // ignored.
            val metaText = cachedMeta?.let {
                AddonMetaFormat.metaLine(
                    it.released,
                    it.year,
                    it.runtime,
                    it.genres
                )
            }
                ?: intent.getStringExtra("extra_addon_meta")
                ?: ""
            // The cache rating lookup receives the cached IMDb rating, or else the rating extra,
            // as its fallback value.
            val ratingText = AddonDetailActivity.formatRating(
                AddonMetaCache.getRating(
                    contentType,
                    contentId,
                    cachedMeta?.imdbRating ?: intent.getStringExtra("extra_addon_rating")
                )
            )
            val synopsisText = cachedMeta?.description?.takeUnless { it.isBlank() }
                ?: intent.getStringExtra("extra_addon_synopsis")
                ?: ""
            AddonMetaFormat.bindMetadataBlock(
                textRating,
                textMeta,
                textCast,
                textDirector,
                textSynopsis,
                ratingText,
                metaText,
                castText,
                directorText,
                synopsisText
            )
            val isMobile = DisplayHelper.isNotTelevision(this)
            // Forced only on non-TV devices in portrait, and then only when a non-blank poster
            // exists or the id contains "tt" anywhere, ignoring case. This is a substring match,
            // not a prefix check.
            val forceLogoHeaderForImdb = isMobile &&
                DisplayHelper.isPortrait(this) &&
                ((fallbackPoster?.isBlank() == false) ||
                    contentId.contains("tt", ignoreCase = true))
            // Set before loadLogo and applyLogoVisibility are called.
            useLogoHeader = forceLogoHeaderForImdb
            loadLogo(logoUrl)
            // On non-TV devices, applyTvLayout runs and touch focus is disabled on all four action
            // buttons.
            if (isMobile) {
                applyTvLayout()
                DisplayHelper.disableTouchFocusRecursive(buttonPlay)
                DisplayHelper.disableTouchFocusRecursive(buttonLibrary)
                DisplayHelper.disableTouchFocusRecursive(buttonWatched)
                DisplayHelper.disableTouchFocusRecursive(buttonTrailer)
            }
            MobileDetailLayoutHelper.loadHeroImage(
                this,
                imageBackdrop,
                contentId,
                fallbackPoster,
                fallbackBackground
            )
            MobileDetailLayoutHelper.applyLogoVisibility(
                this,
                imageLogo,
                textTitle,
                !logoUrl.isNullOrBlank(),
                useLogoHeader
            )
            MobileDetailLayoutHelper.styleMetaTexts(this, textMeta, textCast, textDirector)
            // Visibility follows the layout setting; it is set again after cached metadata is
            // bound below.
            buttonTrailer.visibility = if (addonLayout.detailPageTrailerButtonEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val packageManager = packageManager
            // TV detection here is separate from DisplayHelper: it uses television UI mode, the
            // leanback feature or the television feature.
            val forcesTvLayout = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (forcesTvLayout) {
                val detailPage = findViewById<View>(R.id.addon_detail_page)
                val detailScroll = findViewById<View>(R.id.addon_detail_scroll)
                val rootView = findViewById<View>(android.R.id.content)
                // The scroll view gets the root height, and the page gets the root height plus
                // episodesTranslationPx (dp(230) + dp(28)). For a root height of 1080, the scroll
                // is 1080 and the page is 1080 plus that offset.
                fun applyRootHeight(height: Int) {
                    episodesTranslationPx = dp(230) + dp(28)
                    detailScroll.layoutParams = detailScroll.layoutParams.apply {
                        this.height = height
                    }
                    detailPage.layoutParams = detailPage.layoutParams.apply {
                        this.height = height + episodesTranslationPx
                    }
                    detailPage.requestLayout()
                    // Focus is posted so it is requested after the layout pass just requested.
                    buttonPlay.post { buttonPlay.requestFocus() }
                }
                // If the root is already measured with no pending layout, the height is applied
                // now, and a zero height is skipped. Otherwise, a layout-change listener receives
                // the scroll and page views.
                if (rootView.isLaidOut && !rootView.isLayoutRequested) {
                    val height = rootView.height
                    if (height > 0) applyRootHeight(height)
                } else {
                    rootView.addOnLayoutChangeListener(DetailLayoutChangeListener(this, detailScroll, detailPage))
                }
            }
            // Each season callback builds a new EpisodeActions with codes 4 to 7 and passes the
            // season number through.
            seasonAdapter = SeasonAdapter(
                SeasonNumberAction { EpisodeActions(this, 4).invoke(it) },
                SeasonNumberAction { EpisodeActions(this, 5).invoke(it) },
                SeasonNumberAction { EpisodeActions(this, 6).invoke(it) },
                SeasonNumberAction { EpisodeActions(this, 7).invoke(it) }
            )
            recyclerSeasons.layoutManager = SeasonCenterLayoutManager(this)
            recyclerSeasons.adapter = seasonAdapter
            // Clearing the item animator disables change animations for the season list.
            recyclerSeasons.itemAnimator = null
            // Episode callbacks map to EpisodeActions codes 8, 1, 9 and 0. The last two callbacks
            // cast the results of codes 2 and 3 to Boolean and Int, and either cast throws
            // ClassCastException if the result has a different type.
            episodeAdapter = EpisodeAdapter(
                { EpisodeActions(this, 8).invoke(it) },
                { EpisodeActions(this, 1).invoke(it); true },
                { _, episode -> EpisodeActions(this, 9).invoke(episode) },
                { position, event ->
                    // Up from an episode card goes back to the season chips.
                    if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Reads the adapter's episode list at key time, so a position outside the
                        // list throws.
                        EpisodeActions(this, 0).invoke(episodeAdapter.episodes[position]); true
                    } else false
                },
                { EpisodeActions(this, 2).invoke(it) as Boolean },
                { EpisodeActions(this, 3).invoke(it) as Int }
            )
            // TV devices use a centring layout manager; other devices use a non-scrolling vertical
            // one.
            recyclerEpisodes.layoutManager = if (DisplayHelper.isNotTelevision(this)) {
                MobileNonScrollingVerticalLayoutManager(this, 1)
            } else {
                EpisodeCenterLayoutManager(this)
            }
            recyclerEpisodes.adapter = episodeAdapter
            recyclerEpisodes.itemAnimator = null
            // Display settings are copied to the adapter before any episodes are bound.
            val ratingVisibility = addonLayout.episodeRatingsVisibility
            val dimUnwatchedEpisodes = addonLayout.blurUnwatchedEpisodes
            val useRgb565Images = addonLayout.rgb565Enabled
            episodeAdapter.ratingsVisibility = ratingVisibility
            episodeAdapter.dimUnwatched = dimUnwatchedEpisodes
            episodeAdapter.useRgb565 = useRgb565Images
            // The listener is kept in focusListener as well as being registered on the window's
            // view tree observer.
            val focusChangeListener = FocusChangeListener(this, 0)
            focusListener = focusChangeListener
            window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
            buttonPlay.setOnClickListener(AddonDetailClickListener(this, 0))
            buttonPlay.setOnLongClickListener(AddonDetailLongClickListener(0, this))
            buttonLibrary.setOnClickListener(AddonDetailClickListener(this, 1))
            buttonWatched.setOnClickListener(AddonDetailClickListener(this, 2))
            // Runs once the watched button exists, so its initial state reflects the loaded data.
            updateWatchedButton()
            buttonTrailer.setOnClickListener(AddonDetailClickListener(this, 3))
            // The ← at the top left closes the page, as the search screen's ← does.
            findViewById<View>(R.id.addon_detail_back).setOnClickListener { finish() }
            // Explicit left and right focus chain: Play, Library, Watched, Trailer. Play has no
            // left target and Trailer has no right target set here.
            buttonPlay.nextFocusRightId = R.id.addon_detail_library
            buttonLibrary.nextFocusLeftId = R.id.addon_detail_play
            buttonLibrary.nextFocusRightId = R.id.addon_detail_watched
            buttonWatched.nextFocusLeftId = R.id.addon_detail_library
            buttonWatched.nextFocusRightId = R.id.addon_detail_trailer
            buttonTrailer.nextFocusLeftId = R.id.addon_detail_watched
            // One key listener instance is shared by all four action buttons.
            val keyListener = KeyEventListener(0, this)
            buttonPlay.setOnKeyListener(keyListener)
            buttonLibrary.setOnKeyListener(keyListener)
            buttonWatched.setOnKeyListener(keyListener)
            buttonTrailer.setOnKeyListener(keyListener)
            // Initial focus is requested only on TV devices.
            if (!DisplayHelper.isNotTelevision(this)) {
                buttonPlay.requestFocus()
            }
            // The message view starts hidden and is passed to the metadata loader.
            val loadingMessage = findViewById<TextView>(R.id.addon_detail_message).apply {
                visibility = View.GONE
            }
            // Playback state is loaded before cached metadata and episodes are bound.
            loadPlaybackState()
            // The cache is read again rather than reusing cachedMeta.
            val initialMeta = AddonMetaCache.get(contentType, contentId)
            if (initialMeta != null) {
                detail = initialMeta
                bindDetail(initialMeta)
                // fallbackLogo receives the result of firstTrailerId for the cached metadata.
                fallbackLogo = AddonDetailActivity.firstTrailerId(initialMeta)
                buttonTrailer.visibility = if (addonLayout.detailPageTrailerButtonEnabled) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // Episodes are bound when either the resolved type or the cached metadata's type
                // is series.
                if (contentType.equals("series", ignoreCase = true) || initialMeta.type.equals("series", ignoreCase = true)) {
                    bindEpisodes(initialMeta)
                }
            }
            // The network load is always launched, even when cached metadata was already bound.
            lifecycleScope.launch { MetaDetailLoader(this@with, loadingMessage).load() }
        }
    }

    /**
     * Builds a remote launch request, preferring loaded detail over the fallback name and images.
     * Season and episode come from the current video, otherwise from the intent extras, defaulting
     * to -1. The episode prefers episode, then number. The raw id is passed as the IMDb-style
     * argument only when it starts with "tt"; otherwise null is passed.
     */
    private fun openRemoteLaunch() {
        with(activity) {
            val video = currentVideo
            val req = RemoteStatusFactory.createLaunchRequest(
                this,
                contentType,
                contentId,
                detail?.name ?: contentName,
                detail?.poster ?: fallbackPoster,
                detail?.background ?: fallbackBackground,
                intent.getStringExtra("extra_addon_meta"),
                video?.season ?: intent.getIntExtra("extra_target_season", -1),
                video?.episode ?: video?.number ?: intent.getIntExtra("extra_target_episode", -1),
                intent.getStringExtra("extra_addon_id")?.takeIf { it.startsWith("tt") },
                null
            )
            // The completion callback passed to playOnTv is empty.
            RemoteDialogs.playOnTv(this, req) {}
        }
    }
}
