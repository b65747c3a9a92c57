package tv.mitalin.iptv.data

import android.content.Context

/** Stores synced EPG plans; one shared instance per process. */
class SyncedEpgStore private constructor(context: Context) {

    companion object {
        @Volatile private var instance: SyncedEpgStore? = null
        fun get(context: Context): SyncedEpgStore = instance ?: synchronized(this) {
            instance ?: SyncedEpgStore(context.applicationContext).also { instance = it }
        }
    }
}
