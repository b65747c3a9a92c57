/*
 * Extends kotlin.Function but declares no methods, so it only tags its implementers.
 */
package app.coroutines.types;

import kotlin.Function;

public interface ResultFunction extends Function {
}
