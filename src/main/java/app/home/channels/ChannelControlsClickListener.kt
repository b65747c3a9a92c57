/*
 * Routes a click on the live TV preview and guide controls to one action, chosen by the click id
 * fixed when the listener is built. The owner controller holds the preview state: the preview
 * channel, the focused channel, the overlay and the search mode. The shared playback state
 * supplies the player and the stream URL now playing. Most branches read that state and then hand
 * off to the owner's callbacks or to the cast dialogs.
 */
package app.home.channels

import android.view.View
import app.cast.CastDialogHelper
import app.cast.CastDiscoveryManager
import tv.mitalin.iptv.util.PlaybackState

class ChannelControlsClickListener(
    private val owner: LiveTvController,
    private val clickId: Int
) : View.OnClickListener {
    /**
     * Ids 0 to 9 each select one action, and any other id just hides the preview overlay.
     */
    override fun onClick(v: View) {
        when (clickId) {
            0 -> owner.resetPreview()
            1 -> {
                val lastChannel = owner.previewChannel
                if (lastChannel != null) {
                    val activity = owner.activity
                    // The URL now playing wins over the channel's own stream URL, which is used
                    // only when no stream URL is set.
                    val streamUrl = PlaybackState.streamUrl ?: lastChannel.streamUrl
                    val subtitleLanguage = PlaybackState.subtitleLanguage
                    // The small ints given to the callback objects (0 and 1 here) keep this
                    // preview flow apart from the play-on-TV flow under id 6, which uses 2 and 3.
                    CastDialogHelper.showCastPicker(activity, PreviewChannelSupplier(owner, lastChannel, streamUrl, subtitleLanguage), CastCallbacks.PREVIEW, SearchBarCallback(owner, 0), SearchBarCallback(owner, 1), ChannelPlayer(owner, lastChannel, null), RefreshAction(owner, 0))
                }
            }
            2 -> {
                val player = PlaybackState.player
                // This flag ends up true only when a playing player was paused, so a paused player
                // that resumes, or no player at all, leaves previewPaused false.
                var shouldError = false
                if (player != null) {
                    if (player.playWhenReady) {
                        player.pause()
                        shouldError = true
                    } else {
                        player.play()
                    }
                }
                owner.previewPaused = shouldError
                owner.updatePlayPauseIcon()
            }
            3 -> {
                // The overlay is hidden before the long-press callback runs.
                owner.showPreviewOverlay(false)
                val channel = owner.previewChannel
                if (channel != null) {
                    owner.onChannelLongPress.invoke(channel)
                }
            }
            // The owner gets the first chance to handle back, and the system back dispatch runs
            // only when handleBack returns false.
            4 -> if (!owner.handleBack()) owner.activity.onBackPressedDispatcher.onBackPressed()
            5 -> owner.onFavouriteFilter.invoke()
            6 -> {
                val activity = owner.activity
                // Check cast state first
                if (CastDiscoveryManager.getInstance(activity).hasActiveSession && owner.previewChannel == null) {
                    CastDialogHelper.showCastDialog(activity)
                } else {
                    val lastChannel = owner.previewChannel
                    // With no preview channel and no playing URL, url stays null here.
                    val url = PlaybackState.streamUrl ?: lastChannel?.streamUrl
                    val subtitleLanguage = PlaybackState.subtitleLanguage
                    CastDialogHelper.showCastPicker(activity, PreviewChannelSupplier(lastChannel, url, owner, subtitleLanguage), CastCallbacks.PLAY_ON_TV, SearchBarCallback(owner, 2), SearchBarCallback(owner, 3), LastChannelPlayer(owner, null), RefreshAction(owner, 1))
                }
            }
            7 -> owner.setSearchMode(!owner.searchActive)
            8 -> {
                // The preview channel is preferred, and the focused guide channel is the fallback.
                val channel = owner.previewChannel ?: owner.focusedChannel
                if (channel != null) {
                    owner.onChannelLongPress.invoke(channel)
                }
            }
            // Toggles the overlay, showing it unless it is already visible.
            9 -> owner.showPreviewOverlay(owner.previewControlsOverlay.visibility != View.VISIBLE)
            else -> owner.showPreviewOverlay(false)
        }
    }
}
