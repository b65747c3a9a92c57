/*
 * Kotlin Grouping over sports events that keys each event by the display name of its sport. Events
 * whose raw sport strings map to the same display name therefore end up in one group.
 */
package app.sports.hub;

import java.util.Iterator;

import kotlin.collections.Grouping;
import tv.mitalin.iptv.data.sports.SportsEvent;
import tv.mitalin.iptv.data.sports.SportsText;

public final class SportKeyedSource implements Grouping {
    public final int mode;
    public final Iterable source;

    public SportKeyedSource(Iterable iterable, int mode) {
        this.mode = mode;
        this.source = iterable;
    }

    @Override
    public final Object keyOf(Object obj) {
        // Every mode gives the same key. An element that is not a SportsEvent throws
        // ClassCastException.
        switch (this.mode) {
            case 0:
                String key = ((SportsEvent) obj).getSport();
                SportsText str = SportsText.INSTANCE;
                return str.sportDisplayName(key);
            default:
                String k2 = ((SportsEvent) obj).getSport();
                SportsText str2 = SportsText.INSTANCE;
                return str2.sportDisplayName(k2);
        }
    }

    @Override
    public final Iterator sourceIterator() {
        // Each call returns a fresh iterator from the source, so the grouping can be evaluated
        // more than once if the source allows it.
        switch (this.mode) {
            case 0:
                return this.source.iterator();
            default:
                return this.source.iterator();
        }
    }
}
