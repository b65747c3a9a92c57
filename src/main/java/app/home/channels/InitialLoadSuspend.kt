/*
 * Delegates the initial channel load to the shared account API helper and returns its result
 * untyped.
 */
package app.home.channels

import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal suspend fun TvHomeActivity.initialLoad(): Any? =
    AccountApiClient.sharedHelper.loadInitialChannels(this)
