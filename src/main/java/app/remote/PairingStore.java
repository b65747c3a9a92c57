/*
 * Process-wide static holders: one volatile string and two atomic references, each starting as
 * null.
 */
package app.remote;

import java.util.concurrent.atomic.AtomicReference;

public abstract class PairingStore {
    public static volatile String currentValue;
    public static final AtomicReference firstReference = new AtomicReference<>(null);
    public static final AtomicReference secondReference = new AtomicReference<>(null);
}
