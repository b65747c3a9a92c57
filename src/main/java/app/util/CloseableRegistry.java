/*
 * Holds a lock object, keyed and unkeyed collections of closeables kept in insertion order, and a
 * closed flag; closeQuietly closes a single closeable.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class CloseableRegistry {
    public final ChannelActionSet lock;
    public final LinkedHashMap keyedCloseables;
    public final LinkedHashSet closeableSet;
    /**
     * volatile, so a write from one thread is seen by reads on any other.
     */
    public volatile boolean closed;

    public CloseableRegistry() {
        lock = new ChannelActionSet();
        keyedCloseables = new LinkedHashMap();
        closeableSet = new LinkedHashSet();
    }

    public static void closeQuietly(AutoCloseable closeable) {
        // A null argument is ignored; a failing close propagates as a RuntimeException wrapping
        // the original exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
