package app.remote

import tv.mitalin.iptv.data.ParentalControl

/**
 * This only calls verifyPinAsync, passing the playlist id.
 */
private suspend fun ParentalControl.loadPlaylist(playlistId: String) = verifyPinAsync(playlistId)
