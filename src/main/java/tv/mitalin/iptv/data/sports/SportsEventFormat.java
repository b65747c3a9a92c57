/*
 * Declares six event formats, from TWO_TEAM to TENNIS. They are exposed through a single
 * EnumEntries list created when the class loads.
 */
package tv.mitalin.iptv.data.sports;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SportsEventFormat {
    TWO_TEAM,
    CRICKET,
    MOTORSPORT,
    COMBAT,
    GOLF_TOURNAMENT,
    TENNIS;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
