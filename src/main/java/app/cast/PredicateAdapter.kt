/*
 * Adapts an untyped Kotlin lambda to java.util.function.Predicate: test invokes it with the
 * argument and casts its result to Boolean, and and/negate/or use the interface defaults.
 */
package app.cast

import kotlin.jvm.internal.Lambda
import java.util.function.Predicate

class PredicateAdapter<T>(private val delegate: Lambda<*>, private val mode: Int):
    Predicate<T?>
{
    override fun and(other: Predicate<in T?>): Predicate<T?> = super<Predicate>.and(other)
    override fun negate(): Predicate<T?> =  super<Predicate>.negate()
    override fun or(other: Predicate<in T?>): Predicate<T?> = super<Predicate>.or(other)

    @Suppress("UNCHECKED_CAST")
    override fun test(t: T?): Boolean = when(mode)
    {
        // A result that is not a Boolean makes this cast throw.
        0 -> (delegate as (T?) -> Any?).invoke(t) as Boolean
        else -> (delegate as (T?) -> Any?).invoke(t) as Boolean
    }

}
