/*
 * Opens MultiviewActivity for a channel's playlist and stream id from SearchActivity when invoked,
 * after calling PlaybackState.release(false) on the shared playback state.
 */
package app.search

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

class MultiviewLaunchLambda(
    val activity: SearchActivity,
    val channel: Channel
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        PlaybackState.release(false)
        val channel = this.channel
        val playlistId = channel.playlistId
        val streamId = channel.streamId
        val view = this.activity
        val intent = MultiviewActivity.intent(view, playlistId, streamId)
        view.startActivity(intent)
        return Unit
    }
}
