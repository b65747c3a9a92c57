/*
 * Compares items in one of four ways chosen by the kind passed to the constructor: kind 0 orders
 * SeriesEpisode by episode number, kind 1 orders WatchedEpisodeEntity by season, kind 2 orders
 * them by update time, and every other kind orders NextUpEpisode by release time. Each branch
 * casts both arguments, so sorting a list whose element type does not match the kind throws
 * ClassCastException.
 */
package app.vod;

import java.util.Comparator;

import app.addon.ui.NextUpEpisode;
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity;
import tv.mitalin.iptv.data.model.SeriesEpisode;

public final class EpisodeComparator implements Comparator {
    public final int kind;

    public EpisodeComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues(((SeriesEpisode) obj).getEpisodeNum(), ((SeriesEpisode) obj2).getEpisodeNum());
            case 1:
                return kotlin.comparisons.ComparisonsKt.compareValues(((WatchedEpisodeEntity) obj).getSeason(), ((WatchedEpisodeEntity) obj2).getSeason());
            case 2:
                return kotlin.comparisons.ComparisonsKt.compareValues(((WatchedEpisodeEntity) obj).getUpdatedAtUnix(), ((WatchedEpisodeEntity) obj2).getUpdatedAtUnix());
            default:
                // Episodes without a release time sort last
                NextUpEpisode nextUpEpisode = (NextUpEpisode) obj;
                Long l = nextUpEpisode.getReleaseEpochMs();
                if (l == null) {
                    // A missing time becomes Long.MAX_VALUE. For example, null against 5000
                    // compares as MAX_VALUE against 5000, so it is greater; two missing times
                    // compare equal.
                    l = Long.MAX_VALUE;
                }
                NextUpEpisode nextUpEpisode2 = (NextUpEpisode) obj2;
                Long l2 = nextUpEpisode2.getReleaseEpochMs();
                if (l2 == null) {
                    l2 = Long.MAX_VALUE;
                }
                return kotlin.comparisons.ComparisonsKt.compareValues(l, l2);
        }
    }
}
