package tv.mitalin.iptv.data

import android.content.Context

/** Bound reference to the watch-state sync for a context and id. */
internal fun watchStateSyncReference(): suspend (Context, String) -> Any? = AccountSyncManager::syncWatchState
