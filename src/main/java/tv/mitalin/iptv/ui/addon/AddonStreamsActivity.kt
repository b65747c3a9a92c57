/*
 * Shows, for one title or episode, the streams that the add-ons return, lets the user narrow them
 * to one provider and plays the chosen stream. Streams enter through showStreams, which applies
 * the Dolby Vision and torrent-only filters, builds the provider row and fills the stream adapter;
 * autoPlayCandidate may then start a stream at once. playStream either resolves a torrent-only
 * stream in a coroutine, or remembers the choice under the key "addon_<type>_<id>" and opens the
 * add-on player or an external one. The flags playbackLaunched, autoplayDone and streamsShown
 * control whether autoplay runs, whether focus is restored on resume and whether the list
 * reappears when the loading overlay hides.
 */
package tv.mitalin.iptv.ui.addon

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.AddonLogoListener
import app.addon.ui.AddonStreamCallback
import app.addon.ui.AddonStreamsLambda
import app.addon.ui.ExternalSubtitlePlayer
import app.addon.ui.FilterAdapter
import app.addon.ui.ProviderItem
import app.addon.ui.StreamAdapter
import app.addon.ui.StreamResolveTask
import app.addon.ui.StreamsScrollRunnable
import app.addon.ui.SubtitlesLoader
import app.dialog.ParentalGate
import app.host.HostActivity
import app.tracking.DispatchLambda2
import app.ui.AppearanceHelper
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.AddonSubtitle
import tv.mitalin.iptv.addon.isPlayableWithDebrid
import tv.mitalin.iptv.addon.isTorrentOnly
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.VodLoadingOverlay

/**
 * Lists the streams that the enabled add-ons offer for one title (or one episode), grouped by
 * provider, and plays the chosen one in the add-on player or an external player. The screen is
 * set up by [DispatchLambda2] kind 5 once the parental gate lets it through; autoplay picks a
 * stream on its own unless manual selection is forced.
 */
class AddonStreamsActivity : HostActivity() {
    lateinit var addonRepository: AddonRepository
    lateinit var textTitle: TextView
    lateinit var imageLogo: ImageView
    lateinit var textEpisode: TextView
    lateinit var textRating: TextView
    lateinit var textMeta: TextView
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    lateinit var textSynopsis: TextView
    lateinit var imageBackdrop: ImageView
    lateinit var recyclerProviders: RecyclerView
    lateinit var recyclerStreams: RecyclerView
    lateinit var loadingLayout: View
    lateinit var textNoStreams: TextView
    lateinit var streamsContentLayout: View
    lateinit var vodLoadingOverlay: VodLoadingOverlay
    var vodLoadingStep: TextView? = null
    var vodLoadingSubStep: TextView? = null
    lateinit var providerAdapter: FilterAdapter
    lateinit var streamAdapter: StreamAdapter

    /**
     * Compared with "series" without regard to case everywhere below; any other value is handled
     * as a movie.
     */
    var contentType: String = "movie"
    var contentId: String = ""
    var metaId: String = ""
    var contentName: String = ""
    /**
     * -1 means no season or episode; the header and the overlay label only show them when both are
     * above 0.
     */
    var season: Int = -1
    var episode: Int = -1
    /**
     * Set by playStream; it blocks autoplay in showStreams and makes onResume restore the focused
     * stream.
     */
    var playbackLaunched = false
    /**
     * Set before the first autoplay attempt, so a later showStreams call does not autoplay even
     * when the first pick was null.
     */
    var autoplayDone = false
    var isSeries = false
    var startFromZero = false
    var startProgress: Float = -1f
    var resumePositionMs: Long = 0L
    /**
     * Passed to findRememberedStream as the asked-for URL and overwritten with the URL of each
     * stream that is played.
     */
    var preferredStreamUrl: String? = null
    /**
     * Index into streams whose add-on name decides which provider showStreams focuses.
     */
    var streamFocus: Int = 0

