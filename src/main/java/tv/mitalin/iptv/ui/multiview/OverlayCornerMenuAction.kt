/*
 * A menu callback that stores the chosen corner's name in the activity state, reapplies the
 * layout, then closes the menus.
 */
package tv.mitalin.iptv.ui.multiview

internal class OverlayCornerMenuAction(private val activity: MultiviewActivity, private val corner: OverlayCorner) :
    () -> Unit {
    override fun invoke() {
        activity.state = activity.state.copy(corner = corner.name)
        activity.applyLayout()
        activity.closeMenus()
    }
}
