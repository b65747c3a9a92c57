/*
 * Static holder of a shared lock object and a String-to-Float TypedLinkedMap cache.
 */
package app.epg2;

import app.remote.TypedLinkedMap;

public abstract class SharedCaches {


    public static final Object LOCK = new Object();
    public static final TypedLinkedMap<String, Float> lruCache = new TypedLinkedMap<>(256,0.75f,true,6);

}
