/*
 * Finds the pair that follows a given (which, owner) pair in a sorted order, and holds a fixed set
 * of allowed type strings. Sorting uses ErrorSelector.FIRST_OF_PAIR and then
 * ErrorSelector.SECOND_OF_PAIR as keys.
 */
package tv.mitalin.iptv.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ItemNavigator {

    public static kotlin.Pair findNext(ArrayList grouping, int which, int owner) {
        // sortedWith returns a new list, so grouping keeps its order; the loop takes the first
        // pair whose components equal which and owner.
        List filtered = kotlin.collections.CollectionsKt.sortedWith(grouping, kotlin.comparisons.ComparisonsKt.compareBy(new kotlin.jvm.functions.Function1[]{ErrorSelector.FIRST_OF_PAIR, ErrorSelector.SECOND_OF_PAIR}));

        int index = -1;

        for (int i = 0; i < filtered.size(); i++) {
            kotlin.Pair item = (kotlin.Pair) filtered.get(i);

            if (((Number) item.getFirst()).intValue() == which && ((Number) item.getSecond()).intValue() == owner) {
                index = i;
                break;
            }
        }

        // No match yields null, and a match in the last position also yields null through
        // getOrNull.
        if (index < 0) {
            return null;
        }

        return (kotlin.Pair) kotlin.collections.CollectionsKt.getOrNull(filtered, index + 1);
    }

    public static final Set allowedTypes = kotlin.collections.SetsKt.setOf(new String[]{"series", "tv"});

}
