/*
 * A callback that takes the new favourite flag and passes it, with the channel and list position,
 * to the activity's updateFavouriteState.
 */
package app.home.channels

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class FavoriteToggleCallback(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val position: Int,
    private val kind: Int) : Lambda<Unit>(1), Function1<Boolean, Unit>
{
    override fun invoke(favourite: Boolean): Unit
    {
        // Kinds 0 and 1 and any other value all make this same call.
        when (kind) {
            0 -> activity.updateFavouriteState(channel, favourite, position)
            1 -> activity.updateFavouriteState(channel, favourite, position)
            else -> activity.updateFavouriteState(channel, favourite, position)
        }
    }

}
