/*
 * Handles D-pad keys on a split card, moving focus up to a card above or the watch row, down to
 * the next focusable view, and sideways between the card's main and star buttons. Up, down and
 * sideways keys are always consumed, even when no focus change happens.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsNavKeyListener(
    private val splitCard: SplitEntityCard,
    private val firstCard: Ref.ObjectRef<View?>,
    private val secondCard: Ref.ObjectRef<View?>,
    private val remBarView: Ref.ObjectRef<View?>,
    private val activity: SportsHubActivity,
    private val primaryWatchBar: LinearLayout,
    private val content: LinearLayout,
    private val leagueCard: Ref.ObjectRef<SplitEntityCard?>,
    private val teamsFollowRowView: Ref.ObjectRef<View?>,
    private val mode: Int // 0: right moves to the star button, 1: left moves to the main button
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // A main layout from the first or second card comes first, and the watch row is
                // the fallback.
                val target = SportsHubActivity.resolveMainLayout(firstCard, secondCard)
                    ?: SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar)
                // The parent scrolls to the top only when focus goes to the row, or nowhere.
                if (target === SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar) || target == null) {
                    SportsHubActivity.scrollParentToTop(content)
                }
                target?.requestFocus()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                SportsHubActivity.findNextFocusable(leagueCard, teamsFollowRowView, remBarView, primaryWatchBar, content, activity)?.requestFocus()
                return true
            }
            // In mode 0, left is consumed without moving, so focus stays on the card.
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (mode == 1) splitCard.mainBtn.requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (mode == 0) splitCard.starBtn.requestFocus(); return true }
        }
        return false
    }
}
