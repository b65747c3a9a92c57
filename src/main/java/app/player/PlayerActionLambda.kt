/*
 * Wraps one of many addon-player actions as a no-argument function, chosen by the value code, so
 * the activity can pass callbacks to listeners and helpers. Results differ by code (a number, a
 * boolean, a cast request, the player, a helper object or Unit), so callers must cast according to
 * the code they built. Codes 6, 7 and 8 are also combined by code 9 into the picture-in-picture
 * controller.
 */
package app.player

import androidx.media3.common.Player

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import app.cast.CastMediaRequest
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class PlayerActionLambda(
    private val receiver: AddonPlayerActivity,
    private val value: Int
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        return when (value) {
            0 -> {
                // Converts the start offset from seconds to milliseconds, e.g. 90 gives 90000.
                receiver.startSeconds * 1000L
            }
            1 -> {
                val p = receiver.player
                // False while no player exists.
                p != null && p.isPlaying
            }
            2 -> {
                receiver.player?.stop()
                SupportUtils.showMessageScreen(receiver, "Playback stopped: profile restrictions changed.")
                Unit
            }
            3 -> {
                // Prefers the activity's content id as the stream URL and falls back to the intent
                // extra; if both are blank, null is returned and no cast request is built.
                val streamUrl = receiver.contentId.takeUnless { it.isNullOrBlank() }
                    ?: receiver.intent.getStringExtra("extra_addon_player_stream_url").orEmpty()
                if (streamUrl.isBlank()) {
                    null
                } else {
                    // Title falls back from the on-screen title to the description, then "Video";
                    // position comes from the player when positive, else the saved value floored
                    // at 0; duration likewise falls back to the saved value or 0; the id falls
                    // back to "vod_" plus addonId2 or the current time; the type is series when
                    // mediaType says so or a season above 0 is set.
                    CastMediaRequest(
                        streamUrl,
                        receiver.textTitle.text?.toString()?.takeIf { it.isNotBlank() }
                            ?: receiver.description?.takeIf { it.isNotBlank() }
                            ?: "Video",
                        receiver.textMeta.text?.toString()?.takeIf { it.isNotBlank() },
                        receiver.fallbackTitle ?: receiver.fallbackGenre,
                        false,
                        receiver.player?.currentPosition?.takeIf { it > 0 } ?: receiver.savedPositionMs.coerceAtLeast(0L),
                        receiver.intent.getStringExtra("extra_addon_player_user_agent"),
                        receiver.params,
                        receiver.player?.duration?.takeIf { it > 0 } ?: receiver.savedDurationMs.takeIf { it >= 0 } ?: 0L,
                        receiver.contentId2 ?: "vod_${receiver.addonId2 ?: System.currentTimeMillis()}",
                        receiver.fallbackTitle,
                        receiver.fallbackGenre,
                        receiver.fallbackRating,
                        receiver.fallbackYear,
                        receiver.fallbackRuntime,
                        receiver.contentKey,
                        receiver.episodeSubtitle,
                        receiver.addonId,
                        if (receiver.mediaType == "series" || receiver.currentSeason > 0) "series" else "movie",
                        receiver.mediaType,
                        receiver.addonId2,
                        receiver.currentSeason.takeIf { it > 0 },
                        receiver.currentEpisode.takeIf { it > 0 },
                        receiver.episodeThumbnail,
                        receiver.episodeThumbnail2
                    )
                }
            }
            4 -> {
                // Only positive position and duration are kept, so a player that reports 0 does
                // not overwrite saved values before it stops.
                receiver.player?.let { p ->
                    if (p.currentPosition > 0) receiver.savedPositionMs = p.currentPosition
                    if (p.duration > 0) receiver.savedDurationMs = p.duration
                    p.playWhenReady = false
                    p.stop()
                }
                Unit
            }
            5 -> {
                receiver.player?.let { p ->
                    if (p.currentPosition > 0) receiver.savedPositionMs = p.currentPosition
                    p.playWhenReady = false
                    p.stop()
                }
                // Position is saved before finishing, while the saved duration is left as it was.
                receiver.finish()
            }
            6 -> {
                receiver.player
            }
            7 -> {
                // Saves progress, releases the player and runs the exit helper before the activity
                // closes.
                receiver.saveProgress(true, false)
                receiver.releasePlayer()
                PlayerExitHelper.onExit(receiver)
                val uiModeManager = receiver.getSystemService("uimode") as? UiModeManager
                // On TV devices the task is removed as well; elsewhere the activity just finishes.
                if ((uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) &&
                    !receiver.packageManager.hasSystemFeature("android.software.leanback") &&
                    !receiver.packageManager.hasSystemFeature("android.hardware.type.television")
                ) {
                    receiver.finish()
                } else {
                    receiver.finishAndRemoveTask()
                }
                Unit
            }
            8 -> {
                receiver.description.takeUnless { it.isNullOrBlank() }
            }
            9 -> {
                // Builds the picture-in-picture controller from fresh instances of codes 6, 7 and
                // 8: the player supplier, an exit action that reports true, and the description
                // supplier.
                PictureInPictureController(receiver, { PlayerActionLambda(receiver, 6).invoke() as Player? }, { PlayerActionLambda(receiver, 7).invoke(); true }, { PlayerActionLambda(receiver, 8).invoke() as String? })
            }
            10 -> {
                RemoteKeyMapper(receiver)
            }
            11 -> {
                receiver.secondaryTextView?.requestFocus()
                Unit
            }
            12 -> {
                // The list scrolls to the current episode only when the shown season is the
                // playing one; a missing episode (index -1) or another season scrolls to position
                // 0.
                val pos = if (receiver.seasonIndex == receiver.currentSeason) {
                    receiver.episodeAdapter.indexOfEpisode(receiver.currentSeason, receiver.currentEpisode).takeIf { it >= 0 } ?: 0
                } else {
                    0
                }
                receiver.episodeAdapter.scrollToEpisode(pos)
                Unit
            }
            13 -> {
                receiver.seasonAdapter.scrollTo(receiver.seasonIndex).let { Unit }
            }
            14 -> {
                // While the episodes panel holds focus, back closes the panel instead of leaving
                // the player.
                if (receiver.focusLocked) {
                    receiver.hideEpisodesPanel().let { Unit }
                } else {
                    receiver.finish()
                }
            }
            15 -> {
                // The panel closes first; otherwise a visible overlay gets showOverlay and a
                // hidden one brings up the controls.
                if (receiver.focusLocked) {
                    receiver.hideEpisodesPanel().let { Unit }
                } else if (receiver.overlay.visibility == View.VISIBLE) {
                    receiver.showOverlay().let { Unit }
                } else {
                    receiver.showOverlayControls()
                }
            }
            16 -> {
                receiver.togglePlayPause()
                Unit
            }
            17 -> {
                receiver.getSeekStepMs()
            }
            18 -> {
                receiver.setupSubtitles()
                Unit
            }
            19 -> {
                AddonPlayerActivity.scheduleControlsHide(receiver).let { Unit }
            }
            20 -> {
                receiver.setupSubtitles()
                Unit
            }
            else -> { 
                AddonPlayerActivity.scheduleControlsHide(receiver).let { Unit }
            }
        }
    }
}
