/*
 * Declares five check states for a sports channel. They are exposed through one EnumEntries list,
 * built once from values() in declaration order.
 */
package tv.mitalin.iptv.data.sports;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SportsChannelCheckStatus {
    UNCHECKED,
    RECHECKING,
    CONFIRMED,
    POSSIBLE_ONLY,
    NO_MATCH;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
