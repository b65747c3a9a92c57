package app.epg2

import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

/**
 * Passes both window sizes unchanged to the overlay's view model.
 */
suspend fun guideOverlayLoad(
    fullscreenGuideOverlay: FullscreenGuideOverlay,
    channelWindowSize: Long,
    programWindowSize: Int
) = fullscreenGuideOverlay.viewModel.loadGuideOverlay(channelWindowSize, programWindowSize)
