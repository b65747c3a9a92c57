package app.ui

import kotlin.jvm.internal.Lambda

/**
 * Invokes [callback] and returns [Unit].
 *
 * With [kind] 0 a null [callback] is skipped; every other kind invokes it
 * unconditionally.
 */
class InvokeDelegate(
    private val callback: (() -> Unit)?,
    private val kind: Int,
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        when (kind) {
            0 -> callback?.invoke()
            // With any non-zero kind, a null callback throws NullPointerException instead of being
            // skipped.
            1 -> callback!!.invoke()
            else -> callback!!.invoke()
        }
        return Unit
    }
}
