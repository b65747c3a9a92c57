package app.addon.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Forwards a click on a bound item position to the owning adapter's callback. */
internal class AdapterClickListener(
    private val adapter: RecyclerView.Adapter<*>,
    private val position: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast must match the adapter's real class, or it throws; kind 0 is SeasonAdapter's
        // season chip, any other kind a season tab of SelectorAdapter.
        when (kind) {
            0    -> (adapter as SeasonAdapter).clickHandler(position)
            else -> ((adapter as SelectorAdapter).source as (Any?) -> Any?)(position)
        }
    }
}
