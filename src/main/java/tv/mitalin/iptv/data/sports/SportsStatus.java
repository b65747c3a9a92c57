/*
 * Declares six event statuses, including UNKNOWN. They are exposed through an EnumEntries list
 * created once when the class loads.
 */
package tv.mitalin.iptv.data.sports;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SportsStatus {
    SCHEDULED,
    LIVE,
    FINISHED,
    POSTPONED,
    CANCELLED,
    UNKNOWN;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
