/*
 * Routes the episode and season callbacks of the add-on detail screen through one Function1, with
 * the mode given at construction choosing the behaviour. Most modes read or update the activity's
 * lastSeason, lastEpisode and selectedSeason, and move focus between season tabs, episode cards
 * and the play button. Mode 1 builds the episode option dialog, whose play actions share a flag
 * with its dismiss listener. Watched state is looked up in the activity's maps with keys of the
 * form season_episode.
 */
package app.addon.ui

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.DialogHelper
import kotlin.jvm.internal.Ref.BooleanRef
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * The mode selects a branch in invoke. Values outside 0 to 8 fall through to the final block,
 * which only records the episode number.
 */
class EpisodeActions(
    private val activity: AddonDetailActivity,
    private val mode: Int
) : Function1<Any?, Any?> {
    /**
     * p1 is cast per branch: a MetaVideo for modes 0 to 3, mode 8 and the fallback, and a Number
     * season for modes 4 and 5; modes 6 and 7 ignore it. A wrong type throws ClassCastException.
     * Mode 2 returns a Boolean, mode 3 a position, and the rest Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val ep = p1 as MetaVideo
                val f = activity
                // Prefers the season the user last visited. If that tab is not found, it tries
                // this episode's season, using -1 for a null season; nothing is focused when both
                // lookups fail.
                var index = f.seasonAdapter.indexOfSeason(f.lastSeason)
                if (index < 0) {
                    index = f.seasonAdapter.indexOfSeason(ep.season ?: -1)
                }
                if (index >= 0) {
                    f.seasonAdapter.focusItem(index)
                }
                return Unit
            }
            1 -> {
                val ep = p1 as MetaVideo
                val f = activity
                // The episode number falls back from episode to number to 0, and the season falls
                // back to the selected one. For example, episode null, number 5, season null and
                // selectedSeason 2 give the key 2_5.
                val epNum = ep.episode ?: ep.number ?: 0
                val season = ep.season ?: f.selectedSeason
                val epKey = "${season}_${epNum}"
                val isWatched = f.watchedKeys.contains(epKey)

                fun seasonEpKey(e: MetaVideo): String = "${e.season ?: 0}_${e.episode ?: e.number ?: 0}"
                // Episodes with a null season count as season 0. An empty season is never fully
                // watched, and in that case the season toggle option below is left out.
                val seasonEps = f.episodes.filter { (it.season ?: 0) == season }
                val seasonFullyWatched = seasonEps.isNotEmpty() && seasonEps.all { f.watchedKeys.contains(seasonEpKey(it)) }

                // These are stored before the dialog opens, so later focus and season logic see
                // this episode even if the dialog is cancelled.
                f.lastEpisode = epNum
                f.lastSeason = season

                // Shared with the option actions and the dismiss listener
                val handled = BooleanRef()
                val dialog = Dialog(f, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                val root = FrameLayout(f).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    isFocusable = false
                    isFocusableInTouchMode = false
                    // Full-screen backdrop: a tap on it outside the card dismisses the dialog.
                    setOnClickListener { dialog.dismiss() }
                }
                val card = LinearLayout(f).apply {
                    orientation = LinearLayout.VERTICAL
                    // Clickable so that taps on the card are consumed and do not reach the
                    // backdrop's dismiss listener.
                    isClickable = true
                    isFocusable = false
                    setBackgroundResource(R.drawable.bg_dialog_card)
                    setPadding(f.dp(4), f.dp(16), f.dp(4), f.dp(20))
                    layoutParams = FrameLayout.LayoutParams(
                        DialogHelper.clampToScreenWidth(f, 360),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                }
                DialogHelper.addToFloatingContainer(root, card)
                val seasonEpisodeText = f.getString(R.string.episode_play, season, epNum)
                // Options appear in the order they are added. Both play actions receive handled,
                // which they share with the dismiss listener.
                AddonDetailActivity.addDialogOption(f, card, dialog, seasonEpisodeText, PlayVideoAction(handled, f, epNum, season, ep, 0))
                val secondOptionText = f.getString(R.string.addon_action_play)
                AddonDetailActivity.addDialogOption(f, card, dialog, secondOptionText, PlayVideoAction(handled, f, epNum, season, ep, 1))
                // This content id is used both for the recording store lookup and for the
                // active-download check.
                val videoId = "addon_series_" + ep.id
                val store = RecordingStore(f)
                // A stored recording whose file is no longer on disk is treated as absent, so
                // Download is offered again.
                val existingRec = store.findRecordingByContentId(videoId)?.takeIf { it.isExistingOnDisk(f) }
                val isDownloading = RecordingService.active && RecordingService.contentId == videoId
                // An active download of this same episode takes priority over the offline play and
                // delete options.
                if (isDownloading) {
                    AddonDetailActivity.addDialogOption(f, card, dialog, "Stop download", AddonDetailAction(f, 1))
                } else if (existingRec == null) {
                    AddonDetailActivity.addDialogOption(f, card, dialog, "Download episode", PlayVideoAction(f, ep, videoId, season, epNum))
                } else {
                    // Sets handled so that dismissing after offline playback starts does not move
                    // focus back to the episode card.
                    AddonDetailActivity.addDialogOption(f, card, dialog, "Play offline download") { handled.element = true; AddonDetailActivity.playRecording(f, existingRec, videoId, ep) }
                    AddonDetailActivity.addDialogOption(f, card, dialog, "Delete offline download") { f.deleteOfflineDownload(store, existingRec) }
                }
                val wLabel = f.getString(if (isWatched) R.string.mark_unwatched else R.string.mark_watched)
                AddonDetailActivity.addDialogOption(f, card, dialog, wLabel, DetailActionHandler(f, ep, 1))
                if (seasonEps.isNotEmpty()) {
                    val seasonLabel = if (seasonFullyWatched) "Mark season as unwatched" else "Mark season as watched"
                    // Passes 0 when the season is fully watched and 1 otherwise, matching the
                    // label chosen above.
                    AddonDetailActivity.addDialogOption(f, card, dialog, seasonLabel, AddonDetailToggleAction(f, season, if (seasonFullyWatched) 0 else 1))
                }
                val trackingLabel = f.getString(R.string.addon_episode_tracking)
                AddonDetailActivity.addDialogOption(f, card, dialog, trackingLabel, DetailActionHandler(f, ep, 0))
                val closeLabel = f.getString(R.string.action_close)
                AddonDetailActivity.addDialogOption(f, card, dialog, closeLabel) { }
                dialog.setContentView(root)
                // The window is stretched to full screen so the backdrop covers everything and the
                // card sits centred.
                val w = dialog.window
                if (w != null) {
                    w.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    w.setGravity(Gravity.CENTER)
                    w.setBackgroundDrawable(ColorDrawable(-1946157056))
                }
                // If indexOfEpisode returns a negative value, it is coerced to 0, so the first
                // card gets focus when the episode is not found.
                dialog.setOnDismissListener {
                    // Closed without choosing to play: focus goes back to the episode card.
                    if (!handled.element) f.episodeAdapter.focusItem(f.episodeAdapter.indexOfEpisode(epNum).coerceAtLeast(0))
                }
                // Posted so it runs after layout. It then focuses the first focusable option, so
                // remote navigation starts on the list.
                dialog.setOnShowListener { card.post { (0 until card.childCount).firstNotNullOfOrNull { card.getChildAt(it).takeIf { v -> v.isFocusable } }?.requestFocus() } }
                dialog.show()
                return Unit
            }
            2 -> {
                val ep = p1 as MetaVideo
                // Returns whether this episode's season_episode key is in watchedKeys.
                val eid = "${ep.season}_${ep.episode ?: ep.number ?: 0}"
                return activity.watchedKeys.contains(eid) as Any
            }
            3 -> {
                val ep = p1 as MetaVideo
                val eid = "${ep.season}_${ep.episode ?: ep.number ?: 0}"
                // Returns the saved position for the episode key, or 0 when none is stored.
                return activity.watchedPositions.get(eid) ?: 0 as Any
            }
            4 -> {
                val seasonNum = (p1 as Number).toInt()
                // When switching to a different season, the current video's episode (episode, else
                // number, else 1) is kept as the focus target if it belongs to that season.
                // Otherwise lastEpisode becomes -1, which makes mode 6 skip it.
                if (seasonNum != activity.lastSeason) {
                    val current = activity.currentVideo
                    activity.lastEpisode = if (current != null && current.season == seasonNum) {
                        current.episode ?: current.number ?: 1
                    } else {
                        -1
                    }
                }
                activity.lastSeason = seasonNum
                activity.selectSeason(seasonNum)
                return Unit
            }
            5 -> {
                val sn = (p1 as Number).toInt()
                // Selects the season without touching lastSeason or lastEpisode.
                activity.selectSeason(sn)
                return Unit
            }
            6 -> {
                val f = activity
                // The focus target is lastEpisode if positive. Otherwise it is the current video's
                // episode when the selected season is that video's season, and 1 in all other
                // cases. For example, lastEpisode -1, selectedSeason 3 and a current video S3E7
                // give 7.
                val epNumber = when {
                    f.lastEpisode > 0 -> f.lastEpisode
                    f.selectedSeason == f.currentVideo?.season -> f.currentVideo?.episode ?: f.currentVideo?.number ?: 1
                    else -> 1
                }
                val rawIndex = f.episodeAdapter.indexOfEpisode(epNumber)
                // An episode missing from the adapter falls back to the first card.
                val targetIndex = if (rawIndex >= 0) rawIndex else 0
                f.episodeAdapter.focusItem(targetIndex)
                return Unit
            }
            7 -> {
                activity.buttonPlay.requestFocus()
                return Unit
            }
            8 -> {
                val ep = p1 as MetaVideo
                val f = activity
                // Sets playFocusHandled and stamps the load time in seconds before the streams are
                // opened.
                f.playFocusHandled = true
                f.lastLoadTime = System.currentTimeMillis() / 1000
                val epNumber = ep.episode ?: ep.number ?: 0
                // Non-positive episode numbers leave lastEpisode unchanged. The season falls back
                // to the selected one.
                if (epNumber > 0) f.lastEpisode = epNumber
                f.lastSeason = ep.season ?: f.selectedSeason
                f.openEpisodeStreams(ep, false)
                return Unit
            }
        }
        // Any other mode only records the episode number as lastEpisode, and only when it is
        // positive.
        val ep = p1 as MetaVideo
        val epNumber = ep.episode ?: ep.number ?: 0
        if (epNumber > 0) activity.lastEpisode = epNumber
        return Unit
    }
}
