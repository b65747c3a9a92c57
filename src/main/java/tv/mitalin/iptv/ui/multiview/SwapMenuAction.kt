/*
 * A menu callback that first leaves zoomed mode and re-lays out if needed, then swaps the two
 * slots and closes the menus.
 */
package tv.mitalin.iptv.ui.multiview

internal class SwapMenuAction(
    private val activity: MultiviewActivity,
    private val from: Int,
    private val target: Int,
) : () -> Unit {
    override fun invoke() {
        if (activity.zoomed) {
            activity.zoomed = false
            activity.applyLayout()
        }
        activity.swap(from, target)
        activity.closeMenus()
    }
}
