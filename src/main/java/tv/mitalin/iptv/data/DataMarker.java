/*
 * Declares an empty interface with no methods to implement.
 */
package tv.mitalin.iptv.data;

public interface DataMarker {
}
