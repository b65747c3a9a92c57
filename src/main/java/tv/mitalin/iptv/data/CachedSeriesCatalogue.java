/*
 * Value type with final fields holding a series list, a per-category map and an approximate byte
 * size, with equality, hashing and text form over all three.
 */
package tv.mitalin.iptv.data;

import java.util.LinkedHashMap;
import java.util.List;

public final class CachedSeriesCatalogue {
    public final List items;
    public final LinkedHashMap byCategory;
    public final long approxBytes;

    public CachedSeriesCatalogue(List items, LinkedHashMap byCategory, long approxBytes) {
        this.items = items;
        this.byCategory = byCategory;
        this.approxBytes = approxBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedSeriesCatalogue)) {
            return false;
        }
        CachedSeriesCatalogue other = (CachedSeriesCatalogue) obj;
        // Equality compares items, then byCategory, then approxBytes, so catalogues with equal
        // lists and maps but different sizes are unequal.
        if (!items.equals(other.items)) {
            return false;
        }
        if (!byCategory.equals(other.byCategory)) {
            return false;
        }
        if (approxBytes != other.approxBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int r = 31;
        // The hash is (items * 31 + byCategory) * 31 + folded approxBytes; hashes 1 and 2 with
        // approxBytes 5 give (31 + 2) * 31 + 5 = 1028.
        int itemsHash = items.hashCode() * r;
        int combined = (byCategory.hashCode() + itemsHash) * r;
        return combined + (int) (approxBytes ^ (approxBytes >>> 32));
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("CachedSeriesCatalogue(items=").append(items).append(", byCategory=").append(byCategory).append(", approxBytes=");
        return A1.b_2.x(builder, approxBytes, ")");
    }
}
