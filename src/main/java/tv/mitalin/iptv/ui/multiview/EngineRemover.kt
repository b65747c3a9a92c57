/*
 * A callback that drops the given engine from the activity's engines collection.
 */
package tv.mitalin.iptv.ui.multiview

internal class EngineRemover(private val activity: MultiviewActivity) : (MultiviewMediaEngine) -> Unit {
    override fun invoke(engine: MultiviewMediaEngine) {
        activity.engines.remove(engine)
    }
}
