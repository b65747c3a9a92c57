/*
 * Key listener with two behaviours picked by type: type 0 handles D-pad Right, and every other
 * type handles D-pad Up. Only key-down presses of that key are consumed; any other key or key-up
 * returns false so the view handles it normally.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class SportsKeyListener(
    private val activity: SportsHubActivity,
    private val type: Int,
) : View.OnKeyListener {

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val sharedActivity = this.activity
        var keyConsumed = true

        when (type) {
            // Right leaves the list for the focused area
            0 -> if (event!!.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                sharedActivity.restoreFocusForArea()
            } else {
                keyConsumed = false
            }
            // Up jumps back to a rail above
            else -> if (event!!.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // When following, cardsPerRow becomes 2 and dayCache key 2 becomes 0, and the
                // target row is capped at 2: with five slots it is 2, with two slots 1.
                if (sharedActivity.isFollowing) {
                    val trendingList = sharedActivity.cardSlots
                    sharedActivity.cardsPerRow = 2
                    sharedActivity.dayCache.put(2, 0)

                    val lastIndex = trendingList.lastIndex
                    val row = if (2 <= lastIndex) 2 else lastIndex

                    sharedActivity.updateRail(row)
                } else {
                    val trendingList = sharedActivity.cardSlots
                    // Otherwise the last slot is targeted; with no slots, -1 is passed.
                    val lastIndex = trendingList.lastIndex

                    sharedActivity.updateRail(lastIndex)
                }
            } else {
                keyConsumed = false
            }
        }

        return keyConsumed
    }
}
