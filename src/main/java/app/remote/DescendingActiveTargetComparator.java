/*
 * Sorts discovered TV targets so that those whose isActiveTarget is set come before the others.
 */
package app.remote;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class DescendingActiveTargetComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Passing the second target's flag first reverses the natural order, so true sorts ahead
        // of false; two equal flags compare as 0 and keep their relative order in a stable sort.
        return ComparisonsKt.compareValues(((DiscoveredTvTarget) obj2).isActiveTarget, ((DiscoveredTvTarget) obj).isActiveTarget);
    }
}
