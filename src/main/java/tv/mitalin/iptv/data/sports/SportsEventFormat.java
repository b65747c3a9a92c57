package tv.mitalin.iptv.data.sports;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

public enum SportsEventFormat {
    TWO_TEAM,
    CRICKET,
    MOTORSPORT,
    COMBAT,
    GOLF_TOURNAMENT,
    TENNIS;

    /**
     * Held statically, so every getEntries call returns the same object.
     */
    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
