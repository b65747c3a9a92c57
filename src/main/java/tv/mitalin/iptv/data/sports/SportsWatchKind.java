/*
 * Declares seven watch kinds: live, upcoming, catch-up, two replay variants, manual override and
 * possible broadcaster. They are exposed through one shared EnumEntries list.
 */
package tv.mitalin.iptv.data.sports;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum SportsWatchKind {
    LIVE,
    UPCOMING,
    CATCHUP,
    REPLAY_LIVE,
    REPLAY_UPCOMING,
    MANUAL_OVERRIDE,
    POSSIBLE_BROADCASTER;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
