/*
 * A menu callback that records the chosen height as the activity's quality, pushes it to every
 * engine, then closes the menus.
 */
package tv.mitalin.iptv.ui.multiview

internal class QualityMenuAction(private val activity: MultiviewActivity, private val height: Int) :
    () -> Unit {
    override fun invoke() {
        activity.quality = height
        for (engine in activity.engines) engine.quality(height)
        activity.closeMenus()
    }
}
