/*
 * Two-argument function type; the suspend lambdas here implement it as invoke(scope, completion).
 */
package app.coroutines.types;

import kotlin.Function;

public interface TwoArgFunction extends Function {
   Object invoke(Object first, Object second);
}
