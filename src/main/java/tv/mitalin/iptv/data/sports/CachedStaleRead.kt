/*
 * Reads the cached list allowing one day (86,400,000 ms) of age.
 */
package tv.mitalin.iptv.data.sports

import java.io.File
import java.lang.reflect.Type

internal suspend fun CachedSportsProvider.staleRead(target: File, type: Type): List<*>? = read<Any?>(target, 86_400_000L, type)
