/*
 * Comparator with four orderings chosen by kind: Files checked with DialogHelper.matchesFilter,
 * SportsEvent keys, sport names checked with SportsText.sameSport, and SportsLeague ids for any
 * other kind. Each ordering places items that match keys before those that do not. It returns 0
 * for two matches or two non-matches, so a stable sort keeps their earlier order within each
 * group.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import kotlin.comparisons.ComparisonsKt;
import tv.mitalin.iptv.data.sports.SportsEvent;
import tv.mitalin.iptv.data.sports.SportsLeague;
import tv.mitalin.iptv.data.sports.SportsText;

public final class SportsOrderComparator implements Comparator {
    public final Set keys;
    /**
     * Also fixes the element type that compare casts to; passing any other type throws
     * ClassCastException.
     */
    public final int kind;

    public SportsOrderComparator(int i, Set set) {
        this.kind = i;
        this.keys = set;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                File file = (File) obj2;
                Set set = this.keys;
                // The arguments are swapped so that matching entries sort first. A matching obj
                // with a non-matching obj2 gives compareValues(false, true), which is negative.
                return ComparisonsKt.compareValues(Boolean.valueOf(DialogHelper.matchesFilter(file, set)), Boolean.valueOf(DialogHelper.matchesFilter((File) obj, set)));
            }
            case 1: {
                // Events whose key is in the set come first.
                String key = ((SportsEvent) obj).getKey();
                Set set = this.keys;
                // Example: with keys {a}, events keyed a and b give compareValues(0, 1), which is
                // negative, so a sorts first.
                return ComparisonsKt.compareValues(Integer.valueOf(set.contains(key) ? 0 : 1), Integer.valueOf(set.contains(((SportsEvent) obj2).getKey()) ? 0 : 1));
            }
            case 2: {
                // Sports matching one of the set's entries come first.
                String sport = (String) obj;
                Set set = this.keys;
                boolean firstUnmatched = true;
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    // Each entry is passed to sameSport as the first argument. The loop stops at
                    // the first hit, so one comparison scans keys at most twice.
                    if (SportsText.INSTANCE.sameSport((String) iterator.next(), sport)) {
                        firstUnmatched = false;
                        break;
                    }
                }
                String sport2 = (String) obj2;
                boolean secondUnmatched = true;
                Iterator iterator2 = set.iterator();
                while (iterator2.hasNext()) {
                    if (SportsText.INSTANCE.sameSport((String) iterator2.next(), sport2)) {
                        secondUnmatched = false;
                        break;
                    }
                }
                // false sorts before true, so matched sports come first.
                return ComparisonsKt.compareValues(Boolean.valueOf(firstUnmatched), Boolean.valueOf(secondUnmatched));
            }
            default: {
                String id = ((SportsLeague) obj).getId();
                Set set = this.keys;
                // Negating contains makes listed league ids, which give false, sort before the
                // rest.
                return ComparisonsKt.compareValues(Boolean.valueOf(!set.contains(id)), Boolean.valueOf(!set.contains(((SportsLeague) obj2).getId())));
            }
        }
    }
}
