/*
 * Long-click listener that passes its channel to the search action handler and reports the click
 * consumed; every clickType value takes that same path.
 */
package app.search

import android.view.View
import tv.mitalin.iptv.data.model.Channel

class ChannelLongClickListener(
    private val callback: SearchActionHandler,
    private val channel: Channel,
    private val clickType: Int
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean = when (clickType) {
        0 -> {
            callback.invoke(channel)
            true
        }
        else -> {
            callback.invoke(channel)
            true
        }
    }
}