    /** Poster URL (intent extra, else the meta poster). */
    var fallbackTitle: String? = null
    /** Backdrop URL. */
    var fallbackImageUrl: String? = null
    var episodeTitle: String? = null
    var episodeThumbnail: String? = null
    var posterLabel: String? = null
    var infoTitle: String? = null
    var titleOverride: String? = null
    var logoUrl: String? = null
    var metaGenres: String? = null
    var metaYear: String? = null
    var metaRuntime: String? = null
    var metaRating: String? = null
    var synopsis: String? = null
    /** IMDB id of the title. */
    var extraLabel: String? = null
    /** TMDB id of the title, 0 when unknown. */
    var extraFlags: Int = 0

    var metaJob: Job? = null
    /**
     * Makes hideVodLoading do nothing unless showVodLoading ran first.
     */
    var loadingOverlayShown = false
    /**
     * The filtered list from showStreams; streamAdapter.streams holds the subset for the selected
     * provider.
     */
    var streams: List<AddonStream> = emptyList()
    var streamsShown = false
    /**
     * Index within the adapter's current list, not within streams; saved as "picker_stream_focus".
     */
    var focusedStreamIndex = 0
    var needsRefresh = false
    var lastAddonName: String? = null
    /**
     * True between a scroll request in focusStream and the posted focus attempt that follows it.
     */
    var scrollPending = false
    /**
     * Null until loadSubtitleExtras finishes, and also when it fails; mergeSubtitles treats null
     * as an empty list.
     */
    var subtitleExtras: List<AddonSubtitle>? = null
    /** The provider the stream list is filtered to; null shows every provider. */
    var selectedProvider: String? = null

    /**
     * An episode's thumbnail is used in place of the title's poster.
     */
    val contentPosterUrl: String? get() = episodeThumbnail ?: fallbackTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the first views inflated already use
        // it.
        AppearanceHelper.applyTheme(this, AppearanceHelper.settings(this).theme)
        super.onCreate(savedInstanceState)
        // All view and adapter setup happens inside the gate's callback, so the lateinit fields
        // stay unset until access is granted; onResume checks streamAdapter for this reason.
        ParentalGate.checkAccess(this, "addons") { DispatchLambda2(this, 5, savedInstanceState).invoke() }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the player puts focus back on the stream that was played.
        if (playbackLaunched && ::streamAdapter.isInitialized) recyclerStreams.post { AddonStreamsLambda(this, 0).invoke() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The values are kept under "picker_" keys; the focus is saved from focusedStreamIndex,
        // not from streamFocus.
        outState.putString("picker_content_id", contentId)
        outState.putBoolean("picker_playback_launched", playbackLaunched)
        outState.putString("picker_preferred_stream", preferredStreamUrl)
        outState.putInt("picker_stream_focus", focusedStreamIndex)
        outState.putInt("picker_season", season)
        outState.putInt("picker_episode", episode)
        outState.putString("picker_episode_title", episodeTitle)
        outState.putString("picker_episode_thumb", episodeThumbnail)
    }

    fun loadLogo(url: String?) {
        // With no logo the text title shows instead; with one, the title is hidden while Coil
        // loads the image into imageLogo.
        if (url.isNullOrBlank()) {
            imageLogo.visibility = View.GONE
            textTitle.visibility = View.VISIBLE
            return
        }
        imageLogo.visibility = View.VISIBLE
        textTitle.visibility = View.GONE
        Coil.imageLoader(this).enqueue(
            ImageRequest.Builder(this).data(url).target(imageLogo).listener(AddonLogoListener(this)).build()
        )
    }

    /** "S2 E5 · Title" for an episode, hidden for a movie. */
    fun updateEpisodeHeader() {
        // Example: type "Series", season 2, episode 5 and title "Pilot" give "S2 E5 · Pilot"; a
        // blank title gives "S2 E5".
        if (!contentType.equals("series", ignoreCase = true) || season <= 0 || episode <= 0) {
            textEpisode.visibility = View.GONE
            return
        }
        val label = "S$season E$episode" + (episodeTitle?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: "")
        textEpisode.text = label
        textEpisode.visibility = View.VISIBLE
    }

    fun showLoadingState() {
        loadingLayout.visibility = View.VISIBLE
        textNoStreams.visibility = View.GONE
        // INVISIBLE rather than GONE, so the list keeps its space in the layout while hidden.
        streamsContentLayout.visibility = View.INVISIBLE
    }

