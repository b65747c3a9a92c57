package app.remote

import tv.mitalin.iptv.data.AccountSession
import tv.mitalin.iptv.data.AccountSyncManager

suspend fun Host.checkCredentials(credentials: AccountSession): Result<Boolean> =
    runCatching {
        AccountSyncManager.verifyToken(appContext, credentials.token)
    }
