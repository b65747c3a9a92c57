/*
 * Key listener for one split entity card that steers D-pad focus by hand. Down goes to the league
 * card's main button, or to the activity's next focusable section when there is no league card. Up
 * scrolls the content to the top and focuses the rem bar row view. Left and right move between
 * this card's own two buttons, depending on kind. The Ref holders are read at key time, so they
 * track rows that are added or removed later.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FocusNavKeyListener internal constructor(
    private val holder: SplitEntityCard,
    private val leagueCard: Ref.ObjectRef<SplitEntityCard?>,
    private val content: LinearLayout,
    private val remBarView: Ref.ObjectRef<View?>,
    private val activity: SportsHubActivity,
    private val primaryWatchBar: LinearLayout,
    private val teamsFollowRowView: Ref.ObjectRef<View?>,
    private val kind: Int
) : View.OnKeyListener {

        override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
            // Key-up events fall through unhandled, so each press is acted on once.
            if (event.action != KeyEvent.ACTION_DOWN) return false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // The league card's main button wins whenever that holder is set; the shared
                    // search is only a fallback.
                    val target = leagueCard.element?.mainBtn ?: SportsHubActivity.findNextFocusable(
                        leagueCard, teamsFollowRowView, remBarView, primaryWatchBar, content, activity
                    )
                    target?.requestFocus()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Scrolling before the focus request keeps the top row on screen when it gets
                    // focus.
                    SportsHubActivity.scrollParentToTop(content)
                    val target = SportsHubActivity.resolveRowView(remBarView, activity, primaryWatchBar)
                    target?.requestFocus()
                    return true
                }
                // Kind 0 moves right to the star button; other kinds move left back to the main button.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (kind == 0) {
                        holder.starBtn?.requestFocus()
                    }
                    // Returning true even when focus does not move stops focus search from leaving
                    // the card sideways.
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (kind != 0) {
                        holder.mainBtn?.requestFocus()
                    }
                    return true
                }
                else -> return false
            }
        }
    }
