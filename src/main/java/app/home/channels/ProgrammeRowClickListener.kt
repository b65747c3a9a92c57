package app.home.channels

import android.view.View
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * A click takes one of three paths: a live programme previews the channel, an ended programme on an
 * archived channel plays as catch-up, and anything else asks the presenter for a preview.
 */
internal class ProgrammeRowClickListener(
    private val isLive: Boolean,
    private val presenter: LiveTvController,
    private val channel: Channel,
    private val isEnded: Boolean,
    private val programme: EpgProgrammeEntity
) : View.OnClickListener {
    override fun onClick(view: View) {
        val onChannelLongPress = presenter.onChannelLongPress
        
        if (isLive) {
            val previewChannel = presenter.previewChannel
            // For a live programme, the preview counts as already showing only when this channel is
            // previewing live (no previewPlaylistId). A repeat click then runs the long-press
            // action instead of restarting playback.
            val isAlreadyPreviewed = presenter.previewActive && 
                                   previewChannel != null && 
                                   previewChannel.streamId == channel.streamId && 
                                   previewChannel.playlistId == channel.playlistId && 
                                   presenter.previewPlaylistId == null
            
            if (isAlreadyPreviewed) {
                onChannelLongPress(channel)
            } else {
                // The catch-up id and label are cleared so the new preview is treated as live.
                presenter.previewPlaylistId = null
                presenter.previewSourceLabel = null
                LiveTvController.startPreview(presenter, channel)
                presenter.onChannelPicked(channel)
            }
        } else if (isEnded && channel.tvArchive > 0) {
            val previewChannel = presenter.previewChannel
            val isAlreadyPreviewed = presenter.previewActive && 
                                   previewChannel != null && 
                                   previewChannel.streamId == channel.streamId && 
                                   previewChannel.playlistId == channel.playlistId && 
                                   presenter.previewPlaylistId != null && 
                                   presenter.previewPlaylistId == programme.id
            
            if (isAlreadyPreviewed) {
                onChannelLongPress(channel)
            } else {
                val sourceLabel = TextAndPrefUtils.appendSuffix(programme.title, "  •  Catch Up")
                LiveTvController.startPreview(presenter, channel, programme.id, sourceLabel)
                presenter.onFullscreenRequest(channel, programme)
            }
        } else {
            presenter.onPreviewRequest(channel, programme)
        }
    }
}
