/*
 * Exposes one eagerly created, field-less SharedInstance through INSTANCE.
 */
package tv.mitalin.iptv.data;

public final class SharedInstance {
    public static final SharedInstance INSTANCE = new SharedInstance();
}
