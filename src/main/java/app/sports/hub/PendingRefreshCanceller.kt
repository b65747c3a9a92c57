/*
 * Cancels a panel's pending scheduled redraw, if one exists, and drops the dialog from the hub's
 * expandedIds. This is the same cleanup FixtureGuideLoader installs when its dialog goes away.
 */
package app.sports.hub

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class PendingRefreshCanceller(
    private val hub: SportsHubActivity,
    private val layout: LinearLayout,
    private val pendingRunnable: Ref.ObjectRef<Runnable?>,
    private val dialog: KeyFilterDialog,
) : () -> Any {
    override fun invoke() = hub.run {
        pendingRunnable.element?.let(layout::removeCallbacks)
        expandedIds.remove(dialog as Any)

        Unit
    }
}
