/*
 * Moves focus onto the list row at position, with mode setting the conditions: mode 0 needs window
 * focus and no open dialog, mode 1 needs only no open dialog, and both clear cricketMode first;
 * any other mode tries the next row instead and leaves cricketMode alone.
 */
package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FocusRunnable(
    private val position: Int,
    private val mode: Int,
    private val activity: SportsHubActivity
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                if (activity.hasWindowFocus() && activity.dialog == null) {
                    activity.list.findViewHolderForAdapterPosition(position)?.itemView?.let {
                        activity.cricketMode = false
                        it.requestFocus()
                    }
                }
            }
            1 -> {
                if (activity.dialog == null) {
                    activity.list.findViewHolderForAdapterPosition(position)?.itemView?.let {
                        activity.cricketMode = false
                        it.requestFocus()
                    }
                }
            }
            else -> {
                // Position 4 focuses row 5 if its holder is bound, else row 4, else nothing.
                val target = activity.list.findViewHolderForAdapterPosition(position + 1)
                    ?: activity.list.findViewHolderForAdapterPosition(position)
                target?.itemView?.requestFocus()
            }
        }
    }
}
