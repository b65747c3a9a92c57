/*
 * Delegates to verifyPinAsync for the given playlist id and returns its result.
 */
package app.remote

import tv.mitalin.iptv.data.ParentalPinStore

private suspend fun ParentalPinStore.loadPlaylist(playlistId: String) = verifyPinAsync(playlistId)
