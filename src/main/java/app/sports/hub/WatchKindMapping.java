/*
 * Built once in the static initializer. The array has one slot per SportsWatchKind constant, the
 * seven named constants get case numbers 1 to 7, and any other slot stays 0.
 */
package app.sports.hub;

import tv.mitalin.iptv.data.sports.SportsWatchKind;

// Maps each SportsWatchKind ordinal to its case number in switch statements.
public abstract class WatchKindMapping {
    public static final int[] $SwitchMap$tv$mitalin$iptv$data$sports$SportsWatchKind;

    static {
        int[] mapping = new int[SportsWatchKind.values().length];
        // Each assignment has its own catch, so a constant missing at run time leaves only its own
        // slot at 0 instead of failing class initialization.
        try {
            mapping[SportsWatchKind.LIVE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.CATCHUP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.REPLAY_LIVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.UPCOMING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.REPLAY_UPCOMING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.MANUAL_OVERRIDE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[SportsWatchKind.POSSIBLE_BROADCASTER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$tv$mitalin$iptv$data$sports$SportsWatchKind = mapping;
    }
}
