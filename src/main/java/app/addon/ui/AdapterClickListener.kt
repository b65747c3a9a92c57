package app.addon.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.player.TrackOptionAdapter

/** Forwards a click on a bound item position to the owning adapter's callback. */
internal class AdapterClickListener(
    private val adapter: RecyclerView.Adapter<*>,
    private val position: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast must match the adapter's real class, or it throws; any kind other than 0 or 1
        // means SeasonAdapter.
        when (kind) {
            0    -> (adapter as SelectorAdapter).onItemClick(position)
            1    -> (adapter as TrackOptionAdapter).clickListener(position)
            else -> (adapter as SeasonAdapter).clickHandler(position)
        }
    }
}
