/*
 * Reversed list iterator shared by ReversedArrayList (kind 0) and MatchGroupList (kind 1). Each
 * call is forwarded to the opposite-direction method of a ListIterator over the backing list,
 * which is opened at the position given by ListUtils.reversedInsertIndex. Only kind 0 allows add,
 * remove and set; kind 1 throws UnsupportedOperationException for them.
 */
package app.collections;

import java.util.List;
import java.util.ListIterator;

// Walks the source list backwards: next() reads the delegate's previous element and vice versa.
public final class ListIteratorView implements ListIterator, b1.a_2 {
    /**
     * Chooses the behaviour per source type, and the index methods cast source to
     * ReversedArrayList or MatchGroupList to match it.
     */
    public final int kind;
    public final Object source;
    public final ListIterator delegate;

    public ListIteratorView(ReversedArrayList source, int index) {
        this.kind = 0;
        this.source = source;

        ListIterator mutable = source.items.listIterator(
                ListUtils.reversedInsertIndex(source, index));
        this.delegate = mutable;
    }

    public ListIteratorView(MatchGroupList source, int index) {
        this.kind = 1;
        this.source = source;
        this.delegate = ((List) source.list).listIterator(ListUtils.reversedInsertIndex(source, index));
    }

    @Override
    public final void add(Object value) {
        switch (this.kind) {
            case 0:
                this.delegate.add(value);
                // Stepping back over the inserted element keeps the reversed cursor where it was.
                // Example: items [a,b,c] give the view [c,b,a]; after next() returned c, the
                // delegate sits between b and c. add(x) makes items [a,b,x,c], and previous()
                // moves the delegate between b and x. The view is now [c,x,b,a], and its next()
                // still returns b.
                this.delegate.previous();
                return;

            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.delegate.hasPrevious();

            default:
                return this.delegate.hasPrevious();
        }
    }

    @Override
    public final boolean hasPrevious() {
        switch (this.kind) {
            case 0:
                return this.delegate.hasNext();

            default:
                return this.delegate.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                return this.delegate.previous();

            default:
                return this.delegate.previous();
        }
    }

    @Override
    public final int nextIndex() {
        switch (this.kind) {
            case 0:
                // The index is ListUtils2.sizeOf(source) minus the delegate's index on the
                // opposite side, turning the backing position into a position in reversed order.
                return ListUtils2.sizeOf((ReversedArrayList) this.source) - this.delegate.previousIndex();

            default:
                return ListUtils2.sizeOf((MatchGroupList) this.source) - this.delegate.previousIndex();
        }
    }

    @Override
    public final Object previous() {
        switch (this.kind) {
            case 0:
                return this.delegate.next();

            default:
                return this.delegate.next();
        }
    }

    @Override
    public final int previousIndex() {
        switch (this.kind) {
            case 0:
                return ListUtils2.sizeOf((ReversedArrayList) this.source) - this.delegate.nextIndex();

            default:
                return ListUtils2.sizeOf((MatchGroupList) this.source) - this.delegate.nextIndex();
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                this.delegate.remove();
                return;

            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    @Override
    public final void set(Object value) {
        switch (this.kind) {
            case 0:
                this.delegate.set(value);
                return;

            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
