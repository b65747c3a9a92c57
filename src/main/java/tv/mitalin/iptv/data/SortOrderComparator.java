/*
 * Orders items by a rank looked up in a shared map. kind chooses the element type: 0 for
 * CustomPlaylistStore.Entry keyed by its local id as a string, 1 for MediaServerConfig keyed by
 * id, 2 for LibraryCategory keyed by id, and any other value for Category keyed by category id.
 */
package tv.mitalin.iptv.data;

import java.util.Comparator;
import java.util.LinkedHashMap;

import tv.mitalin.iptv.data.model.Category;
import tv.mitalin.iptv.server.MediaServerConfig;

public final class SortOrderComparator implements Comparator {
    /**
     * Both arguments are cast to the type this selects, so sorting a list of another type throws
     * ClassCastException.
     */
    public final int kind;
    /**
     * Key to rank; ranks are compared in ascending order, so smaller values sort first.
     */
    public final LinkedHashMap orderMap;

    public SortOrderComparator(LinkedHashMap orderMap, int i) {
        this.orderMap = orderMap;
        this.kind = i;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        switch (this.kind) {
            case 0:
                CustomPlaylistStore.Entry it = (CustomPlaylistStore.Entry) p0;
                // The local id is turned into its decimal string before lookup. An unranked entry
                // gets Integer.MAX_VALUE and sorts after the ranked ones; for example, ranks {"7":
                // 0} put entry 7 ahead of entry 3.
                Integer num2 = (Integer) this.orderMap.get(String.valueOf(it.getLocalId()));
                int intValue = num2 != null ? num2.intValue() : Integer.MAX_VALUE;
                Integer num3 = (Integer) this.orderMap.get(String.valueOf(((CustomPlaylistStore.Entry) p1).getLocalId()));
                // compareValues relies on Integer.compareTo, so values near Integer.MAX_VALUE do
                // not overflow as a subtraction would.
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(intValue), Integer.valueOf(num3 != null ? num3.intValue() : Integer.MAX_VALUE));
            case 1:
                MediaServerConfig it2 = (MediaServerConfig) p0;
                Integer num4 = (Integer) this.orderMap.get(it2.getId());
                // An unranked server falls back to its own getOrder value instead of going last,
                // so an unranked server with order 1 sorts before one ranked 5.
                int intValue2 = num4 != null ? num4.intValue() : it2.getOrder();
                Integer num5 = (Integer) this.orderMap.get(((MediaServerConfig) p1).getId());
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(intValue2), Integer.valueOf(num5 != null ? num5.intValue() : ((MediaServerConfig) p1).getOrder()));
            case 2:
                // LibraryCategory items are looked up by their id field. A missing id ranks as
                // Integer.MAX_VALUE.
                LibraryCategory it3 = (LibraryCategory) p0;
                Integer num6 = (Integer) this.orderMap.get(it3.getId());
                int intValue3 = num6 != null ? num6.intValue() : Integer.MAX_VALUE;
                Integer num7 = (Integer) this.orderMap.get(((LibraryCategory) p1).getId());
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(intValue3), Integer.valueOf(num7 != null ? num7.intValue() : Integer.MAX_VALUE));
            default:
                // Any kind other than 0, 1 or 2 treats both arguments as Category.
                Category it4 = (Category) p0;
                Integer num8 = (Integer) this.orderMap.get(it4.getCategoryId());
                int intValue4 = num8 != null ? num8.intValue() : Integer.MAX_VALUE;
                Integer num9 = (Integer) this.orderMap.get(((Category) p1).getCategoryId());
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(intValue4), Integer.valueOf(num9 != null ? num9.intValue() : Integer.MAX_VALUE));
        }
    }
}
