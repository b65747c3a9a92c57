/*
 * Supplies the AppDatabase instance for the owning repository's context each time it is invoked as
 * a zero-argument function.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase

class AppDatabaseProvider(
	private val owner: ItemCacheRepository
) : Function0<AppDatabase> {
	override fun invoke(): AppDatabase {
		return AppDatabase.getInstance(owner.context)
	}
}
