/*
 * A callback that closes the multiview activity's menus each time it runs.
 */
package tv.mitalin.iptv.ui.multiview

internal class CloseMenuAction(private val activity: MultiviewActivity) : () -> Unit {
    override fun invoke() = activity.closeMenus()
}
