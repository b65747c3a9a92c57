package tv.mitalin.iptv.ui.multiview;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

/**
 * Ordinals follow this order, so reordering the four constants changes them.
 */
public enum TileDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN;

    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
