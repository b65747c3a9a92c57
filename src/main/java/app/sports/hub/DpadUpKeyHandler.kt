/*
 * Handles D-pad up inside a dialog. It acts only when the focused view sits in the section that
 * SportsHubActivity.findNextFocusable picks out. It then moves focus to the league card's main
 * button, else the season/extra row layout, else the rem bar row view. It scrolls the content to
 * the top when it lands on that row view or finds no target. The Ref holders are read on each key
 * press, so they show whatever rows exist at that moment.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class DpadUpKeyHandler internal constructor(
    private val popup: KeyFilterDialog,
    private val activity: SportsHubActivity,
    private val leagueCard: Ref.ObjectRef<SplitEntityCard?>,
    private val teamsFollowRowView: Ref.ObjectRef<View?>,
    private val remBarView: Ref.ObjectRef<View?>,
    private val primaryWatchBar: LinearLayout,
    private val content: LinearLayout,
    private val seasonRowView: Ref.ObjectRef<View?>,
    private val extraRowView: Ref.ObjectRef<View?>
) : Function1<KeyEvent, Boolean> {

        override fun invoke(keyEvent: KeyEvent): Boolean {
            // Any other action or key returns false, which leaves the event to the dialog's normal
            // handling.
            if (keyEvent.action != KeyEvent.ACTION_DOWN || keyEvent.keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
            val focused = popup.currentFocus
            val topFocusable = SportsHubActivity.findNextFocusable(
                leagueCard, teamsFollowRowView, remBarView, primaryWatchBar, content, activity
            )
            if (focused == null || topFocusable == null) return false
            var vp: Any? = focused
            var fromInside = false
            // Climbs the parent chain from the focused view, so focus on the top section itself or
            // on any view nested in it counts as inside.
            while (vp is View) {
                if (vp === topFocusable) { fromInside = true; break }
                vp = vp.parent
            }
            if (!fromInside) return false
            // Moving up from inside the top section goes to the league card, else to the rows above it.
            val target = leagueCard.element?.mainBtn
                ?: SportsHubActivity.resolveMainLayout(seasonRowView, extraRowView)
                ?: SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar)
            // Landing on the row view or on nothing means focus is at the top of the screen, so
            // the scroll keeps that area in view.
            if (target === SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar) || target == null) {
                SportsHubActivity.scrollParentToTop(content)
            }
            target?.requestFocus()
            // The key is consumed even when no target was found, so default focus search does not
            // run.
            return true
        }
    }
