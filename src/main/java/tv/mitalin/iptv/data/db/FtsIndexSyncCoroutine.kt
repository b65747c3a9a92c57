/*
 * Coroutine body that ignores its scope and runs EpgSearchQueries.runFtsIndexSync with the held
 * Context.
 */
package tv.mitalin.iptv.data.db

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class FtsIndexSyncCoroutine(
    private val `$app`: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        EpgSearchQueries.Companion.runFtsIndexSync(this.`$app`)
    }
}
