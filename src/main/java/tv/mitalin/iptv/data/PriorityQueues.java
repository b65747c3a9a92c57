/*
 * Factory for a PriorityQueue ordered by the given comparator, with default initial capacity and
 * no size bound.
 */
package tv.mitalin.iptv.data;

import app.base.SelectorComparator;

import java.util.PriorityQueue;

public abstract class PriorityQueues {
    public static PriorityQueue create(SelectorComparator comparator) {
        return new PriorityQueue(comparator);
    }
}
