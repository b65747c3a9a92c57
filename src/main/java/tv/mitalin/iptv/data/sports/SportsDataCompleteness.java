package tv.mitalin.iptv.data.sports;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

/**
 * Declaration order sets ordinals and entries order, so reordering changes both.
 */
public enum SportsDataCompleteness {
    COMPLETE,
    PARTIAL_FREE_TIER,
    STALE_CACHE,
    UNAVAILABLE,
    UNSUPPORTED;

    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
