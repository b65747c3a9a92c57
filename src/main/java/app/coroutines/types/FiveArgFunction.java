/*
 * Kotlin function type whose one invoke method takes five untyped arguments and returns an Object.
 */
package app.coroutines.types;

import kotlin.Function;

public interface FiveArgFunction extends Function {
   Object invoke(Object first, Object second, Object third, Object fourth, Object fifth);
}
