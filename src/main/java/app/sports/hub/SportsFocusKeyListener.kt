/*
 * Moves D-pad focus between the home and away team cards and the rows above and below them. One
 * class serves both cards, and the constructor picked sets the mode. Cards reached through a Ref
 * may not exist yet, so those focus calls are skipped when they are null.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsFocusKeyListener private constructor(
    private val mode: Int, // 0: listener of the home card, 1: listener of the away card
    private val otherCard: Ref.ObjectRef<SplitEntityCard?>,
    private val ownCard: SplitEntityCard,
    private val leagueCard: Ref.ObjectRef<SplitEntityCard?>,
    private val content: LinearLayout,
    private val remBarView: Ref.ObjectRef<View?>,
    private val activity: SportsHubActivity,
    private val primaryWatchBar: LinearLayout,
    private val teamsFollowRowView: Ref.ObjectRef<View?>,
) : View.OnKeyListener {

    /**
     * The home card is known directly, the away card only through its ref, so mode 0.
     */
    constructor(
        homeCard: SplitEntityCard,
        awayCard: Ref.ObjectRef<SplitEntityCard?>,
        leagueCard: Ref.ObjectRef<SplitEntityCard?>,
        content: LinearLayout,
        remBarView: Ref.ObjectRef<View?>,
        activity: SportsHubActivity,
        primaryWatchBar: LinearLayout,
        teamsFollowRowView: Ref.ObjectRef<View?>,
    ) : this(0, awayCard, homeCard, leagueCard, content, remBarView, activity, primaryWatchBar, teamsFollowRowView)

    /**
     * The away card is known directly, the home card through its ref, so mode 1.
     */
    constructor(
        homeCard: Ref.ObjectRef<SplitEntityCard?>,
        awayCard: SplitEntityCard,
        leagueCard: Ref.ObjectRef<SplitEntityCard?>,
        content: LinearLayout,
        remBarView: Ref.ObjectRef<View?>,
        activity: SportsHubActivity,
        primaryWatchBar: LinearLayout,
        teamsFollowRowView: Ref.ObjectRef<View?>,
    ) : this(1, homeCard, awayCard, leagueCard, content, remBarView, activity, primaryWatchBar, teamsFollowRowView)

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled, so each press moves focus once.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            // Scrolls the parent to the top before focusing the row, so the focused row is in
            // view.
            KeyEvent.KEYCODE_DPAD_UP -> {
                SportsHubActivity.scrollParentToTop(content)
                SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar)?.requestFocus()
                return true
            }
            // Goes to the league card's main button, or else to the next focusable view after it.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                (leagueCard.element?.mainBtn ?: SportsHubActivity.findNextFocusable(leagueCard, teamsFollowRowView, remBarView, primaryWatchBar, content, activity))?.requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // From either card, left ends on the home main button.
                if (mode == 0) ownCard.mainBtn.requestFocus() else otherCard.element?.mainBtn?.requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right from the home card goes to the away main button, and from the away card to
                // its own star button.
                if (mode == 0) otherCard.element?.mainBtn?.requestFocus() else ownCard.starBtn.requestFocus()
                return true
            }
        }
        // Other keys are left to the default handling.
        return false
    }
}
