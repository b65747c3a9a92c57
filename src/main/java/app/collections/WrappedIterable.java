/*
 * Builds an iterator over value, chosen by kind. Kind 0 wraps the episodes iterator of an
 * IterableSource in a ChannelCallback; any other kind passes value, cast to i1.c_2, to i1.b_2.
 */
package app.collections;

import java.util.Iterator;

public final class WrappedIterable implements Iterable, b1.a_2 {
    public final int kind;
    public final Object value;

    public WrappedIterable(int kind, Object value1) {
        this.kind = kind;
        value = value1;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new ChannelCallback(((IterableSource) this.value).episodes.iterator());

            default:
                return new i1.b_2((i1.c_2) this.value);
        }
    }
}
