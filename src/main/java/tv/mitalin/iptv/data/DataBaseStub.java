/*
 * Declares an empty abstract base class with no fields or methods.
 */
package tv.mitalin.iptv.data;

public abstract class DataBaseStub {
}
