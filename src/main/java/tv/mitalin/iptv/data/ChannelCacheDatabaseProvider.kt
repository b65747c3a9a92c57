/*
 * Supplies the shared AppDatabase, looked up from the cache host's app context, on every call.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase

class ChannelCacheDatabaseProvider(private val host: ChannelCache) : () -> AppDatabase {

    override fun invoke(): AppDatabase =
        AppDatabase.getInstance(host.appContext)
}
