package app.ui

import android.app.Activity
import tv.mitalin.iptv.data.AccountApiClient

/**
 * The result is untyped. premiumUnlockSuspend casts it to Boolean, so any other value throws
 * there.
 */
suspend fun `premiumStatusSuspend`(activity: Activity): Any? {
    return AccountApiClient.getPremiumStatusResult(activity)
}
