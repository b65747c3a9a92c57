/*
 * Mutable reversed view over an ArrayList held by reference. Every read and write converts the
 * caller's index with ListUtils before touching items, so changes show in both the view and the
 * backing list. Iteration runs through ListIteratorView kind 0.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class ReversedArrayList extends ListBase {
    public final ArrayList items;

    public ReversedArrayList(ArrayList items) {
        super(0);
        this.items = items;
    }

    @Override
    public final int count() {
        return this.items.size();
    }

    @Override
    public final void add(int index, Object element) {
        // Insert positions may equal the size, so they go through reversedInsertIndex; reads,
        // writes and removals of existing elements use reversedIndex.
        this.items.add(ListUtils.reversedInsertIndex(this, index), element);
    }

    @Override
    public final Object removeAt(int index) {
        return this.items.remove(ListUtils.reversedIndex(this, index));
    }

    @Override
    public final void clear() {
        this.items.clear();
    }

    @Override
    public final Object get(int index) {
        return this.items.get(ListUtils.reversedIndex(this, index));
    }

    @Override
    public final Iterator iterator() {
        return new ListIteratorView(this, 0);
    }

    @Override
    public final ListIterator listIterator() {
        return new ListIteratorView(this, 0);
    }

    @Override
    public final Object set(int index, Object element) {
        return this.items.set(ListUtils.reversedIndex(this, index), element);
    }

    @Override
    public final ListIterator listIterator(int index) {
        return new ListIteratorView(this, index);
    }
}
