/*
 * Reacts to focus changes on an episode row for one of two adapter families, chosen by kind. On
 * gaining focus it passes the row's item to the adapter's callback, and on every change it shows
 * or hides an overlay view on the holder.
 */
package app.addon.ui

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.model.SeriesEpisode

/**
 * Focus listener for episode rows: hands the focused item to the adapter's callback and
 * shows the holder's overlay view while focused, unless [keepHidden] is set.
 */
class ItemFocusListener(
    val owner: RecyclerView.Adapter<*>,
    val item: Any,
    val holder: RecyclerView.ViewHolder,
    val keepHidden: Boolean,
    val kind: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // kind 0 expects the add-on EpisodeAdapter, a MetaVideo and a CardViewHolder, and any
        // other value expects the vod types; a mismatch throws ClassCastException at these casts.
        when (kind) {
            0 -> {
                val adapter = owner as EpisodeAdapter
                val video = item as MetaVideo
                val h = holder as CardViewHolder
                if (hasFocus) adapter.onEpisodeLongClick.invoke(video)
                // Losing focus always hides the badge, and keepHidden keeps it hidden even while
                // focused.
                h.badge?.visibility = if (hasFocus && !keepHidden) View.VISIBLE else View.INVISIBLE
            }
            else -> {
                val adapter = owner as app.vod.EpisodeAdapter
                val episode = item as SeriesEpisode
                val h = holder as app.vod.EpisodeViewHolder
                if (hasFocus) {
                    // The timestamp is stored before the callback runs, so the callback can
                    // already read the new value.
                    adapter.lastBoundId = SystemClock.uptimeMillis()
                    adapter.onLongClick.invoke(episode)
                }
                h.container?.visibility = if (hasFocus && !keepHidden) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
