package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope

internal class ProviderLambda(private val scope: CoroutineScope, private val kind: Int) : () -> Any? {
    /**
     * Both kind values make the same call with the scope.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> j1.D_2.v(scope)
        else -> j1.D_2.v(scope)
    }
}
