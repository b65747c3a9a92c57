package app.remote

import tv.mitalin.iptv.data.ParentalControl2

/**
 * This only calls verifyPinAsync, passing the playlist id.
 */
private suspend fun ParentalControl2.loadPlaylist(playlistId: String) = verifyPinAsync(playlistId)
