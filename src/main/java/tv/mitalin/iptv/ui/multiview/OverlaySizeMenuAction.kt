/*
 * A menu callback that stores the chosen size's name in the activity state, reapplies the layout,
 * then closes the menus.
 */
package tv.mitalin.iptv.ui.multiview

internal class OverlaySizeMenuAction(private val activity: MultiviewActivity, private val size: OverlaySize) :
    () -> Unit {
    override fun invoke() {
        activity.state = activity.state.copy(size = size.name)
        activity.applyLayout()
        activity.closeMenus()
    }
}
