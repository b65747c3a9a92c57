/*
 * Extends kotlin.Function and declares no methods, so it serves only as a type tag.
 */
package app.coroutines.types;

import kotlin.Function;

public interface UnitFunction extends Function {
}
