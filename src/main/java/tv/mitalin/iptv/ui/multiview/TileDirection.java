/*
 * Defines four directions (left, right, up, down), exposed through an EnumEntries list built once
 * when the class loads.
 */
package tv.mitalin.iptv.ui.multiview;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum TileDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
