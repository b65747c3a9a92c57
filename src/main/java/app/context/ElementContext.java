/*
 * Declares a keyed context whose elements can be folded, looked up by key, removed or merged.
 */
package app.context;

import app.coroutines.types.TwoArgFunction;

public interface ElementContext {
    Object fold(Object initial, TwoArgFunction operation);

    DeferredTask get(ElementKey key);

    ElementContext minusKey(ElementKey key);

    ElementContext plus(ElementContext context);
}
