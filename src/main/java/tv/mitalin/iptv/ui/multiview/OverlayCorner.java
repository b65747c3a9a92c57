/*
 * Lists the four screen corners, exposed through one EnumEntries list built when the class loads.
 */
package tv.mitalin.iptv.ui.multiview;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum OverlayCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
