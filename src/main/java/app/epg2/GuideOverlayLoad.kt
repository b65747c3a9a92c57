package app.epg2

import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

/**
 * Looks the channel of [playlistId] and [streamId] up through the overlay's view model.
 */
suspend fun guideOverlayLoad(
    fullscreenGuideOverlay: FullscreenGuideOverlay,
    playlistId: Long,
    streamId: Int
) = fullscreenGuideOverlay.viewModel.loadEpg(playlistId, streamId)
