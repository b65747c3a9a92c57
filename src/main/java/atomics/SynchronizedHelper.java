/*
 * Performs the StreamHelper field updates with plain writes and lock-guarded compare-and-set. Each
 * check-and-write runs while holding the task's monitor, so it is one step for every thread that
 * also locks the task. The three set-if-equal methods return true after storing the new value.
 * They return false, leaving the field unchanged, when it no longer holds the expected value.
 */
package atomics;

import app.compat.StreamHelper;

public final class SynchronizedHelper extends StreamHelper {

    @Override
    public final void onItemChanged(QueueNode node, QueueNode thread) {
        node.next = thread;
    }

    @Override
    public final void setThread(QueueNode node, Thread thread) {
        node.thread = thread;
    }

    @Override
    public final boolean shouldRetry(DeferredTask task, DialogShowListener oldQ, DialogShowListener index) {
        // waiter update
        synchronized (task) {
            // The comparison is by reference, so an equal but distinct object counts as a
            // mismatch.
            if (task.waiter == oldQ) {
                task.waiter = index;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final boolean equalsPayload(DeferredTask task, Object eventType, Object continuation) {
        // state update
        synchronized (task) {
            if (task.state == eventType) {
                task.state = continuation;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final boolean sameState(DeferredTask task, QueueNode oldQ, QueueNode index) {
        // queue update
        synchronized (task) {
            if (task.queue == oldQ) {
                task.queue = index;
                return true;
            } else {
                return false;
            }
        }
    }

}
