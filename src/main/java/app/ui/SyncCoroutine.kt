/*
 * Starts one banner update check, setting the in-progress flag first, then feeds every update
 * state into the banner.
 */
package app.ui

import tv.mitalin.iptv.util.AppUpdater

suspend fun syncCoroutine(host: UpdateBanner) {
    val appContext = host.activity.applicationContext
    if (AppUpdater.isBannerEnabled(appContext) && !AppUpdater.checkInProgress) {
        AppUpdater.checkInProgress = true
        AppUpdater.startBannerCheck(appContext)
    }
    AppUpdater.stateReader.collect(SyncStatusCollector(0, host))
}