    /** Shows the full-screen loading overlay with the title's artwork while a stream is picked. */
    fun showVodLoading(step: String?, subStep: String?) {
        loadingOverlayShown = true
        loadingLayout.visibility = View.GONE
        streamsContentLayout.visibility = View.INVISIBLE
        // Example: "Name" for season 2, episode 5 becomes "Name  S2E5"; a movie keeps only the
        // name.
        val label = buildString {
            append(titleOverride ?: contentName)
            if (contentType.equals("series", ignoreCase = true) && season > 0 && episode > 0) {
                append("  S").append(season).append("E").append(episode)
            }
        }
        // Artwork preference: logo, then backdrop, then episode thumbnail, then poster.
        vodLoadingOverlay.setMetadata(logoUrl ?: fallbackImageUrl ?: episodeThumbnail ?: fallbackTitle, posterLabel, label)
        (vodLoadingStep ?: vodLoadingOverlay.findViewById(R.id.step_message))?.text = step.orEmpty()
        (vodLoadingSubStep ?: vodLoadingOverlay.findViewById(R.id.step_detail))?.text = subStep.orEmpty()
        // The flag passed is true only when a step message is given.
        vodLoadingOverlay.show(!step.isNullOrBlank())
    }

    fun hideVodLoading() {
        if (!loadingOverlayShown) return
        loadingOverlayShown = false
        vodLoadingOverlay.hide()
        // The list only comes back if streams were already shown; hiding the overlay before any
        // arrive leaves it hidden.
        if (streamsShown) streamsContentLayout.visibility = View.VISIBLE
    }

    fun onMetaLoaded() {
        updateEpisodeHeader()
    }

    /** Phones and tablets show the backdrop dimmed behind the list. */
    fun onMetaLoadedNonTv() {
        imageBackdrop.alpha = 0.35f
    }

    fun applyMobileLayout() {
        textSynopsis.maxLines = 3
        imageBackdrop.alpha = 0.35f
    }

    /**
     * Fills the provider and stream lists. Torrent-only streams are hidden when the filter is on
     * or no debrid provider is active; autoplay then picks a stream when it is still allowed.
     */
    fun showStreams(all: List<AddonStream>) {
        val store = AddonStore(this)
        // Dolby Vision and torrent-only streams are dropped only when the store's matching filter
        // is on.
        val visible = all.filter { s ->
            if (s.isDolbyVision && store.filterDolbyVision) return@filter false
            if (s.isTorrentOnly && store.filterTorrentOnly) return@filter false
            true
        }
        // From here on, indexes such as streamFocus refer to this filtered list.
        streams = visible
        streamsShown = true
        loadingLayout.visibility = View.GONE
        // Nothing left after filtering: the overlay is closed and the empty message replaces the
        // list.
        if (visible.isEmpty()) {
            hideVodLoading()
            streamsContentLayout.visibility = View.GONE
            textNoStreams.visibility = View.VISIBLE
            return
        }
        textNoStreams.visibility = View.GONE
        // Blank or missing add-on names are dropped and repeats collapsed in first-seen order;
        // names A, B, A, null give the entries All, A, B.
        showProviders(visible.mapNotNull { it.addonName?.takeIf { n -> n.isNotBlank() } }.distinct().map { ProviderItem(it) })
        applyProviderFilter()
        // Autoplay is tried once per screen and never after a stream was played from here.
        if (!autoplayDone && !playbackLaunched) {
            autoplayDone = true
            val pick = autoPlayCandidate(visible)
            if (pick != null) {
                playStream(pick, true)
                // The overlay stays up; playStream, or the resolve task for torrents, takes it
                // from here.
                return
            }
        }
        hideVodLoading()
        streamsContentLayout.visibility = View.VISIBLE
        // An out-of-range streamFocus gives null.
        val focusAddon = streams.getOrNull(streamFocus)?.addonName
        AddonStreamCallback(this, 0).invoke(focusAddon)
    }

    /** "All" first, then one entry per provider. */
    fun showProviders(providers: List<ProviderItem>) {
        // The leading entry has a null value, which matches selectedProvider being null for All.
        providerAdapter.items = listOf(ProviderItem(null)) + providers
        providerAdapter.selectedValue = selectedProvider
        providerAdapter.notifyDataSetChanged()
        // providers does not include All, so a single provider hides the row.
        recyclerProviders.visibility = if (providers.size > 1) View.VISIBLE else View.GONE
    }

