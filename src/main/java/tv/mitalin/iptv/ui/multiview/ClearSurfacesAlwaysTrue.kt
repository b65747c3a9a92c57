/*
 * A predicate that answers true for every multiview engine it receives.
 */
package tv.mitalin.iptv.ui.multiview

internal object ClearSurfacesAlwaysTrue : (MultiviewMediaEngine) -> Boolean {
    override fun invoke(engine: MultiviewMediaEngine): Boolean = true
}
