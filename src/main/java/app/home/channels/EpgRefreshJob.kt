/*
 * Forwards an EPG refresh for one playlist and mode to the home activity's view model.
 */
package app.home.channels

import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgRefreshJob(
    private val refreshMode: Int,
    private val playlistId: Long,
    private val activity: TvHomeActivity
) {
    suspend fun refresh() = activity.viewModel.refreshEpg(playlistId, refreshMode)
}
