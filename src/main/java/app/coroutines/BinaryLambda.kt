/*
 * Two-argument form of the lambda continuation, built on BaseContinuation, with arity fixed at 2.
 * With no completion, toString renders it as lambda text.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class BinaryLambda(completion: Continuation<Any?>?) : BaseContinuation(completion), FunctionBase<Any?> {
    final override val arity: Int = 2
    final override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
