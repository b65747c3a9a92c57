/*
 * Pushes changed watched ids into the grid adapter unless the host screen is finishing or
 * destroyed.
 */
package app.addon.ui

fun refreshGrid(owner: DiscoverFilterBar, changedIds: HashSet<String>) {
    if (owner.context.isFinishing || owner.context.isDestroyed) return
    val adapter = owner.gridAdapter
    adapter.setWatchedIds(changedIds)
}
