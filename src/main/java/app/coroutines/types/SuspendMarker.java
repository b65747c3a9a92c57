/*
 * Extends kotlin.Function with no members of its own and acts only as a tag.
 */
package app.coroutines.types;

import kotlin.Function;

public interface SuspendMarker extends Function {
}
