/*
 * Handles a long click in one of three ways, chosen by mode, on a target that must match that
 * mode. Mode 0 builds a full-screen translucent dialog of actions for an AddonDetailActivity. The
 * actions shown depend on whether the device is a TV, the entitlement state, any running or
 * finished offline download, and whether the content is a series or a movie. Mode 1 hands the
 * click to an EPG channel view holder. Any other mode builds a list of option strings for a
 * SeriesDetailActivity and maps the chosen string back to an action.
 */
package app.addon.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.epg2.EpgChannelViewHolder
import app.remote.DiscoveryManager
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * The unchecked casts in onLongClick tie mode to target: 0 needs an AddonDetailActivity, 1 needs
 * an EpgChannelViewHolder, and any other value needs a SeriesDetailActivity. A mismatch throws
 * ClassCastException.
 */
class AddonDetailLongClickListener(
    private val mode: Int,
    private val target: Any
) : View.OnLongClickListener {
    /**
     * Every branch returns true, so the long click counts as handled and the view does not also
     * treat it as a plain click.
     */
    override fun onLongClick(v: View): Boolean {
        when (mode) {
            0 -> {
                val activity = target as AddonDetailActivity
                // The theme has no title bar, and step 169 stretches the window to full screen so
                // the overlay below can cover the whole display.
                val dlg = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dlg.setCancelable(true)
                dlg.setCanceledOnTouchOutside(true)

                // Overlay to catch outside taps.
                val overlay = FrameLayout(activity)
                // The overlay fills the dialog, and any tap on it dismisses the dialog. It is not
                // focusable, so D-pad focus can only land on the actions in the panel.
                overlay.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                overlay.isFocusable = false
                overlay.isFocusableInTouchMode = false
                overlay.setOnClickListener { dlg.dismiss() }

                // isClickable makes the panel take taps on its own area, so those taps never reach
                // the overlay's dismiss listener.
                val panel = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    isClickable = true
                    isFocusable = false
                    setBackgroundResource(R.drawable.dialog_card_bg)
                    setPadding(activity.dp(4), activity.dp(16), activity.dp(4), activity.dp(20))
                    layoutParams = FrameLayout.LayoutParams(
                        DialogHelper.clampToScreenWidth(activity, 360),
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                }
                DialogHelper.addToFloatingContainer(overlay, panel)

                // The play and play-from-start actions are always added; they differ only in the
                // fromBeginning flag passed to openOnTV.
                val playLabel = activity.getString(R.string.option_play_now)
                AddonDetailActivity.addDialogAction(activity, panel, dlg, playLabel) { activity.openOnTV() }
                val altPlayLabel = activity.getString(R.string.option_play_from_start)
                AddonDetailActivity.addDialogAction(activity, panel, dlg, altPlayLabel) { activity.openOnTV(fromBeginning = true) }

                // Only show "Play on TV" cast option if not on a TV device.
                val tvMode = activity.getSystemService(Context.UI_MODE_SERVICE)
                    as? android.app.UiModeManager
                // Any one of three checks marks the device as a TV: the UI mode type is
                // television, or the leanback feature is present, or the television hardware
                // feature is present. If UiModeManager is null, the first comparison is false and
                // the two feature checks decide.
                val isTvDevice = tvMode?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature("android.software.leanback") ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")
                // The cast action is offered only off TV devices. With a paired TV named "Den" the
                // label is "Play on Den"; with none paired it is "Play on TV". Without a valid
                // entitlement, " (Pro)" is appended. Only the label changes; the action still
                // calls openOnTV(castOnly = true).
                if (!isTvDevice) {
                    val isFree = !EntitlementManager(activity).isEntitlementValid()
                    val castTarget = DiscoveryManager.getInstance(activity).pairedStore.getTargetTv()?.name
                    val castLabel = "Play on ${castTarget ?: "TV"}"
                    val displayLabel = if (isFree) "$castLabel (Pro)" else castLabel
                    AddonDetailActivity.addDialogAction(activity, panel, dlg, displayLabel) {
                        activity.openOnTV(castOnly = true)
                    }
                }

                // Either the screen's contentType or the loaded detail's type being "series", in
                // any case, counts. While detail is null, the second test is false.
                val isSeriesType = activity.contentType.equals("series", true) ||
                    activity.detail?.type.equals("series", true)
                val recordingStore = RecordingStore(activity)
                if (!isSeriesType) {
                    // For contentType "movie" and contentId "42" the key is "addon_movie_42". The
                    // same key is used to look up a stored recording and to match the running
                    // RecordingService.
                    val movieKey = "addon_${activity.contentType}_${activity.contentId}"
                    // takeIf drops a stored recording whose file is no longer on disk, so a stale
                    // entry falls through to the download action.
                    val existingDownload = recordingStore.findRecordingByContentId(movieKey)?.takeIf {
                        it.isExistingOnDisk(activity)
                    }
                    // The order of checks sets the priority. A running download for this key shows
                    // only "Stop download". Otherwise a download on disk shows play and delete.
                    // Otherwise a new download is offered.
                    val activeMovieDownload = RecordingService.isRunning && RecordingService.contentId == movieKey
                    if (activeMovieDownload) {
                        AddonDetailActivity.addDialogAction(activity, panel, dlg, "Stop download") {
                            RecordingService.stop(activity)
                        }
                    } else if (existingDownload != null) {
                        AddonDetailActivity.addDialogAction(activity, panel, dlg, "Play offline download") {
                            activity.playOfflineDownload(existingDownload, movieKey)
                        }
                        AddonDetailActivity.addDialogAction(activity, panel, dlg, "Delete offline download") {
                            activity.deleteOfflineDownload(recordingStore, existingDownload)
                        }
                    } else {
                        AddonDetailActivity.addDialogAction(activity, panel, dlg, "Download for offline playback") {
                            activity.startMovieOfflineDownload(movieKey)
                        }
                    }
                }
                // This is the same test as isSeriesType, so exactly one of the series or movie
                // branches runs.
                if (activity.contentType.equals("series", true) ||
                    activity.detail?.type.equals("series", true)) {
                    // The current video is used if set, else the first episode. With neither, no
                    // per-episode watched action is shown.
                    val currentEpisode = (activity.currentVideo ?: activity.episodes.firstOrNull())
                    if (currentEpisode != null) {
                        // Season falls back to selectedSeason, and episode to number and then 0.
                        // For season 2, episode 5 the key is "2_5". Whether it is in watchedKeys
                        // picks the watched or unwatched label.
                        val season = currentEpisode.season ?: activity.selectedSeason
                        val episode = currentEpisode.episode ?: currentEpisode.number ?: 0
                        val watchedKey = "${season}_${episode}"
                        if (activity.watchedKeys.contains(watchedKey)) {
                            AddonDetailActivity.addDialogAction(activity, panel, dlg, "Mark S${season}E$episode as unwatched") {
                                activity.setEpisodeWatched(currentEpisode, false)
                            }
                        } else {
                            AddonDetailActivity.addDialogAction(activity, panel, dlg, "Mark S${season}E$episode as watched") {
                                activity.setEpisodeWatched(currentEpisode, true)
                            }
                        }
                    }
                    // The whole-series toggle needs a loaded episode list and flips the current
                    // value of activity.watched.
                    if (activity.episodes.isNotEmpty()) {
                        AddonDetailActivity.addDialogAction(activity, panel, dlg,
                            if (activity.watched) "Mark entire series as unwatched" else "Mark entire series as watched") {
                            activity.markEntireSeriesWatched(!activity.watched)
                        }
                    }
                } else {
                    // Movies get a single watched toggle. "Clear progress" appears only when
                    // resumeAvailable is true.
                    AddonDetailActivity.addDialogAction(activity, panel, dlg,
                        if (activity.watched) "Mark as unwatched" else "Mark as watched") {
                        activity.markMovieWatched(!activity.watched)
                    }
                    if (activity.resumeAvailable) {
                        AddonDetailActivity.addDialogAction(activity, panel, dlg, "Clear progress") { activity.clearPlaybackProgress() }
                    }
                }
                val currentVideo = activity.currentVideo
                // This check is separate from the series test, so it depends only on the current
                // video being an episode.
                if (currentVideo != null && currentVideo.isEpisode) {
                    val setWatermarkLabel = activity.getString(R.string.option_set_watermark)
                    AddonDetailActivity.addDialogAction(activity, panel, dlg, setWatermarkLabel) { activity.showSetWatermarkDialog() }
                }
                // Random episode needs both the layout setting and at least one loaded episode.
                if (activity.addonLayout.randomEpisodeEnabled && activity.episodes.isNotEmpty()) {
                    val randomEpisodeLabel = activity.getString(R.string.option_random_episode)
                    AddonDetailActivity.addDialogAction(activity, panel, dlg, randomEpisodeLabel) { activity.playRandomEpisode() }
                }
                val dismissLabel = activity.getString(R.string.option_dismiss)
                // The dismiss action's body is empty; selecting it does only what addDialogAction
                // itself does with dlg.
                AddonDetailActivity.addDialogAction(activity, panel, dlg, dismissLabel) { }

                // The overlay becomes the content view and the window is made full size, so every
                // tap outside the panel lands on the overlay.
                dlg.setContentView(overlay)
                dlg.window?.apply {
                    setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                    setGravity(Gravity.CENTER)
                    setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0x8C000000.toInt()))
                }
                // Focus is set in a post on the panel so it runs after layout. The first focusable
                // child gets focus; if no child is focusable, no focus is requested.
                dlg.setOnShowListener {
                    panel.post {
                        val firstButton = (0 until panel.childCount)
                            .firstNotNullOfOrNull { idx -> panel.getChildAt(idx).takeIf { it.isFocusable } }
                        firstButton?.requestFocus()
                    }
                }
                dlg.show()
                return true
            }
            1 -> {
                val card = target as EpgChannelViewHolder
                // Mode 1 only delegates the click to the card.
                card.onInfoClicked()
                return true
            }
            else -> {
                // This branch takes every mode other than 0 and 1.
                val activity = target as SeriesDetailActivity
                val targetSeason = activity.targetSeason
                val targetEpisode = activity.targetEpisode
                // Season 3, episode 4 gives a label formatted with "S3 E4". If either value is 0
                // or less, the generic play label is used.
                val playLabel = if (targetSeason > 0 && targetEpisode > 0) {
                    activity.getString(R.string.option_play_episode_short, "S$targetSeason E$targetEpisode")
                } else {
                    activity.getString(R.string.option_play_now)
                }
                // The options are plain strings, and the callback below matches the chosen string
                // back to an action. Each label must therefore stay distinct from the others and
                // from the prefixes tested there.
                val options = mutableListOf(playLabel, "Play from beginning")

                // Only show cast option if not on a TV device.
                val tvMode = activity.getSystemService(Context.UI_MODE_SERVICE)
                    as? android.app.UiModeManager
                val isTvDevice = tvMode?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature("android.software.leanback") ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")
                if (!isTvDevice) {
                    val isFree = !EntitlementManager(activity).isEntitlementValid()
                    val castTarget = DiscoveryManager.getInstance(activity).pairedStore.getTargetTv()?.name
                    val castLabel = "Play on ${castTarget ?: "TV"}"
                    options.add(if (isFree) "$castLabel (Pro)" else castLabel)
                }
                // Both labels lead to the same markSeriesWatched call, which takes no argument.
                if (activity.allEpisodesWatched) {
                    options.add("Mark entire series as unwatched")
                } else {
                    options.add("Mark entire series as watched")
                }
                // This setting is read from a new AddonLayoutStore, not from the activity.
                if (AddonLayoutStore(activity).randomEpisodeEnabled) {
                    options.add("Shuffle random episode")
                }
                val dismissLabel = activity.getString(R.string.option_dismiss)
                options.add(dismissLabel)
                val title = activity.series?.name ?: "Play Options"

                DialogHelper.showChoiceDialog(
                    activity,
                    title,
                    options,
                    0,
                    activity.buttonPlay
                ) { index, _ ->
                    val choice = options.getOrNull(index) ?: return@showChoiceDialog
                    // Exact matches on playLabel and "Play from beginning" come before the prefix
                    // tests. The dismiss label matches no case, so choosing it runs no action.
                    when {
                        choice == playLabel -> activity.playDefaultEpisode(continueFromLastPosition = true)
                        choice == "Play from beginning" -> activity.playDefaultEpisode(continueFromLastPosition = false)
                        // This prefix matches the cast option whether or not " (Pro)" was
                        // appended.
                        choice.startsWith("Play on ") -> activity.castTargetEpisode()
                        choice.startsWith("Mark entire series") -> activity.markSeriesWatched()
                        choice == "Shuffle random episode" -> activity.playRandomEpisode()
                    }
                }
                return true
            }
        }
    }
}
