/*
 * Lazy, read-only iterator skeleton. hasNext() pulls one element at a time by calling the
 * subclass's computeNext(). next() hands out the stored value and clears the ready mark, so the
 * following hasNext() computes again. remove() always throws.
 */
package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractIterator implements Iterator, b1.a_2 {
    /**
     * Holds the element produced by computeNext() until next() returns it.
     */
    public Object value;
    public State state;

    public AbstractIterator() {
        this.state = State.NotReady;
    }

    // Implementations set value and state, or mark the state as done.
    public abstract void computeNext();

    @Override
    public final boolean hasNext() {
        if (this.state == State.Failed) {
            throw new IllegalArgumentException("Failed requirement.");
        } else {
            // Ordinal 0 answers true and ordinal 2 answers false without computing; any other
            // state triggers a fresh computeNext().
            switch (this.state.ordinal()) {
                case 0:
                    return true;
                case 2:
                    return false;
                default:
                    // The state is marked Failed before computing, so if computeNext() throws,
                    // every later hasNext() or next() throws IllegalArgumentException instead of
                    // retrying. If computeNext() returns without touching the state, hasNext()
                    // answers false.
                    this.state = State.Failed;
                    this.computeNext();
                    return this.state == State.Ready;
            }
        }
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            this.state = State.NotReady;
            return this.value;
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
