/*
 * Fetches the content ID set, rethrowing cancellation and returning an empty set on any other
 * failure.
 */
package app.vod

import java.util.concurrent.CancellationException

suspend fun ContentIdSetLoader(value: String?): Set<String> = try {
    ContentIdRepository.fetchIds(value)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    emptySet()
}