    fun onProviderChanged(provider: String?) {
        // Picking the provider already selected changes nothing, so focus is not reset.
        if (provider == selectedProvider) return
        selectedProvider = provider
        providerAdapter.selectedValue = provider
        providerAdapter.notifyDataSetChanged()
        applyProviderFilter()
        // The filtered list starts again from its first row; the scroll is posted so it runs after
        // the adapter change.
        focusedStreamIndex = 0
        recyclerStreams.post(StreamsScrollRunnable(this, 0))
    }

    private fun applyProviderFilter() {
        val provider = selectedProvider
        // An exact name match; streams without a name only appear under All.
        streamAdapter.streams = if (provider == null) streams else streams.filter { it.addonName == provider }
        streamAdapter.notifyDataSetChanged()
    }

    fun focusStream(index: Int, immediate: Boolean) {
        // Out-of-range indexes, including any index on an empty list, are ignored.
        if (index < 0 || index >= streamAdapter.itemCount) return
        focusedStreamIndex = index
        // A holder only exists for a row that is currently bound on screen, in which case focus
        // moves at once.
        val holder = recyclerStreams.findViewHolderForAdapterPosition(index)
        if (holder != null) {
            holder.itemView.requestFocus()
            return
        }
        scrollPending = true
        // Otherwise the list scrolls first and focus is tried again on the next frame; if the row
        // is still not bound then, focus stays where it was.
        if (immediate) recyclerStreams.scrollToPosition(index) else recyclerStreams.smoothScrollToPosition(index)
        recyclerStreams.post {
            scrollPending = false
            recyclerStreams.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
        }
    }

    /**
     * Autoplay order: the stream asked for by URL, a remembered choice (last link, binge group,
     * stream profile), then the configured mode ("first" playable, or the first whose text
     * matches the regex). "manual" picks nothing.
     */
    fun autoPlayCandidate(candidates: List<AddonStream>): AddonStream? {
        val playback = AddonPlaybackStore(this)
        // Only streams that isPlayableWithDebrid accepts can be picked; none of them means no
        // autoplay.
        val playable = candidates.filter { it.isPlayableWithDebrid(this) }
        if (playable.isEmpty()) return null
        val contentKey = "addon_${contentType}_$contentId"
        // For a series, the key with the episode suffix stripped lets a choice carry over to other
        // episodes.
        val seriesKey = if (contentType.equals("series", ignoreCase = true)) stripSeriesEpisodeSuffix(contentId) else null
        // A remembered or asked-for stream wins over the configured mode.
        playback.findRememberedStream(playable, contentKey, seriesKey, preferredStreamUrl, isSeries)?.let { return it }
        // The source is "all" or an add-on name; a name with no matching stream falls back to
        // every playable one.
        val pool = when (playback.streamAutoPlaySource) {
            "all" -> playable
            else -> playable.filter { it.addonName.equals(playback.streamAutoPlaySource, ignoreCase = true) }.ifEmpty { playable }
        }
        // Any mode other than "first" or "regex", such as "manual", picks nothing.
        return when (playback.streamAutoPlayMode) {
            "first" -> pool.first()
            "regex" -> {
                // An invalid pattern gives null, so nothing autoplays rather than failing.
                val regex = runCatching { Regex(playback.streamAutoPlayRegex, RegexOption.IGNORE_CASE) }.getOrNull()
                    ?: return null
                // The match runs over name, title, description and filename joined with spaces, so
                // a pattern such as "1080p" can hit any of them.
                pool.firstOrNull { s ->
                    regex.containsMatchIn(listOfNotNull(s.name, s.title, s.description, s.behaviorHints?.filename).joinToString(" "))
                }
            }
            else -> null
        }
    }

