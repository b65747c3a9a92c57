package tv.mitalin.iptv.data.sports;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

public enum SportsChannelCheckStatus {
    UNCHECKED,
    RECHECKING,
    CONFIRMED,
    POSSIBLE_ONLY,
    NO_MATCH;

    /**
     * Built once at class load, so getEntries always returns this same object.
     */
    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
