/*
 * Wraps one int array that stays null until a caller assigns it. Holders share it by reference, so
 * a new array can be swapped in.
 */
package tv.mitalin.iptv.data;

public final class IndexHolder {
    public int[] indexes;
}
