/*
 * Shared no-argument lambdas returning an empty set or constant true.
 */
package app.player

val EMPTY_SET: () -> Set<Any> = { emptySet() }
    val ALWAYS_TRUE: () -> Boolean = { true }
