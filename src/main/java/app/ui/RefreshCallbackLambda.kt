/*
 * Callback that runs UpdateBanner.refresh on owner; every kind value leads to the same call.
 */
package app.ui

class RefreshCallbackLambda(val owner: UpdateBanner, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> UpdateBanner.refresh(owner)
            else -> UpdateBanner.refresh(owner)
        }
    }
}
