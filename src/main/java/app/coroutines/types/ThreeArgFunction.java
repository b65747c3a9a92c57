/*
 * Three-argument function type whose method is named apply rather than invoke, and it returns an
 * Object.
 */
package app.coroutines.types;

import kotlin.Function;

public interface ThreeArgFunction extends Function {
   Object apply(Object first, Object second, Object third);
}
