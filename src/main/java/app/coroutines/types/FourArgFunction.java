/*
 * Kotlin function type whose one invoke method takes four untyped arguments and returns an Object.
 */
package app.coroutines.types;

import kotlin.Function;

public interface FourArgFunction extends Function {
   Object invoke(Object first, Object second, Object third, Object fourth);
}