    /**
     * Plays [stream]. A torrent-only stream is first resolved through the active debrid
     * provider (none configured: a notice). The choice is remembered for autoplay, then the
     * internal add-on player or an external player opens.
     */
    fun playStream(stream: AddonStream, isPrefetched: Boolean = false) {
        // Without a URL only a torrent-only stream can still be played, through the debrid path.
        if (stream.url.isNullOrBlank()) {
            if (stream.isTorrentOnly) {
                if (!stream.isPlayableWithDebrid(this)) {
                    hideVodLoading()
                    Toast.makeText(this, "This stream needs a debrid provider (Add-on settings)", Toast.LENGTH_LONG).show()
                    return
                }
                showVodLoading("Resolving stream", stream.addonName)
                // The resolve task gets the add-on name, or "debrid" when there is none, as its
                // label.
                lifecycleScope.launch { StreamResolveTask(this@AddonStreamsActivity, stream, isPrefetched, stream.addonName ?: "debrid") }
                return
            }
            Toast.makeText(this, "This stream can't be played here", Toast.LENGTH_LONG).show()
            return
        }
        val playback = AddonPlaybackStore(this)
        val contentKey = "addon_${contentType}_$contentId"
        val seriesKey = if (contentType.equals("series", ignoreCase = true)) stripSeriesEpisodeSuffix(contentId) else null
        // The choice is stored before the player starts, so autoplay and onResume find it on
        // return.
        playback.rememberStreamSelection(contentKey, seriesKey, stream)
        playbackLaunched = true
        preferredStreamUrl = stream.url
        // indexOf gives -1 when the stream is not in the current provider subset; that becomes 0.
        focusedStreamIndex = streamAdapter.streams.indexOf(stream).coerceAtLeast(0)
        val intent = buildPlayerIntent(stream)
        if (playback.playerPreference == "external") {
            val external = Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(stream.url), "video/*")
                .putExtra("title", titleOverride ?: contentName)
            lifecycleScope.launch {
                if (playback.externalPlayerForwardSubtitles) {
                    ExternalSubtitlePlayer(this@AddonStreamsActivity, stream, playback, external).play()
                } else {
                    // runCatching turns a missing video app into a notice instead of a crash.
                    runCatching { startActivity(external) }.onFailure {
                        Toast.makeText(this@AddonStreamsActivity, "Install a video player to use external playback.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Runs straight away, before the launched coroutine starts the external player.
            hideVodLoading()
            return
        }
        startActivity(intent)
        hideVodLoading()
    }

    /** The add-on player intent with the title's metadata and the other streams as fallbacks. */
    fun buildPlayerIntent(stream: AddonStream): Intent {
        // Subtitle add-on results are only included if loadSubtitleExtras has already finished.
        val subtitles = mergeSubtitles(stream.subtitles, subtitleExtras)
        val subtitleUrls = ArrayList(subtitles.map { it.url })
        // The fallbacks come from the adapter's current provider subset and include the chosen
        // stream itself; streams without a URL are left out.
        val candidates = streamAdapter.streams.filter { !it.url.isNullOrBlank() }
        return AddonPlayerActivity.createIntent(
            this, stream.url.orEmpty(), "addon_${contentType}_$contentId", titleOverride ?: contentName,
            fallbackTitle, fallbackImageUrl, posterLabel, metaGenres, metaYear, metaRuntime, metaRating, synopsis,
            contentType, contentId, season, episode, episodeTitle, episodeThumbnail, extraLabel, extraFlags,
        ).apply {
            putExtra("extra_addon_player_stream_label", stream.headline)
            putExtra("extra_addon_player_stream_addon_name", stream.addonName)
            // The request headers are copied into a HashMap so they can be stored as a
            // serializable extra.
            stream.behaviorHints?.proxyHeaders?.request?.let { putExtra("extra_addon_player_request_headers", HashMap(it)) }
            putExtra("extra_addon_player_subtitles", subtitleUrls)
            // Parallel to the subtitle URLs, index for index; a missing language becomes "".
            putStringArrayListExtra("extra_addon_player_subtitle_langs", ArrayList(subtitles.map { it.lang.orEmpty() }))
            // The three candidate lists are parallel, so entry i of each describes the same
            // stream.
            putStringArrayListExtra("extra_addon_player_candidate_urls", ArrayList(candidates.map { it.url.orEmpty() }))
            putStringArrayListExtra("extra_addon_player_candidate_labels", ArrayList(candidates.map { it.headline }))
            putStringArrayListExtra("extra_addon_player_candidate_addons", ArrayList(candidates.map { it.addonName.orEmpty() }))
            putExtra("extra_addon_player_start_from_zero", startFromZero)
            putExtra("extra_addon_player_resume_percent", startProgress)
            putExtra("extra_addon_player_resume_percent_updated_unix", resumePositionMs)
        }
    }

    /** The stream's own subtitles first, then the subtitle add-ons' ones; each URL once. */
    fun mergeSubtitles(own: List<AddonSubtitle>?, extras: List<AddonSubtitle>?): List<AddonSubtitle> =
        (own.orEmpty() + extras.orEmpty()).distinctBy { it.url }

    /** Loads the subtitle add-ons' subtitles for this title in the background. */
    fun loadSubtitleExtras() {
        lifecycleScope.launch {
            // A failing load is stored as null, the same as no extra subtitles.
            val subs = runCatching { SubtitlesLoader(this@AddonStreamsActivity).invoke(this) }.getOrNull()
            // The result is dropped if the screen is already closing.
            if (!isFinishing) subtitleExtras = subs
        }
    }

    fun removeProvider(provider: String?, hide: Boolean) {
        if (provider == null) return
        // With hide false no stream is removed and the provider row is only rebuilt.
        streams = streams.filter { it.addonName != provider || !hide }
        showProviders(streams.mapNotNull { it.addonName?.takeIf { n -> n.isNotBlank() } }.distinct().map { ProviderItem(it) })
        // If the removed provider was selected, the list goes back to All.
        if (selectedProvider == provider) onProviderChanged(null) else applyProviderFilter()
    }

    /** Forgets the remembered link of this title when it is the given stream's. */
    fun removeLink(stream: AddonStream) {
        val playback = AddonPlaybackStore(this)
        val contentKey = "addon_${contentType}_$contentId"
        // Only removed when the stored URL is this stream's, so another remembered link is kept.
        if (playback.getLastLink(contentKey)?.first == stream.url) playback.removeLastLink(contentKey)
    }

    fun shareStream(stream: AddonStream) {
        // Falls back to the external URL; with neither there is nothing to share.
        val url = stream.url ?: stream.externalUrl ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // runCatching keeps a missing share target from crashing the screen.
        runCatching { startActivity(Intent.createChooser(send, stream.headline)) }
    }

    /** Remembers the stream as this title's link without playing it. */
    fun moveLink(stream: AddonStream) {
        // A stream without a URL cannot be remembered, so nothing happens.
        val url = stream.url ?: return
        AddonPlaybackStore(this).setLastLink("addon_${contentType}_$contentId", url)
    }

    /** Opens the provider picker; its choice filters the stream list. */
    fun showFilterDialog(stream: AddonStream) {
        // Index 0 is null for All, so which maps straight onto names.
        val names = listOf<String?>(null) + streams.mapNotNull { it.addonName }.distinct()
        val labels = names.map { it ?: "All" }.toTypedArray()
        android.app.AlertDialog.Builder(this)
            .setTitle(stream.addonName ?: contentName)
            .setItems(labels) { _, which -> onProviderChanged(names[which]) }
            .show()
    }

    companion object {
        /** One decimal in the default locale; blank, non-numeric or non-positive gives "". */
        @JvmStatic
        fun formatRating(raw: String?): String {
            // Examples: "8" gives "8.0", "0" and "-1" give "", "abc" gives "".
            if (raw.isNullOrBlank()) return ""
            val numeric = raw.toDoubleOrNull() ?: return ""
            return if (numeric > 0.0) String.format("%.1f", numeric) else ""
        }

        /** Downloads the stream for offline playback, or records it when [record] is set. */
        @JvmStatic
        fun recordOrDownload(activity: AddonStreamsActivity, stream: AddonStream, title: String, poster: String?, record: Boolean) {
            val url = stream.url
            // Refused when the stream has no URL or a recording is already running.
            if (url.isNullOrBlank() || RecordingService.isRunning) {
                Toast.makeText(activity, "Cannot create download stream", Toast.LENGTH_LONG).show()
                return
            }
            ChannelHelper.startDownload(
                activity, null, url, title, poster, "addon_${activity.contentType}_${activity.contentId}",
                "addon", stream.addonName, null, stream.behaviorHints?.proxyHeaders?.request, 0L, 0, 0L, record,
            )
            // The notice wording follows record, even though startDownload is called the same way
            // in both cases.
            Toast.makeText(activity, (if (record) "Recording started: " else "Download started: ") + title, Toast.LENGTH_SHORT).show()
        }
    }
}
