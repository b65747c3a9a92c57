/*
 * Removes the key only while it still maps to this job.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.Deferred

internal fun CachedSportsProvider.removeInFlight(key: String, job: Deferred<*>, cause: Throwable?) {
                inFlight.remove(key, job)
            }
