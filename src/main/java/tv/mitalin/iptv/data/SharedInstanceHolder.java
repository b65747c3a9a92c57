package tv.mitalin.iptv.data;

import sync.Mutex;

/**
 * One Mutex for the whole process; every caller of getInstance gets the same lock.
 */
public abstract class SharedInstanceHolder {
    public static final Mutex instance = new Mutex();

    public static Mutex getInstance() {
        return instance;
    }
}
