/*
 * Suspends to collect every status that AccountSyncManager.statusFlow emits, passing each one to a
 * SyncStatusCollector built for this activity.
 */
package app.settings

import app.ui.SyncStatusCollector
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.ActivityRefreshCoroutine() {
            AccountSyncManager.statusFlow.collect(SyncStatusCollector(2, this))
        }
