/*
 * Handles clicks for three screens, chosen by value: 0 nudges a pending audio delay, 1 opens a
 * recordings message dialog, and any other value moves the selected league in a sports rail. The
 * untyped lifecycle, extra and connection fields are cast per branch, so each code needs matching
 * argument types or the click throws.
 */
package app.player

import android.view.View
import android.widget.TextView
import app.settings.ChannelDialogs
import app.sports.hub.LeagueRail
import app.sports.hub.LeagueRailAdapter
import app.tracking.DispatchLambda2
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class ClickActionListener(
    private val lean: Int,
    private val value: Int,
    private val lifecycle: Any,
    private val extra: Any,
    private val connection: Any
) : View.OnClickListener {

    /**
     * Fixes value to 1, so listeners built this way always take the dialog branch, with lean used
     * as a string resource id.
     */
    constructor(activity: RecordingsActivity, lean: Int, label: String, action: () -> Unit) :
        this(lean, 1, activity, label, action)

    override fun onClick(view: View?) {
        when (value) {
            0 -> {
                // Adds the step lean to the shared counter and clamps it to ±500, e.g. 480 + 50
                // gives 500; the shared IntRef makes repeated clicks cumulative.
                val counter = (lifecycle as Ref.IntRef).apply { element = (element + lean).coerceIn(-500, 500) }
                val textView = (extra as TextView).apply { text = PlayerActivity.formatDelay(counter.element) }
                (connection as PlayerActivity).apply { pendingAudioDelayMs = counter.element }
            }
            1 -> {
                (lifecycle as RecordingsActivity).apply {
                    val label = extra as String
                    @Suppress("UNCHECKED_CAST")
                    val secondary = connection as () -> Unit
                    val string = getString(lean)
                    val string2 = getString(lean)
                    val string3 = getString(R.string.action_ok)
                    ChannelDialogs.showMessageDialog(
                        this,
                        string,
                        label,
                        string2,
                        string3,
                        DispatchLambda2(secondary, this)
                    ).show()
                }
            }
            else -> {
                val railAdapter = lifecycle as LeagueRail
                val key = extra as LeagueRailAdapter
                val title = connection as String
                // The old position is kept before overwriting, so both the previously and the
                // newly selected items are redrawn.
                val separator = railAdapter.position
                railAdapter.position = lean
                key.notifyItemChanged(separator)
                key.notifyItemChanged(railAdapter.position)
                railAdapter.onFocusLeague?.invoke(title)
            }
        }
    }
}
