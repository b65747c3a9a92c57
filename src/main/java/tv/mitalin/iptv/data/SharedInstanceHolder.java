/*
 * A single process-wide coroutine Mutex, created unlocked, which getInstance returns to every
 * caller.
 */
package tv.mitalin.iptv.data;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public abstract class SharedInstanceHolder {
    public static final Mutex instance = MutexKt.Mutex(false);

    public static Mutex getInstance() {
        return instance;
    }
}
