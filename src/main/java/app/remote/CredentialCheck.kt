/*
 * Checks a session token via AccountSyncManager; any thrown exception becomes a failed Result.
 */
package app.remote

import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.data.AccountSyncManager

suspend fun RemoteControlHandler.checkCredentials(credentials: MitalinSession): Result<Boolean> =
    runCatching {
        AccountSyncManager.verifyToken(appContext, credentials.token)
    }
