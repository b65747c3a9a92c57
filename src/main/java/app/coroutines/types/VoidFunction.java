/*
 * Tag interface over kotlin.Function with no methods of its own.
 */
package app.coroutines.types;

import kotlin.Function;

public interface VoidFunction extends Function {
}
