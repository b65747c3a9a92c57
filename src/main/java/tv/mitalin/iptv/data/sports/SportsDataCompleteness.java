/*
 * Declares five completeness levels for sports data. They are exposed through an EnumEntries list,
 * built once from values() in declaration order.
 */
package tv.mitalin.iptv.data.sports;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SportsDataCompleteness {
    COMPLETE,
    PARTIAL_FREE_TIER,
    STALE_CACHE,
    UNAVAILABLE,
    UNSUPPORTED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
