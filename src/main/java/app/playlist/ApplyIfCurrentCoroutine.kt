/*
 * Installs the grouped playlists and calls applyPending only if the caller's generation still
 * matches.
 */
package app.playlist

internal suspend fun HomeViewModel.applyIfCurrentCoroutine(
    expectedGeneration: Int,
    groupedPlaylists: List<LoadedPlaylist?>,
    onApplied: (() -> Unit)?,
) {
    if (expectedGeneration != generation) return
    pendingPlaylists = groupedPlaylists
    applyPending()
    onApplied?.invoke()
}
