package tv.mitalin.iptv.data.sports;

import android.support.v4.media.session.a_2;

import enums.EnumEntries;

/**
 * Ordinals follow declaration order, so inserting a constant shifts every later ordinal.
 */
public enum SportsWatchKind {
    LIVE,
    UPCOMING,
    CATCHUP,
    REPLAY_LIVE,
    REPLAY_UPCOMING,
    MANUAL_OVERRIDE,
    POSSIBLE_BROADCASTER;

    private static final EnumEntries entries = a_2.v(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
