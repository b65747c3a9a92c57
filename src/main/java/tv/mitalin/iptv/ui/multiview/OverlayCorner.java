package tv.mitalin.iptv.ui.multiview;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

public enum OverlayCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
