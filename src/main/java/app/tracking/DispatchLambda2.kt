/*
 * Packs many unrelated zero-argument callbacks into one Function0 class. The integer kind picks
 * the body that invoke runs, and primary and secondary hold the two values that body casts back to
 * the types it expects. The three secondary constructors fix the kind and argument order for three
 * of the callbacks, and every other kind is built through the primary constructor. Callers must
 * therefore pass values whose runtime types match that kind's casts, or invoke throws
 * ClassCastException. Kinds 0 and 1 post JSON with OkHttp and return the HTTP status code, and
 * kind 2 applies remote text commands to the focused field and returns a result. The other kinds
 * drive screen actions and return Unit.
 */
package app.tracking

import app.addon.ui.StreamsLoader
import app.addon.ui.StreamAdapter
import app.addon.ui.AddonStreamCallback
import tv.mitalin.iptv.ui.addon.CenterLinearLayoutManager
import tv.mitalin.iptv.ui.addon.ActivityCenterLayoutManager
import app.addon.ui.AddonStreamsLoader
import app.addon.ui.FilterAdapter
import app.addon.ui.StreamPrefetchAction
import app.ui.DialogHelper
import app.ui.StorageRoot
import app.epg2.ChannelMenu
import app.epg2.EpgGuideDialog
import app.home.channels.RemoteLiveTuneCoroutine
import app.login.RestoreSessionTask
import app.organiser.loadPlaylist
import app.search.ChannelViewHolder
import app.search.SearchRowsAdapter
import app.remote.PairingController
import app.remote.PendingRemoteLiveTune
import app.remote.RemoteControlHandler
import app.remote.RemoteTextRequest
import androidx.lifecycle.lifecycleScope
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.gson.JsonObject
import java.io.File
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.addon.StremioClient
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.SeriesRecording
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.data.RecordingScheduler
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.PlayerTransitionHelper

/**
 * Zero-argument callbacks of several screens sharing one class: [kind] selects the body
 * that [invoke] runs on the captured [primary] and [secondary] values.
 */
