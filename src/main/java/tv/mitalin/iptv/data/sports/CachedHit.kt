/*
 * Returns the cached list read under the given TTL, or null.
 */
package tv.mitalin.iptv.data.sports

import java.io.File
import java.lang.reflect.Type

internal suspend fun CachedSportsProvider.cachedHit(target: File, effectiveTtl: Long, type: Type): List<*>? = read<Any?>(target, effectiveTtl, type)
