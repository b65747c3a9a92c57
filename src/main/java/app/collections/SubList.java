/*
 * Fixed-size, read-only window onto a ListViewBase starting at offset. get() checks the index
 * against the window size, then reads parent.get(offset + index).
 */
package app.collections;

import java.util.RandomAccess;

public final class SubList extends ListViewBase implements RandomAccess {
    public final ListViewBase parent;
    public final int offset;
    public final int size;

    public SubList(ListViewBase parent, int offset, int toIndex) {
        super(0);
        this.parent = parent;
        this.offset = offset;
        android.support.v4.media.session.a_2.n(offset, toIndex, parent.count());
        // size is computed once here, so count() does not follow later changes to the parent's
        // length.
        this.size = toIndex - offset;
    }

    @Override
    public final Object get(int index) {
        int size = this.size;
        if (index >= 0 && index < size) {
            return this.parent.get(this.offset + index);
        } else {
            throw new IndexOutOfBoundsException(androidx.media3.common.h_2.b(index, size, "index: ", ", size: "));
        }
    }

    @Override
    public final int count() {
        return this.size;
    }
}
