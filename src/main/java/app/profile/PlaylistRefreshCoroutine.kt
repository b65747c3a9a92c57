/*
 * Runs a forced account sync when refresh is true, otherwise a plain refresh, and discards any
 * failure it throws.
 */
package app.profile

import android.content.Context
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.MitalinSession

suspend fun PlaylistRefreshCoroutine(refresh: Boolean, context: Context, source: MitalinSession) {
  runCatching {
    if (refresh) AccountSyncManager.syncAccount(context, source.token, force = true) else AccountSyncManager.refreshAccount(context, source.token)
  }
}
