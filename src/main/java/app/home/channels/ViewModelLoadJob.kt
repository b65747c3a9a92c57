/*
 * Finds the channel for a pending remote live tune's playlist and stream ids through the view
 * model.
 */
package app.home.channels

import app.remote.PendingRemoteLiveTune
import tv.mitalin.iptv.ui.home.TvHomeActivity

suspend fun viewModelLoadJob(activity: TvHomeActivity, pendingRemoteLiveTune: PendingRemoteLiveTune) =
    activity.viewModel.findChannel(pendingRemoteLiveTune.playlistId, pendingRemoteLiveTune.streamId)
