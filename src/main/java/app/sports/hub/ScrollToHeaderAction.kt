package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Moves focus away from the rail at [index]. With [kind] 0 it goes to the last
 * item of the nearest non-empty rail above, or to the header when there is
 * none; any other kind goes to the first item of the nearest non-empty rail
 * below.
 */
class ScrollToHeaderAction(private val index: Int, private val kind: Int, private val activity: SportsHubActivity) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            // Null slots and rails with no options are skipped, so focus lands only on a
            // selectable item.
            val above = (index - 1 downTo 0).firstOrNull { row -> ((activity.cardSlots.getOrNull(row) as SportsRailView?)?.options?.size ?: 0) > 0 }
            if (above == null) activity.focusSportsRail("header")
                    else (activity.cardSlots[above] as SportsRailView).selectIndex(((activity.cardSlots[above] as SportsRailView).options.size - 1).coerceAtLeast(0), true)
        }
        else {
            // When index is already the last slot, the range is empty and focus stays where it is.
            val below = (index + 1..activity.cardSlots.lastIndex).firstOrNull { row -> ((activity.cardSlots.getOrNull(row) as SportsRailView?)?.options?.size ?: 0) > 0 }
            if (below != null) (activity.cardSlots[below] as SportsRailView).selectIndex(0, true)
        }
    }
}
