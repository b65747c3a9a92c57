/*
 * Kotlin function type whose invoke method takes no arguments and returns an Object.
 */
package app.coroutines.types;

import kotlin.Function;

public interface NoArgFunction extends Function {
   Object invoke();
}
