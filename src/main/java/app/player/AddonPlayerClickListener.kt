/*
 * Routes a click on a player control to one handler, chosen by the integer action fixed when the
 * listener is built: 0 to 12 select specific handlers and any other value opens the cast dialog.
 * The handlers are stateless companion functions that read and change the activity's state
 * (control visibility, season and episode selection, playback) or open dialogs whose listeners
 * take over. The picture-in-picture path sets shared fields on PipSession and StreamHelper before
 * asking the system to enter PiP, and undoes part of that if the request fails. The subtitle path
 * builds a two-column dialog in code, and its focus, click, show and key listeners all share one
 * language-to-tracks map, the Off entry and a holder for the active track view.
 */
package app.player

import app.kotlin.AppHelpers
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import app.addon.ui.KeyEventListener
import app.base.FallbackComparator
import app.cast.CastDialogHelper
import app.cast.MultiActionClickListener
import app.compat.StreamHelper
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.LanguageNames
import tv.mitalin.iptv.util.VolumeAudioProcessor
import java.lang.ref.WeakReference

/**
 * Click listener for the addon player controls; [action] selects which
 * control was clicked.
 */
class AddonPlayerClickListener(
    val activity: AddonPlayerActivity,
    val action: Int
) : View.OnClickListener {

    /**
     * One listener class serves every control because the action is stored per instance; the
     * clicked view is ignored and may be null.
     */
    override fun onClick(view: View?) {
        // Any value outside 0 to 12, including negative numbers, falls through to the cast dialog.
        when (action) {
            0 -> handlePip(activity)
            1 -> handleCenterPlayPause(activity)
            2 -> handleTogglePlayPause(activity)
            3 -> handleLoadSources(activity)
            4 -> handleEpisodes(activity)
            5 -> handlePlaybackSpeed(activity)
            6 -> handleAudio(activity)
            7 -> handleSubtitleSelection(activity)
            8 -> handleAspectRatio(activity)
            9 -> handleSkipInterval(activity)
            10 -> handleMoreActions(activity)
            11 -> handleEpisodesClose(activity)
            12 -> handleEpisodesClose2(activity)
            else -> handleCast(activity)
        }
    }

    companion object {
        /**
         * Three checks run in order: the device must support PiP, the user must be premium, and
         * then the TV check decides whether StreamHelper gets a resume intent; a failed check
         * shows a toast or the upsell and stops there.
         */
        private fun handlePip(activity: AddonPlayerActivity) {
            val pm = activity.packageManager
            if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                Toast.makeText(activity, "Picture-in-Picture is not supported on this device.", Toast.LENGTH_SHORT).show()
            } else {
                if (!EntitlementManager(activity).isPremium()) {
                    DialogHelper.showPremiumUpsell(activity, "Picture-in-Picture", null, 12)
                } else {
                    val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE)
                        as? UiModeManager
                    // Any one of three signals marks the device as a TV: the UI mode type, the
                    // leanback feature or the television hardware feature; a missing UiModeManager
                    // makes the first signal false rather than throwing.
                    val isTv = (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        pm.hasSystemFeature("android.hardware.type.television")
                    if (!isTv) {
                        // Phone/tablet: remember the activity and an intent to resume it from.
                        val launchIntent = Intent(activity.intent).apply {
                            // The extras go on a copy of the launching intent (the Intent copy
                            // constructor), so the activity's own intent is left unchanged while
                            // the resolved intent carries the addon, media type, content id,
                            // season and episode.
                            putExtra("extra_addon_player_addon_id", activity.addonId2)
                            putExtra("extra_addon_player_addon_type", activity.mediaType)
                            putExtra("extra_addon_player_content_id", activity.contentId2)
                            putExtra("extra_addon_player_season", activity.currentSeason)
                            putExtra("extra_addon_player_episode", activity.currentEpisode)
                        }
                        val resolved = StreamHelper.resolveAddonIntent(activity, launchIntent)
                        // A WeakReference lets this static holder point at the activity without
                        // keeping it alive after it is destroyed.
                        StreamHelper.foregroundActivity = WeakReference(activity)
                        StreamHelper.lastIntent = resolved
                    }
                    // PipSession is told about the activity, and the controls are shown, before
                    // the request; on failure the branch below clears only pipRequestedAt and
                    // hides the controls again.
                    PipSession.setCurrentActivity(activity)
                    activity.setControlsVisible(true)
                    // The PiP overload that takes params and returns a Boolean exists from API 26
                    // (O); on older releases, or if building the params or the call throws,
                    // entered is false and the failure branch runs.
                    val entered = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            activity.enterPictureInPictureMode(activity.pipActionsLazy.value.buildPictureInPictureParams(null))
                        } catch (e: Exception) {
                            false
                        }
                    } else false
                    if (entered) {
                        // This runs after any successful entry, on TV and handheld alike.
                        PipSession.onTvActivityStarted(activity)
                    } else {
                        // System declined PiP: undo the pending state set up above.
                        PipSession.pipRequestedAt = 0L
                        if (!isTv) {
                            // The identity check clears StreamHelper only if it still points at
                            // this activity, so a reference that another activity wrote in the
                            // meantime is kept.
                            if (StreamHelper.foregroundActivity?.get() === activity) {
                                StreamHelper.foregroundActivity = null
                                StreamHelper.lastIntent = null
                            }
                        }
                        activity.setControlsVisible(false)
                    }
                }
            }
        }

        /**
         * The centre button also schedules the controls to auto-hide; action 2
         * (handleTogglePlayPause) only toggles playback.
         */
        private fun handleCenterPlayPause(activity: AddonPlayerActivity) {
            activity.togglePlayPause()
            AddonPlayerActivity.scheduleControlsHide(activity)
        }

        private fun handleTogglePlayPause(activity: AddonPlayerActivity) {
            activity.togglePlayPause()
        }

        private fun handleLoadSources(activity: AddonPlayerActivity) {
            activity.loadStreamsIfNeeded()
        }

        /**
         * When focusLocked is true, the click only hides the episodes panel. Otherwise auto-hide
         * is cancelled and series progress is loaded. An empty episode list starts an asynchronous
         * load and does not show the panel on this path. A loaded list first gets its season
         * picker set up, then the panel is shown.
         */
        private fun handleEpisodes(activity: AddonPlayerActivity) {
            if (!activity.focusLocked) {
                activity.cancelControlsHide()
                val resolvedId = activity.resolveContentId(null)
                if (resolvedId != null) {
                    // The loader runs as a coroutine block on lifecycleScope, so it is cancelled
                    // when the activity's lifecycle ends; it starts whether or not episodes are
                    // already loaded.
                    activity.lifecycleScope.launch(block = SeriesProgressLoader(activity, resolvedId))
                }
                if (activity.episodeList.isEmpty()) {
                    val seriesId = activity.resolveContentId(null)
                    // Without a series id there is nothing to load, so the click logs, shows a
                    // toast and restarts the auto-hide that was cancelled above.
                    if (seriesId == null) {
                        DiagnosticLog.log("playback", 30, "no-streams where=episodes-panel reason=series-id-missing", "playback")
                        Toast.makeText(activity, "No episodes found", Toast.LENGTH_SHORT).show()
                        AddonPlayerActivity.scheduleControlsHide(activity)
                    } else {
                        activity.lifecycleScope.launch { EpisodeListLoader(activity, seriesId).load() }
                    }
                } else {
                    if (activity.episodeList.isNotEmpty()) {
                        // Seasons are built from the episode list only when none are set, and an
                        // episode with no season counts as season 0; for example, seasons 2, null
                        // and 1 are passed to sortedSeasons as [2, 0, 1].
                        if (activity.seasons.isEmpty()) {
                            activity.seasons = AddonPlayerActivity.sortedSeasons(
                                activity.episodeList.map { it.season ?: 0 }
                            )
                        }
                        // Start the picker on the season the user is watching.
                        val defaultSeason = when {
                            // The current season comes first, then the previously selected one,
                            // then the first in the list; -1 or a season absent from the list
                            // skips a branch. Example: currentSeason 3 with seasons [1, 2] and
                            // selectedSeason 2 picks 2.
                            activity.currentSeason >= 0 && activity.currentSeason in activity.seasons -> activity.currentSeason
                            activity.selectedSeason >= 0 && activity.selectedSeason in activity.seasons -> activity.selectedSeason
                            else -> activity.seasons.first()
                        }
                        activity.selectedSeason = defaultSeason
                        activity.seasonAdapter.values = activity.seasons
                        activity.seasonAdapter.selection = defaultSeason
                        activity.seasonAdapter.notifyDataSetChanged()
                        // indexOf returns -1 when the season is absent, and coerceAtLeast(0) turns
                        // that into a scroll to the top.
                        val seasonIndex = activity.seasons.indexOf(activity.selectedSeason).coerceAtLeast(0)
                        activity.recyclerSeasons.scrollToPosition(seasonIndex)
                        activity.showSeason(activity.selectedSeason)
                    }
                    activity.showEpisodesPanel()
                }
            } else {
                activity.hideEpisodesPanel()
            }
        }

        /**
         * Each speed is labelled with its string form plus "x", so 1.5 becomes "1.5x"; the current
         * speed must match exactly, and a speed not in the list checks the first row.
         */
        private fun handlePlaybackSpeed(activity: AddonPlayerActivity) {
            activity.cancelControlsHide()
            val speeds = AddonPlayerActivity.playbackSpeeds
            val speedLabels = speeds.map { "${it}x" }.toTypedArray()
            val currentIndex = speeds.indexOfFirst { it == activity.playbackSpeed }
            val checkedIndex = if (currentIndex < 0) 0 else currentIndex
            val title = activity.getString(R.string.speed)
            activity.loadSubtitleUrls(title, speedLabels, checkedIndex, AddonPlayerAction(activity, 10))
        }

        /**
         * With no player the click does nothing, not even cancel the auto-hide. Track type 1 is
         * Media3's C.TRACK_TYPE_AUDIO.
         */
        private fun handleAudio(activity: AddonPlayerActivity) {
            val playerInstance = activity.player ?: return
            activity.cancelControlsHide()
            val tracks = playerInstance.currentTracks.groups.filter { it.type == 1 }
            val passthrough = activity.settings.isAudioPassthrough
            // When passthrough is on, the boost row's subtitle adds the PCM-only note after the
            // gain label; otherwise it shows the gain label alone.
            val boostSuffix = if (passthrough) {
                buildString {
                    append(AppHelpers.formatGainLabel(activity.settings.audioBoostDb))
                    append(" \u2022 PCM only (disable Passthrough for surround)")
                }
            } else {
                AppHelpers.formatGainLabel(activity.settings.audioBoostDb)
            }
            val items = tracks.map { group ->
                val fmt = group.getTrackFormat(0)
                // "und" (undetermined) and blank codes count as no language; the name then falls
                // back to a non-blank format label, then to the unknown string.
                val lang = fmt.language?.takeIf { !it.isBlank() && it != "und" }
                val langDisplay = lang?.let { LanguageNames.displayLanguage(it) }
                val label = langDisplay ?: fmt.label?.takeIf { !it.isBlank() } ?: activity.getString(R.string.unknown)
                val codec = fmt.codecs?.takeIf { !it.isBlank() }?.uppercase()
                val channels = if (fmt.channelCount > 0) "${fmt.channelCount} ch" else null
                // Integer division drops the fraction, so 44100 Hz shows as "44 kHz"; missing
                // parts are dropped, giving for example "AAC • 2 ch • 48 kHz" or just "AAC".
                val sampleRate = if (fmt.sampleRate > 0) "${fmt.sampleRate / 1000} kHz" else null
                val meta = arrayOf(codec, channels, sampleRate).filterNotNull().joinToString(" \u2022 ")
                AudioSubtitleOption(label, meta, selected = group.isSelected)
            }
            val boostItem = AudioSubtitleOption("Audio boost", boostSuffix, selected = false)
            // The two fixed rows follow the tracks, so with n tracks the boost row is at index n
            // and the delay row at n + 1.
            val itemsWithBoost = items + boostItem
            val offsetItem = AudioSubtitleOption("Audio Delay / Offset", AddonPlayerActivity.formatSyncOffset(activity.syncOffsetMs), selected = false)
            val itemsWithOffset = itemsWithBoost + offsetItem
            val title = activity.getString(R.string.audio)
            val click = AudioMenuClickHandler(tracks, activity)
            // The two fixed rows are never selected, so with no selected track the first row is
            // checked; that is the boost row when the stream has no audio tracks.
            val checkedIndex = itemsWithOffset.indexOfFirst { it.selected }.let { if (it < 0) 0 else it }
            activity.showOptionsDialog(title, itemsWithOffset, click, checkedIndex)
        }

        /**
         * Track type 3 is Media3's C.TRACK_TYPE_TEXT. A preference of "" or "none" becomes null
         * before it reaches the comparator.
         */
        private fun handleSubtitleSelection(activity: AddonPlayerActivity) {
            val playerInstance = activity.player ?: return
            activity.cancelControlsHide()
            val textGroups = playerInstance.currentTracks.groups.filter { it.type == 3 }
            val subtitlePrimaryPref = activity.playback.subtitlePreferredLanguage
                .takeUnless { listOf("", "none").contains(it) }
            val subtitleSecondaryPref = activity.playback.subtitleSecondaryLanguage
                .takeUnless { listOf("", "none").contains(it) }

            // Text tracks grouped by display language, in discovery order.
            val trackPathByRow = LinkedHashMap<String, MutableList<TrackPathEntry>>()
            textGroups.forEachIndexed { groupIndex, group ->
                for (trackIndex in 0 until group.length) {
                    // Unlike the audio menu, every track of every text group gets an entry, tagged
                    // with its group and track indexes.
                    val format = group.getTrackFormat(trackIndex)
                    val trackSelected = group.isTrackSelected(trackIndex)
                    // The forced flag is read as a bit of selectionFlags, so other flags set on
                    // the same format do not affect it.
                    val isForced = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
                    // CEA-608 and CEA-708 MIME types mark closed captions. They get a "CC" label,
                    // with the channel number when accessibilityChannel is positive; Media3 uses
                    // -1 (NO_VALUE) when the channel is unknown.
                    val isClosedCaption = format.sampleMimeType == "application/cea-608" ||
                        format.sampleMimeType == "application/cea-708"
                    val language = format.language?.takeUnless { it.isBlank() || it == "und" }
                    val languageName = language?.let { LanguageNames.displayLanguage(it) }
                        ?: if (isClosedCaption) activity.getString(R.string.closed_captions) else "Unknown"
                    var trackLabel = if (isClosedCaption) {
                        val channel = format.accessibilityChannel.takeIf { it > 0 }
                        if (channel != null) "Closed Captions (CC$channel)" else "Closed Captions (CC)"
                    } else {
                        languageName
                    }
                    // A non-blank format label replaces the generated one. " (forced)" is then
                    // added unless the label already contains "forced" in any case: "English"
                    // becomes "English (forced)", while "English Forced" stays as it is.
                    format.label?.takeUnless { it.isBlank() }?.let { trackLabel = it }
                    if (isForced && !trackLabel.contains("forced", ignoreCase = true)) {
                        trackLabel = trackLabel + " (forced)"
                    }
                    val codec = format.codecs?.takeUnless { it.isBlank() }?.uppercase()
                    trackPathByRow.getOrPut(languageName) { ArrayList() }
                        .add(TrackPathEntry(groupIndex, trackIndex, trackLabel, codec, trackSelected))
                }
            }
            val isEmpty = trackPathByRow.isEmpty()
            // noneSelected is also true when there are no text tracks at all.
            val noneSelected = trackPathByRow.values.none { entries -> entries.any { it.isActive } }

            val offLabel = activity.getString(R.string.off)
            // The Off entry has a null group index, which sets it apart from real tracks, and it
            // counts as active when no track is selected.
            val offEntries = listOf(TrackPathEntry(null, 0, offLabel, null, noneSelected))
            // Language rows are ordered by FallbackComparator using the primary and secondary
            // preferences; the map itself keeps discovery order.
            val sortedLanguages = trackPathByRow.keys.sortedWith(
                FallbackComparator(subtitlePrimaryPref, 1, subtitleSecondaryPref)
            )
            val flatLabels = ArrayList<String>()
            // With no tracks the left column holds only "Subtitle Style…". Otherwise it is Off,
            // the sorted languages, then the style row: for example, English and French tracks
            // give four rows.
            if (!isEmpty) {
                flatLabels.add(activity.getString(R.string.off))
                flatLabels.addAll(sortedLanguages)
            }
            flatLabels.add("Subtitle Style\u2026")

            // Pre-select the language row that holds the currently selected track.
            val checkedIndex = kotlin.jvm.internal.Ref.IntRef()
            // IntRef starts at 0, so Off (or the style row when the list is empty) stays checked
            // unless a selected track is found; the holder is passed to the show listener.
            if (!isEmpty && !noneSelected) {
                val activeLanguage = trackPathByRow.entries
                    .firstOrNull { entry -> entry.value.any { it.isActive } }?.key
                if (activeLanguage != null) {
                    // The row is found by label, and if several languages have a selected track,
                    // the first in discovery order wins.
                    val idx = flatLabels.indexOf(activeLanguage)
                    if (idx >= 0) checkedIndex.element = idx
                }
            }

            // Two-column dialog: languages on the left, the chosen language's tracks on the right.
            val subtitleDialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.dialog_background)
                setPadding(activity.dpToPx(16), activity.dpToPx(16), activity.dpToPx(16), activity.dpToPx(16))
            }

            val titleText = TextView(activity).apply {
                text = activity.getString(R.string.subtitles)
                setTextColor(Color.WHITE)
                textSize = 19f
                typeface = Typeface.DEFAULT_BOLD
                // With no tracks the bottom padding shrinks to 6dp so the empty hint sits close to
                // the title.
                setPadding(activity.dpToPx(12), 0, activity.dpToPx(12), activity.dpToPx(if (isEmpty) 6 else 12))
            }
            container.addView(titleText)

            if (isEmpty) {
                val emptyHint = TextView(activity).apply {
                    text = "No closed captions or subtitles available on this stream."
                    setTextColor(Color.parseColor("#9CA3AF"))
                    textSize = 14f
                    setPadding(activity.dpToPx(12), 0, activity.dpToPx(12), activity.dpToPx(12))
                    isFocusable = false
                }
                container.addView(emptyHint)
            }

            val colsRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            // 700dp wide, but never wider than the screen minus a 32dp margin off TV.
            var dialogWidth = DisplayHelper.dpToPx(activity, 700)
            // Off TV the 700dp width is capped at the screen width minus 32dp, and never below
            // 1px. Example: a 400dp-wide phone gives 368dp.
            if (!DisplayHelper.isTelevision(activity)) {
                var availableWidth = DisplayHelper.screenWidthPx(activity) - DisplayHelper.dpToPx(activity, 32)
                if (availableWidth < 1) availableWidth = 1
                if (dialogWidth > availableWidth) dialogWidth = availableWidth
            }
            // Compact screens take a further 32dp off the row width, so the 368dp example becomes
            // a 336dp row.
            val rowWidth = dialogWidth - (if (DisplayHelper.isCompactScreen(activity)) activity.dpToPx(32) else 0)
            // Height is 360dp, but on compact screens it is capped at 65% of the display height:
            // an 800px-high screen caps it at 520px.
            val maxRowsHeight = if (DisplayHelper.isCompactScreen(activity)) {
                val prefPx = activity.dpToPx(360)
                val maxPx = (colsRow.resources.displayMetrics.heightPixels * 0.65f).toInt()
                if (prefPx > maxPx) maxPx else prefPx
            } else {
                activity.dpToPx(360)
            }
            colsRow.layoutParams = LinearLayout.LayoutParams(rowWidth, maxRowsHeight)

            // The left column is a fixed 220dp; the right column has width 0 and weight 1, so it
            // takes whatever row width remains.
            val leftColumnScroll = ScrollView(activity).apply {
                isFillViewport = true
                layoutParams = LinearLayout.LayoutParams(activity.dpToPx(220), MATCH_PARENT)
            }
            val leftColumn = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            leftColumnScroll.addView(leftColumn)

            // The divider is 1dp wide with 8dp on each side, in translucent white given as ARGB.
            val secondaryDivider = View(activity).apply {
                setBackgroundColor(Color.parseColor("#26FFFFFF"))
                layoutParams = LinearLayout.LayoutParams(
                    activity.dpToPx(1),
                    MATCH_PARENT
                ).apply {
                    marginStart = activity.dpToPx(8)
                    marginEnd = activity.dpToPx(8)
                }
            }
            val rightColumnScroll = ScrollView(activity).apply {
                isFillViewport = true
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            }
            val rightColumn = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            rightColumnScroll.addView(rightColumn)

            colsRow.addView(leftColumnScroll)
            colsRow.addView(secondaryDivider)
            colsRow.addView(rightColumnScroll)
            container.addView(colsRow)

            // The focus, click and show listeners share this holder for the active track's view;
            // it starts empty.
            val activeTrackPath = kotlin.jvm.internal.Ref.ObjectRef<View?>()

            for (label in flatLabels) {
                // The check mark goes on Off when nothing is selected, and on a language row when
                // any of its tracks is selected; the style row never gets it.
                val isActive = when {
                    label == "Subtitle Style\u2026" -> false
                    label == activity.getString(R.string.off) -> noneSelected
                    else -> trackPathByRow[label]?.any { it.isActive } == true
                }

                val rowLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(activity.dpToPx(14), activity.dpToPx(10), activity.dpToPx(12), activity.dpToPx(10))
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.recycler_item_focus_bg)
                    // Every row gets its own focus and click handlers, which share the dialog, the
                    // right column, the row's label, the track map, the Off entries and the
                    // active-view holder.
                    onFocusChangeListener = FocusChangeHandler(subtitleDialog, rightColumn, label, trackPathByRow, offEntries, activeTrackPath, activity)
                    setOnClickListener(MultiActionClickListener(subtitleDialog, rightColumn, label, trackPathByRow, offEntries, activeTrackPath, activity))
                    setOnKeyListener(KeyEventListener(4, rightColumn))
                }
                val labelView = TextView(activity).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    textSize = 15f
                }
                // The label takes all spare width through weight 1, which pushes the check mark or
                // chevron to the end of the row.
                rowLayout.addView(labelView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Trailing slot: a check mark on the active row, a chevron on "Subtitle Style…".
                when {
                    isActive -> {
                        val checkTv = TextView(activity).apply {
                            text = "\u2713"
                            setTextColor(Color.parseColor("#00E5FF"))
                            textSize = 16f
                            gravity = Gravity.CENTER
                        }
                        val flp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                            marginStart = activity.dpToPx(6)
                        }
                        rowLayout.addView(checkTv, flp)
                    }
                    label == "Subtitle Style\u2026" -> {
                        val arrow = TextView(activity).apply {
                            text = "\u203A"
                            setTextColor(Color.parseColor("#9CA3AF"))
                            textSize = 18f
                            gravity = Gravity.CENTER
                        }
                        val flp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                            marginStart = activity.dpToPx(6)
                        }
                        rowLayout.addView(arrow, flp)
                    }
                    else -> Unit
                }

                leftColumn.addView(rowLayout)
            }

            // A clickable container consumes taps inside it, so they do not reach rootFrame's
            // listener, which would dismiss the dialog.
            container.isClickable = true

            // Taps outside the centered container dismiss the dialog.
            val rootFrame = FrameLayout(activity).apply {
                isClickable = true
                setOnClickListener { subtitleDialog.dismiss() }
            }
            rootFrame.addView(container, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            subtitleDialog.setContentView(rootFrame)

            subtitleDialog.setCanceledOnTouchOutside(true)
            // The window fills the screen so the root frame covers the area outside the centred
            // container, with the content behind dimmed by 0.55.
            subtitleDialog.window?.apply {
                setLayout(MATCH_PARENT, MATCH_PARENT)
                setGravity(Gravity.CENTER)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.55f)
            }

            // The show listener gets the checked index, the labels and the shared state, so the
            // initial focus and selection are applied once the dialog is on screen; on dismiss,
            // ImmersiveRestoreListener(activity, 0) runs.
            subtitleDialog.setOnShowListener(OptionsFocusListener(leftColumn, checkedIndex, activeTrackPath, flatLabels, rightColumn, activity, offEntries, trackPathByRow, subtitleDialog))
            subtitleDialog.setOnDismissListener(ImmersiveRestoreListener(activity, 0))
            subtitleDialog.show()
        }

        private fun handleAspectRatio(activity: AddonPlayerActivity) {
            activity.cycleResizeMode()
        }

        /**
         * When no skip interval is active, the click does nothing.
         */
        private fun handleSkipInterval(activity: AddonPlayerActivity) {
            activity.activeSkipInterval?.let { activity.applySkipInterval(it) }
        }

        /**
         * The first callback casts the result of PlayerActionLambda(activity, 3) to
         * CastMediaRequest?, so a null result passes through; the other callbacks are handed over
         * as they are.
         */
        private fun handleMoreActions(activity: AddonPlayerActivity) {
            CastDialogHelper.showCastPicker(
                activity,
                { PlayerActionLambda(activity, 3).invoke() as app.cast.CastMediaRequest? }, PlayerActionLambda(activity, 4), AddonPlayerAction(activity, 1), AddonPlayerAction(activity, 2),
                AddonPlayerLaunchCallback(activity), PlayerActionLambda(activity, 5)
            )
        }

        /**
         * Actions 11 and 12 both just hide the episodes panel.
         */
        private fun handleEpisodesClose(activity: AddonPlayerActivity) {
            activity.hideEpisodesPanel()
        }

        private fun handleEpisodesClose2(activity: AddonPlayerActivity) {
            activity.hideEpisodesPanel()
        }

        /**
         * Reached for every action value that no other branch matches.
         */
        private fun handleCast(activity: AddonPlayerActivity) {
            CastDialogHelper.showCastDialog(activity)
        }
    }
}
