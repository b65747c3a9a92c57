/*
 * Performs the same StreamHelper operations without locks, through AtomicReferenceFieldUpdater
 * instances supplied at construction. Node writes use lazySet, an ordered write that other threads
 * may observe slightly later. The three set-if-equal methods loop on compareAndSet. They return
 * true once the swap succeeds and false as soon as the field no longer holds the expected
 * reference.
 */
package atomics;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.compat.StreamHelper;

public final class UpdaterHelper extends StreamHelper {

    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater listUpdater;
    public final AtomicReferenceFieldUpdater waiterUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;

    /**
     * threadUpdater and nextUpdater must act on QueueNode, and listUpdater, waiterUpdater and
     * stateUpdater on DeferredTask, matching how the methods below use them. The updaters are raw,
     * so a mismatch shows up only at run time.
     */
    public UpdaterHelper(
            AtomicReferenceFieldUpdater threadUpdater,
            AtomicReferenceFieldUpdater nextUpdater,
            AtomicReferenceFieldUpdater listUpdater,
            AtomicReferenceFieldUpdater waiterUpdater,
            AtomicReferenceFieldUpdater stateUpdater
    ) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.listUpdater = listUpdater;
        this.waiterUpdater = waiterUpdater;
        this.stateUpdater = stateUpdater;
    }

    @Override
    public final void onItemChanged(QueueNode node, QueueNode thread) {
        nextUpdater.lazySet(node, thread);
    }

    @Override
    public final void setThread(QueueNode node, Thread thread) {
        threadUpdater.lazySet(node, thread);
    }

    @Override
    public final boolean shouldRetry(DeferredTask task, DialogShowListener oldQ, DialogShowListener index) {
        // waiter update
        while (true) {
            // A failed swap loops again only while the field still holds oldQ. If another thread
            // has already stored its own value, get differs from oldQ and the method returns
            // false.
            if (waiterUpdater.compareAndSet(task, oldQ, index)) {
                return true;
            }

            // retry on spurious failure
            if (waiterUpdater.get(task) != oldQ) {
                return false;
            }
        }
    }

    @Override
    public final boolean equalsPayload(DeferredTask task, Object eventType, Object continuation) {
        // state update
        while (true) {
            if (stateUpdater.compareAndSet(task, eventType, continuation)) {
                return true;
            }

            // retry on spurious failure
            if (stateUpdater.get(task) != eventType) {
                return false;
            }
        }
    }

    @Override
    public final boolean sameState(DeferredTask task, QueueNode oldQ, QueueNode index) {
        // queue update
        while (true) {
            if (listUpdater.compareAndSet(task, oldQ, index)) {
                return true;
            }

            // retry on spurious failure
            if (listUpdater.get(task) != oldQ) {
                return false;
            }
        }
    }

}
