/*
 * Groups three int arrays named primary, secondary and tertiary indexes, each null until assigned.
 */
package tv.mitalin.iptv.data;

public final class IndexArrays {
    public int[] primaryIndexes;
    public int[] secondaryIndexes;
    public int[] tertiaryIndexes;
}