class DispatchLambda2(
    val primary: Any?,
    val kind: Int,
    val secondary: Any?,
) : Function0<Any?> {

    /** kind 26: runs [refresh], then reloads the recordings list. */
    constructor(refresh: () -> Unit, activity: RecordingsActivity) : this(refresh, 26, activity)

    /** kind 14: marks the recording prompt as seen, then runs [syncTv]. */
    constructor(prefs: SharedPreferences, syncTv: () -> Unit) : this(prefs, 14, syncTv)

    /** kind 18: focuses the category named [groupName] in the home screen's category list. */
    constructor(groupName: String?, activity: TvHomeActivity) : this(activity, 18, groupName)

    /**
     * Dispatches on kind. Any value without its own branch, including anything outside 0 to 28,
     * falls into the final else, so an unknown kind casts primary to ChannelViewHolder instead of
     * being ignored.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val url = primary as HttpUrl
                val payload = secondary as String
                // Posts the caller's already serialized JSON string as the body. execute runs the
                // call synchronously and blocks the calling thread until the response or a failure
                // arrives.
                val rb = Request.Builder().url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(payload.toRequestBody(ScrobbleSync.JSON))
                    .build()
                // use closes the response once its status code is read, even for error codes, and
                // that Int is what invoke returns. A network failure surfaces as an IOException
                // from execute, not as a code.
                return ScrobbleSync.httpClient.newCall(rb).execute().use { it.code }
            }
            1 -> {
                val url = primary as HttpUrl
                val metadata = secondary as JsonObject
                // Sends the same request as kind 0, except that the JsonObject is first serialized
                // here with the shared Gson instance, on whichever thread runs the callback.
                val json = ScrobbleSync.gson.toJson(metadata)
                val rb = Request.Builder().url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(json.toRequestBody(ScrobbleSync.JSON))
                    .build()
                return ScrobbleSync.httpClient.newCall(rb).execute().use { it.code }
            }
            14 -> {
                val prefs = primary as SharedPreferences
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so syncTv, which runs next, already reads the flag as true.
                prefs.edit().putBoolean("recording_prompt_seen", true).apply()
                val syncTv = secondary as () -> Unit
                syncTv()
            }
            20 -> {
                val activity = primary as TvHomeActivity
                val existing = secondary as PlayerTransitionHelper
                // Restores the last channel only while the activity is neither finishing nor
                // destroyed and the transition helper still holds a current token. A null token
                // skips the restore.
                if (!activity.isFinishing && !activity.isDestroyed && existing.currentToken != null) {
                    activity.restoreLastChannel(false, false)
                }
            }
            2 -> {
                val verifyPairingCode = primary as RemoteControlHandler
                val req = secondary as RemoteTextRequest
                // Text commands need an activity from PairingController. When activityRef is null
                // or its get() yields null, the command reports false.
                val activity = PairingController.activityRef?.get() ?: return false
                // Only a focused EditText receives text. Any other focused view, or no focus at
                // all, becomes null here.
                val focused = activity.currentFocus as? EditText
                // Remote text is capped at 512 characters.
                return when (req.mode.lowercase()) {
                    "append" -> {
                        // Appends to the current text and then keeps only the first 512
                        // characters, with the cursor at the end. Appending 10 characters to a
                        // 510-character field keeps 512 and drops the last 8 appended.
                        if (focused == null) return false
                        val s = (focused.getText()?.toString().orEmpty() + req.text).take(512)
                        focused.setText(s)
                        focused.setSelection(s.length)
                        true
                    }
                    "replace" -> {
                        // Replace ignores the existing text. A 600-character request is cut to its
                        // first 512 characters.
                        if (focused == null) return false
                        val s = req.text.take(512)
                        focused.setText(s)
                        focused.setSelection(s.length)
                        true
                    }
                    "clear" -> {
                        // Clear reports true even when the field was already empty.
                        if (focused == null) return false
                        focused.setText("")
                        true
                    }
                    "backspace" -> {
                        // With no focused field, backspace is sent to the activity as a delete key
                        // press, and that call's result is returned.
                        if (focused == null) {
                            verifyPairingCode.dispatchKeyPress(activity, KeyEvent.KEYCODE_DEL)
                        } else {
                            val editable = focused.getText() ?: return false
                            // Null or empty text reports false without changing anything.
                            if (editable.length == 0) return false
                            // Both ends are clamped to 0 because a TextView reports -1 when it has
                            // no selection. If both end up at 0, nothing is deleted but true is
                            // still returned.
                            val start = focused.getSelectionStart().coerceAtLeast(0)
                            val end = focused.getSelectionEnd().coerceAtLeast(0)
                            // A selection is deleted whole in either direction: "abcde" with start
                            // 4 and end 1 becomes "ae". A bare cursor at 3 deletes only the
                            // character before it, so "abcde" becomes "abde".
                            if (start != end) {
                                editable.delete(minOf(start, end), maxOf(start, end))
                            } else if (start > 0) {
                                editable.delete(start - 1, start)
                            }
                            true
                        }
                    }
                    "submit" -> {
                        if (focused != null) {
                            // The field takes the request text, trimmed to 512 characters, only
                            // when that text is non-empty and differs from the current text. An
                            // empty request submits whatever the field already holds.
                            if (req.text.isNotEmpty() && focused.getText()?.toString() != req.text) {
                                val s = req.text.take(512)
                                focused.setText(s)
                                focused.setSelection(s.length)
                            }
                            // Fires the search editor action so the field's editor-action listener
                            // runs with the final text.
                            focused.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                        }
                        // Enter is dispatched whether or not a field had focus, and its result is
                        // what submit returns. An unrecognised mode returns false and touches no
                        // view.
                        verifyPairingCode.dispatchKeyPress(activity, KeyEvent.KEYCODE_ENTER)
                    }
                    else -> false
                }
            }
            3 -> {
                val activity = primary as AddonDetailActivity
                val streamId = activity.contentType
                val requestId = activity.contentId
                val seriesTitle = activity.contentName
                val series = activity.detail
                val posterUrl = activity.fallbackPoster
                val item = secondary as String
                // Resolves the chosen stream item for this title. It prefers the loaded detail's
                // name and poster, and falls back to contentName and fallbackPoster when detail or
                // either value is null.
                AddonDetailActivity.resolveStream(activity,
                    streamId, requestId, item,
                    (series?.name) ?: seriesTitle,
                    (series?.poster) ?: posterUrl,
                )
            }
            4 -> {
                val activity = primary as AddonSettingsActivity
                // Keep the scroll position across the rebuild.
                activity.contentScroll?.let { activity.scrollY = it.scrollY }
                activity.rebuildSection(activity.currentSection, null, false)
            }
            5 -> {
                val a = primary as AddonStreamsActivity
                // Stops before touching any view if the activity is already finishing or
                // destroyed.
                if (a.isFinishing || a.isDestroyed) return Unit
                // Every view lookup below needs the layout inflated first, and later steps read
                // these fields, so this order must hold.
                a.setContentView(R.layout.activity_addon_streams)
                AddonAppearance.apply(a, android.R.id.content, AddonLayoutStore(a))

                a.addonRepository = AddonRepository(AddonStore(a))
                a.textTitle = a.findViewById(R.id.textTitle)
                a.imageLogo = a.findViewById(R.id.imageLogo)
                a.textEpisode = a.findViewById(R.id.textEpisode)
                a.textRating = a.findViewById(R.id.textRating)
                a.textMeta = a.findViewById(R.id.textMeta)
                a.textCast = a.findViewById(R.id.textCast)
                a.textDirector = a.findViewById(R.id.textDirector)
                a.textSynopsis = a.findViewById(R.id.textSynopsis)
                a.imageBackdrop = a.findViewById(R.id.imageBackdrop)
                a.recyclerProviders = a.findViewById(R.id.recyclerProviders)
                a.recyclerStreams = a.findViewById(R.id.recyclerStreams)
                // The result-count view is looked up but not stored.
                a.findViewById<TextView>(R.id.textResultCount)
                a.loadingLayout = a.findViewById(R.id.loadingLayout)
                a.textNoStreams = a.findViewById(R.id.textNoStreams)
                a.streamsContentLayout = a.findViewById(R.id.streamsContentLayout)
                a.vodLoadingOverlay = a.findViewById(R.id.vodLoadingOverlay)
                a.vodLoadingStep = a.vodLoadingOverlay.findViewById(R.id.step_message)
                a.vodLoadingSubStep = a.vodLoadingOverlay.findViewById(R.id.step_detail)
                if (DisplayHelper.isNotTelevision(a)) DisplayHelper.applyContentInsets(a, true)

                a.contentType = a.intent.getStringExtra("extra_addon_type") ?: "movie"
                // Picker values from the saved bundle take precedence over the intent extras.
                val savedState = secondary as Bundle?
                val intentContentId = savedState?.getString("picker_content_id")
                    ?: a.intent.getStringExtra("extra_addon_id")
                // Without a content id from the saved bundle or the intent, the screen finishes
                // and none of the steps below run, so no loader starts.
                if (intentContentId == null) {
                    a.finish()
                } else {
                    a.contentId = intentContentId
                    // True only when restoring from a saved bundle that recorded a launched
                    // playback. A fresh start is always false.
                    a.playbackLaunched =
                        savedState != null && savedState.getBoolean("picker_playback_launched", false)
                    // Forcing manual choice or an already launched playback marks autoplay as
                    // done, which also forces isSeries to false below.
                    a.autoplayDone = a.intent.getBooleanExtra("extra_addon_force_manual", false) ||
                        a.playbackLaunched
                    a.isSeries = !a.autoplayDone &&
                        a.intent.getBooleanExtra("extra_addon_from_continue_watching", false)
                    a.startFromZero =
                        !a.playbackLaunched &&
                            a.intent.getBooleanExtra("extra_addon_start_from_zero", false)
                    // -1 means no resume point. It is forced when starting from zero or after a
                    // launched playback; otherwise the resume percent extra is read, defaulting to
                    // -1.
                    a.startProgress =
                        if (a.startFromZero || a.playbackLaunched) {
                            -1f
                        } else {
                            a.intent.getFloatExtra(
                                "extra_addon_resume_percent",
                                -1f,
                            )
                        }
                    // Forced to 0 in the same two cases. Otherwise it is read from the extra as it
                    // stands, defaulting to 0.
                    a.resumePositionMs =
                        if (a.startFromZero || a.playbackLaunched) {
                            0L
                        } else {
                            a.intent.getLongExtra(
                                "extra_addon_resume_percent_updated_unix",
                                0L,
                            )
                        }
                    // The saved bundle's stream wins over the intent's, and a blank value becomes
                    // null.
                    a.preferredStreamUrl =
                        ((savedState?.getString("picker_preferred_stream")
                            ?: a.intent.getStringExtra("extra_addon_preferred_stream_url"))
                            ?.takeUnless { it.isBlank() })
                    // With no saved bundle, stream focus starts at 0.
                    a.streamFocus =
                        savedState?.getInt("picker_stream_focus", 0) ?: 0
                    a.contentName = a.intent.getStringExtra("extra_addon_name") ?: ""
                    a.fallbackTitle = a.intent.getStringExtra("extra_addon_poster")
                    a.fallbackImageUrl = a.intent.getStringExtra("extra_addon_background")
                    a.episodeTitle = a.intent.getStringExtra("extra_addon_episode_title")
                        ?.takeUnless { it.isBlank() }
                    a.episodeThumbnail = a.intent.getStringExtra("extra_addon_episode_thumbnail")
                        ?.takeUnless { it.isBlank() }
                    // Starts from the meta id extra when it is non-blank, otherwise from
                    // contentId. The strip flag is true only when contentType equals "series",
                    // ignoring case.
                    a.metaId = stripSeriesEpisodeSuffix(
                        a.intent.getStringExtra("extra_addon_meta_id")?.takeUnless { it.isBlank() }
                            ?: a.contentId,
                        a.contentType.equals("series", ignoreCase = true),
                    )
                    val idSE = parseSeriesSeasonEpisode(a.contentId)
                    // A null parse leaves both season and episode at -1.
                    val idSeason = idSE?.first ?: -1
                    val idEpisode = idSE?.second ?: -1

                    val extraSeason = a.intent.getIntExtra("extra_addon_season", -1)
                    // Extras win only when positive. With no season or episode extras and an id
                    // parsing to season 2 episode 5, the result is 2 and 5.
                    a.season = if (extraSeason > 0) extraSeason else idSeason
                    val extraEpisode = a.intent.getIntExtra("extra_addon_episode", -1)
                    a.episode = if (extraEpisode > 0) extraEpisode else idEpisode

                    // A saved bundle overrides again, using the current values as defaults, so a
                    // bundle without these keys changes nothing.
                    a.season = savedState?.getInt("picker_season", a.season) ?: a.season
                    a.episode = savedState?.getInt("picker_episode", a.episode) ?: a.episode
                    // The containsKey checks let a saved null title or thumbnail clear the
                    // intent's values.
                    if (savedState != null && savedState.containsKey("picker_episode_title")) {
                        a.episodeTitle = savedState.getString("picker_episode_title")
                    }
                    if (savedState != null && savedState.containsKey("picker_episode_thumb")) {
                        a.episodeThumbnail = savedState.getString("picker_episode_thumb")
                    }

                    a.textTitle.text = a.contentName

                    a.loadLogo(a.intent.getStringExtra("extra_addon_logo"))
                    a.updateEpisodeHeader()
                    a.posterLabel = a.intent.getStringExtra("extra_addon_logo")?.takeUnless { it.isBlank() }
                    // The backdrop comes from the background extra, falling back to the poster
                    // extra. Nothing is loaded when both are missing.
                    var bgUrl2 = a.fallbackImageUrl ?: a.fallbackTitle
                    if (bgUrl2 != null) {
                        // Screen sizes are clamped to at least 1, then the decode size is capped
                        // at 1920 by 1080. A 3840 by 2160 screen requests 1920 by 1080, while 1280
                        // by 720 keeps its own size.
                        val screenWidth = a.resources.displayMetrics.widthPixels.coerceAtLeast(1)
                        val screenHeight = a.resources.displayMetrics.heightPixels.coerceAtLeast(1)
                        Coil.imageLoader(a.imageBackdrop.context).enqueue(
                            ImageRequest.Builder(a.imageBackdrop.context)
                                .data(bgUrl2)
                                .target(a.imageBackdrop)
                                .size(
                                    screenWidth.coerceAtMost(1920),
                                    screenHeight.coerceAtMost(1080)
                                )
                                .allowRgb565(true)
                                .crossfade(200)
                                .build()
                        )
                    }
                    val genreStr = AddonStreamsActivity.formatRating(a.intent.getStringExtra("extra_addon_rating"))
                    // Missing extras become empty strings, so bindMetadataBlock always receives
                    // non-null text.
                    val metaStr = a.intent.getStringExtra("extra_addon_meta") ?: ""
                    val castStr = a.intent.getStringExtra("extra_addon_cast") ?: ""
                    val directorStr = a.intent.getStringExtra("extra_addon_director") ?: ""
                    val synopsisStr = a.intent.getStringExtra("extra_addon_synopsis") ?: ""
                    AddonMetaFormat.bindMetadataBlock(
                        a.textRating, a.textMeta, a.textCast,
                        a.textDirector, a.textSynopsis,
                        genreStr, metaStr, castStr, directorStr, synopsisStr
                    )
                    // Info panel values, blank ones stored as null.
                    a.infoTitle = a.contentName.takeUnless { it.isBlank() }
                    a.metaGenres = genreStr.takeUnless { it.isBlank() }
                    a.metaYear = metaStr.takeUnless { it.isBlank() }
                    a.metaRuntime = castStr.takeUnless { it.isBlank() }
                    a.metaRating = directorStr.takeUnless { it.isBlank() }
                    a.synopsis = synopsisStr.takeUnless { it.isBlank() }
                    // A blank imdb id extra becomes null, and the tmdb id extra defaults to 0.
                    a.extraLabel = a.intent.getStringExtra("extra_addon_imdb_id")?.takeUnless { it.isBlank() }
                    a.extraFlags = a.intent.getIntExtra("extra_addon_tmdb_id", 0)

                    // After autoplay is done or playback has launched, only the plain loading
                    // state shows. The same happens below when the loading overlay setting is off.
                    if (a.autoplayDone || a.playbackLaunched) {
                        a.showLoadingState()
                    } else {
                        val prefs = AddonPlaybackStore(a)
                        // With the overlay on, a continue-watching entry, a non-blank preferred
                        // stream, or a server id shows the VOD overlay at once. Otherwise stored
                        // history decides.
                        if (!prefs.loadingOverlayEnabled) {
                            a.showLoadingState()
                        } else if (a.isSeries || !a.preferredStreamUrl.isNullOrBlank() ||
                            ServerIdCodec.isServerId(a.contentId)
                        ) {
                            a.showVodLoading(null, null)
                        } else {
                            // For type "movie" and id "tt1" the base id is "addon_movie_tt1". Only
                            // series get a cache key, which is the id with its episode suffix
                            // stripped.
                            val baseContentId = "addon_" + a.contentType + "_" + a.contentId
                            val cacheKey = if (a.contentType.equals("series", ignoreCase = true)) {
                                stripSeriesEpisodeSuffix(a.contentId)
                            } else {
                                null
                            }

                            var shouldShowVod = false
                            if (prefs.streamReuseLastLinkEnabled) {
                                val lastLink = prefs.getLastLink(baseContentId)
                                // && binds tighter than ||. So the overlay is due when a last link
                                // exists and is within the cache window, or whenever a stream
                                // profile is remembered for this id, whatever the link's age. A
                                // 6-hour window is 21,600,000 ms.
                                shouldShowVod = lastLink != null &&
                                    System.currentTimeMillis() - lastLink.second.toLong() <=
                                    prefs.streamReuseLastLinkCacheHours * 3600000L ||
                                    prefs.getRememberedStreamProfile(baseContentId, null) != null
                            }

                            if (!shouldShowVod) {
                                // For series with binge-group preference on, two more conditions
                                // turn the overlay on: a stored last binge group, or, while link
                                // reuse is on, a remembered profile under "__none__" with the
                                // series key.
                                if (cacheKey != null && prefs.streamAutoPlayPreferBingeGroup) {
                                    val hasBingeGroup = prefs.getLastBingeGroup(cacheKey) != null

                                    if (hasBingeGroup || prefs.streamReuseLastLinkEnabled &&
                                        prefs.getRememberedStreamProfile("__none__", cacheKey) != null
                                    ) shouldShowVod = true
                                }

                                var modeExpectsSearchOverlay = false
                                // Auto-play modes "first" and "regex" also request the overlay.
                                if (prefs.streamAutoPlayMode in listOf("first", "regex")) modeExpectsSearchOverlay = true

                                // The plain loading state shows only when none of the conditions
                                // above apply.
                                if (!shouldShowVod && !modeExpectsSearchOverlay) {
                                    a.showLoadingState()
                                } else {
                                    a.showVodLoading(null, null)
                                }
                            } else {
                                a.showVodLoading(null, null)
                            }
                        }
                    }

                    a.recyclerProviders.layoutManager = CenterLinearLayoutManager(a, RecyclerView.HORIZONTAL)
                    // Removing the item animator makes rebinds appear without animation.
                    a.recyclerProviders.itemAnimator = null
                    // A provider change goes to onProviderChanged. The key listener always returns
                    // false, so key events keep their default handling.
                    a.providerAdapter = FilterAdapter({ a.onProviderChanged(it) }, View.OnKeyListener { _, _, _ -> false })
                    a.recyclerProviders.adapter = a.providerAdapter

                    val showLogoForStreams = DisplayHelper.isNotTelevision(a)
                    // Non-television devices use a plain LinearLayoutManager; televisions use
                    // ActivityCenterLayoutManager.
                    a.recyclerStreams.layoutManager = if (showLogoForStreams)
                        LinearLayoutManager(a)
                    else
                        ActivityCenterLayoutManager(a)
                    a.recyclerStreams.itemAnimator = null
                    val layoutStore = AddonLayoutStore(a)
                    val streamAdapter = StreamAdapter(
                        AddonStreamCallback(a, 1),
                        AddonStreamCallback(a, 2),
                        AddonStreamCallback(a, 3),
                        AddonStreamCallback(a, 4)
                    )
                    a.streamAdapter = streamAdapter
                    // Display options from the layout store are set before the adapter is attached
                    // to the list.
                    streamAdapter.showPoster = layoutStore.showAddonLogo
                    streamAdapter.showSize = layoutStore.showFileSizeBadges
                    streamAdapter.badgePlacement = layoutStore.streamBadgePlacement
                    a.recyclerStreams.adapter = a.streamAdapter

                    if (DisplayHelper.isNotTelevision(a)) {
                        a.applyMobileLayout()
                    }

                    // The auto-play timeout is stored on StremioClient itself rather than on this
                    // activity, and it is set before any loader is launched.
                    StremioClient.streamSelectionTimeoutSeconds = AddonPlaybackStore(a).streamAutoPlayTimeoutSeconds
                    // Coroutines in lifecycleScope are cancelled when the activity is destroyed.
                    a.lifecycleScope.launch { StreamsLoader(a).run() }
                    // A prefetched list fills the panel at once; otherwise the streams are fetched here.
                    val prefetchedStreams = if (a.autoplayDone && !a.playbackLaunched) null else StreamPrefetchCache.get(
                        a.contentType,
                        a.contentId
                    )
                    if (prefetchedStreams != null) {
                        a.showStreams(prefetchedStreams)
                    } else {
                        // With no cached list, a prefetch action is launched instead.
                        // AddonStreamsLoader runs in both cases.
                        a.lifecycleScope.launch { StreamPrefetchAction(a)() }
                    }
                    a.lifecycleScope.launch { AddonStreamsLoader(a).load() }
                }
            }
            6 -> {
                // The ref is read now, so the runnable stored most recently is the one removed. A
                // null element means nothing is removed.
                val runnable = (primary as ObjectRef<*>).element as Runnable?
                if (runnable != null) (secondary as Handler).removeCallbacks(runnable)
            }
            7 -> {
                val dialog = primary as Dialog
                // The dialog is dismissed before the login screen opens with force_account_login
                // set.
                dialog.dismiss()
                val activity = secondary as Activity
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                        .putExtra("force_account_login", true)
                )
            }
            8 -> {
                val a = primary as StorageRoot
                // The callback runs with the directory and true after mkdirs, whose result is not
                // checked.
                if (!a.dir.exists()) a.dir.mkdirs()
                (secondary as ObjectRef<(File, Boolean) -> File>).element.invoke(a.dir, true)
            }
            9 -> {
                // Both refs are read at invoke time, so the function and argument used are
                // whatever was assigned last, not what existed at construction.
                val c = (primary as ObjectRef<(Any?, Boolean) -> Any?>).element
                c.invoke((secondary as ObjectRef<*>).element, false)
            }
            10 -> {
                val activity = primary as EpgGuideDialog
                activity.setCategory(secondary as Category, true, null)
            }
            11 -> {
                val activity = primary as EpgGuideActivity
                val info = secondary as SeriesRecording
                // Saves the series rule, then shows a short confirmation toast.
                ChannelHelper.saveSeriesRecording(activity, info)
                Toast.makeText(activity, R.string.recording_series_scheduled, Toast.LENGTH_SHORT).show()
            }
            12 -> {
                val activity = primary as EpgGuideActivity
                val channel = secondary as Channel
                activity.rowAdapter.refreshChannelLogo(channel.streamId, channel.playlistId)
            }
            13 -> {
                val view = primary as FullscreenGuideOverlay
                view.onCategoryClicked(secondary as Category)
            }
            15 -> {
                val menu = primary as ChannelMenu
                // Saves the series rule, refreshes through the menu's callback, then shows the
                // confirmation through showError.
                ChannelHelper.saveSeriesRecording(menu.activity, secondary as SeriesRecording)
                menu.refreshCallback.invoke()
                menu.showError(menu.activity.getString(R.string.recording_series_scheduled))
            }
            16 -> {
                val menu = primary as ChannelMenu
                // Cancels the recording, refreshes, then shows the cancellation message through
                // showError.
                RecordingScheduler.cancelRecording(menu.activity, secondary as ScheduledRecording)
                menu.refreshCallback.invoke()
                menu.showError(menu.activity.getString(R.string.recording_cancelled))
            }
            17 -> DialogHelper.showPremiumUpsell((primary as ChannelMenu).activity, secondary as String)
            18 -> {
                val activity = primary as TvHomeActivity
                val name = secondary as String?
                val pos = name?.let { activity.categoryAdapter.indexOfCategory(it) } ?: -1
                if (pos >= 0 && activity.categoryPanelVisible) {
                    activity.categoryAdapter.focusPosition(pos, 0)
                }
            }
            19 -> {
                val activity = primary as TvHomeActivity
                // The tune runs in lifecycleScope, so it stops if the home screen is destroyed.
                activity.lifecycleScope.launch(
                    block = { RemoteLiveTuneCoroutine(activity, secondary as PendingRemoteLiveTune).invokeSuspend() }
                )
            }
            21 -> {
                val activity = primary as TvHomeActivity
                val info = secondary as SeriesRecording
                ChannelHelper.saveSeriesRecording(activity, info)
                Toast.makeText(activity, R.string.recording_series_scheduled, Toast.LENGTH_SHORT).show()
            }
            22 -> {
                val activity = primary as TvHomeActivity
                RecordingScheduler.cancelRecording(activity, secondary as ScheduledRecording)
                Toast.makeText(activity, R.string.recording_cancelled, Toast.LENGTH_SHORT).show()
            }
            23 -> {
                val activity = primary as Dialog
                // The dialog closes before the session restore task is launched in the login
                // screen's lifecycleScope.
                activity.dismiss()
                val loginActivity = secondary as LoginActivity
                loginActivity.lifecycleScope.launch(block = RestoreSessionTask(loginActivity))
            }
            24 -> {
                val a = primary as ChannelOrganiserActivity
                // The previous load is cancelled first, so two playlist loads never run side by
                // side. The new job is stored so the next call can cancel it.
                a.loadJob?.cancel(null)
                a.loadJob = a.lifecycleScope.launch { a.loadPlaylist(secondary as PlaylistEntity) }
            }
            25 -> {
                val query = primary as ObjectRef<((String) -> Unit)?>
                // Does nothing when the ref holds no query callback.
                query.element?.invoke(secondary as String)
            }
            26 -> {
                val refresh = primary as () -> Unit
                // refresh runs before the list reloads.
                refresh.invoke()
                (secondary as RecordingsActivity).reloadList()
            }
            27 -> {
                val activity = primary as RecordingsActivity
                val info = secondary as SeriesRecording
                // Unlike kinds 21 and 22, kinds 27 and 28 show no toast.
                ChannelHelper.saveSeriesRecording(activity, info)
            }
            28 -> {
                val activity = primary as RecordingsActivity
                RecordingScheduler.cancelRecording(activity, secondary as ScheduledRecording)
            }
            else -> {
                val viewHolder = primary as ChannelViewHolder
                // bindingAdapterPosition is NO_POSITION when the holder is not bound to an adapter
                // position, and the action is then dropped.
                val pos = viewHolder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    (secondary as SearchRowsAdapter).onRowAction.invoke(pos)
                }
            }
        }
        // Every kind without an early return, including kind 5 when it finishes the screen, yields
        // Unit.
        return Unit
    }
}
