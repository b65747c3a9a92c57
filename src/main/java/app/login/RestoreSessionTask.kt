package app.login

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Steps:
 *   1. Run the local store step.
 *   2. If a stored account is found, navigate on.
 *   3. Otherwise show the disclaimer.
 */
internal class RestoreSessionTask(
    private val activity: LoginActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LocalStoreRegistry.clearStores(activity)
        // Read after clearStores has finished. A null account shows the disclaimer instead of
        // navigating.
        if (activity.prefsManager.loadAccount() != null) {
            activity.navigateNext()
        } else {
            activity.stateLazy.value.showDisclaimer()
        }
    }
}
