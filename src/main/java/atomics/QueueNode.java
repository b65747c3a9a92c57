package atomics;

public final class QueueNode {

    public volatile QueueNode next;
    public volatile Thread thread;
    /**
     * Built with the thread-free constructor, so it holds no thread and does not touch
     * DeferredTask.helper.
     */
    public static final QueueNode sentinel = new QueueNode(0);

    public QueueNode() {
        // Registers the creating thread through whichever helper is installed.
        DeferredTask.helper.setThread(this, Thread.currentThread());
    }

    // Creates a node without registering the current thread
    public QueueNode(int unused) {
    }
	
}
