/*
 * Base for a continuation that is also a function object with a caller-given arity. With no
 * completion, toString renders it as lambda text.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class ArityLambda(override val arity: Int, completion: Continuation<Any?>?) : ContextContinuation(
    completion
), FunctionBase<Any?> {
    override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
