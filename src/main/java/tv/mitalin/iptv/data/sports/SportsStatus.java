package tv.mitalin.iptv.data.sports;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

/**
 * UNKNOWN comes last; reordering constants changes ordinals and entries order.
 */
public enum SportsStatus {
    SCHEDULED,
    LIVE,
    FINISHED,
    POSTPONED,
    CANCELLED,
    UNKNOWN;

    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
