/*
 * Walks a RingBuffer from its head for size elements, wrapping the read position modulo capacity;
 * head and size are copied when the iterator is built. Example: capacity 4, head 3, size 2 yields
 * buffer[3], then buffer[0], then Done.
 */
package app.collections;

public final class RingBufferIterator extends AbstractIterator {
    public final RingBuffer ring;
    public int remaining;
    public int head;

    public RingBufferIterator(RingBuffer ring) {
        super();
        this.ring = ring;
        this.remaining = ring.size;
        this.head = ring.head;
    }

    @Override
    public final void computeNext() {
        if (this.remaining == 0) {
            this.state = State.Done;
        } else {
            Object[] buffer = this.ring.buffer;
            this.value = buffer[this.head];
            this.state = State.Ready;
            this.head = (this.head + 1) % this.ring.capacity;
            --this.remaining;
        }
    }
}
