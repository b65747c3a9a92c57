/*
 * Publishes a fetched addon detail and its computed next-up episode into the owner's state on the
 * IO dispatcher. It then calls onComplete only when no error is set, and finally requests an
 * account sync.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.AccountSyncManager

class LoadAddonDetailJob(
    private val owner: SeriesNavigator,
    private val itemId: String,
    private val itemName: String,
    private val detail: MetaDetail,
    private val handler: SeasonTabSwitchHandler
) {
    suspend fun invoke() {
        withContext(Dispatchers.IO) {
            owner._addonDetail.value = detail
            owner._nextUpEpisode.value = handler.handle(itemId, itemName, detail)
        }
        if (owner._error == null) {
            owner.onComplete()
        }
        AccountSyncManager.requestSync(owner.context)
    }
}
