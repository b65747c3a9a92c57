/*
 * Immutable result of a search that holds candidates, available groups, a count of indexed sources
 * and failed sources, with equals, hashCode and toString based on all four fields.
 */
package tv.mitalin.iptv.data;

import java.util.List;

public final class SearchResult {
    public final List candidates;
    public final Object failedSources;
    public final List availableGroups;
    public final int indexedSourceCount;

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SearchResult) {
                SearchResult searchResult = (SearchResult) obj;
                // All four fields are compared with equals and hashCode is called on each one, so
                // every field must be non-null.
                return this.candidates.equals(searchResult.candidates) && this.availableGroups.equals(searchResult.availableGroups) && this.indexedSourceCount == searchResult.indexedSourceCount && this.failedSources.equals(searchResult.failedSources);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combined as ((candidates*31 + groups)*31 + count)*31 + failed. For example, hashes of 1
        // and 2, a count of 3 and a failed hash of 4 give ((31 + 2)*31 + 3)*31 + 4 = 31810.
        return this.failedSources.hashCode() + (((this.availableGroups.hashCode() + this.candidates.hashCode() * 31) * 31 + this.indexedSourceCount) * 31);
    }

    @Override
    public final String toString() {
        List list = this.candidates;
        List list2 = this.availableGroups;
        int i = this.indexedSourceCount;
        Object list3 = this.failedSources;
        StringBuilder sb = new StringBuilder("SearchResult(candidates=");
        sb.append(list);
        sb.append(", availableGroups=");
        sb.append(list2);
        sb.append(", indexedSourceCount=");
        sb.append(i);
        sb.append(", failedSources=");
        sb.append(list3);
        sb.append(")");
        return sb.toString();
    }

    /**
     * The second parameter becomes availableGroups. failedSources is declared as Object, so
     * equals, hashCode and toString use the passed list's own implementations.
     */
    public SearchResult(List candidates, List list, int i, List failedSources) {
        this.candidates = candidates;
        this.availableGroups = list;
        this.indexedSourceCount = i;
        this.failedSources = failedSources;
    }
}
