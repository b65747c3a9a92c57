/*
 * A no-argument callback whose mode picks the action: 0 loads the next page, 1 does nothing, and
 * any other value requests filter focus.
 */
package app.addon.ui

class CatalogRefreshLambda(
    private val owner: DiscoverFilterBar,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                DiscoverFilterBar.loadNextPage(owner)
            }

            1 -> {
            }

            else -> {
                owner.requestFilterFocus()
            }
        }
    }
}
