/*
 * Function object that fetches the database from the container's application context on each call.
 */
package tv.mitalin.iptv.data

import app.AppContainer
import tv.mitalin.iptv.data.db.AppDatabase

class AppDatabaseGetter(
    val container: AppContainer,
) : () -> AppDatabase {
    override fun invoke(): AppDatabase = AppDatabase.getInstance(container.appContext)
}
