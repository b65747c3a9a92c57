package app.home.channels

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ChannelKind

/**
 * A channel row of the phone list. The last* fields cache what the last bind applied, so a rebind
 * skips styling that has not changed.
 */
class ChannelRowHolder(
    view: View,
    val logo: ImageView,
    val title: TextView,
    val subtitle: TextView,
    val progress: ProgressBar,
    val chevron: TextView,
) : RecyclerView.ViewHolder(view) {
    var lastState: Triple<ChannelKind, Boolean, Int>? = null
    var lastKind: ChannelKind? = null
    var lastTitleSize = -1f
    var lastTitleBold: Boolean? = null
    var lastSubtitleScale = -1f
    var lastSubtitleCondensed: Boolean? = null
}
