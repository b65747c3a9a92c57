/*
 * Zero-argument function object that returns whether its coroutine scope is still active, whatever
 * its kind.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ProviderLambda(private val scope: CoroutineScope, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> scope.isActive
        else -> scope.isActive
    }
}
