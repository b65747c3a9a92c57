/*
 * Compares two items by the positions stored for their keys in one shared map. sortMode decides
 * how the items are read: Category items by category id, Channel and FavouriteEntity items by
 * stream id, and OrganiserRow items by rowId. Each branch looks up both keys, treats a missing
 * entry as Integer.MAX_VALUE and returns Integer.compare of the two numbers. The only state is the
 * mode and the map, so an instance can be reused for many sorts if the map does not change during
 * one.
 */
package app.playlist;

import app.kotlin.AppHelpers;
import app.organiser.OrganiserRow;
import java.util.Comparator;
import java.util.LinkedHashMap;

import tv.mitalin.iptv.data.db.FavouriteEntity;
import tv.mitalin.iptv.data.model.Category;
import tv.mitalin.iptv.data.model.Channel;

// Orders items by their stored position; items without a position sort last.
public final class SortOrderComparator implements Comparator {
    /**
     * Modes 0, 2, 9, 11 and 12, and any unlisted value, cast items to Category. Modes 1, 6, 7, 8
     * and 10 cast to Channel, modes 3 and 4 to OrganiserRow, and mode 5 to FavouriteEntity. A mode
     * that does not match the items passed in fails with ClassCastException.
     */
    public final int sortMode;
    /**
     * The caller's map is stored as given, not copied, so later edits to it change the order. Keys
     * must match the type of the lookup key: an Integer stream id never equals a String key, and
     * every such item would sort last.
     */
    public final LinkedHashMap positions;

    /**
     * The map comes first and the mode second, the reverse of the field order.
     */
    public SortOrderComparator(LinkedHashMap positions, int i) {
        this.sortMode = i;
        this.positions = positions;
    }

    @Override  // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.sortMode) {
            // Example with positions {news=0, sport=3}: news against sport gives compare(0, 3) =
            // -1. Sport against an unlisted film gives compare(3, MAX_VALUE) = -1, so film goes
            // after both. Two unlisted ids compare as 0, so a stable sort such as List.sort keeps
            // them in their incoming order.
            case 0: {
                String string1 = ((Category) obj).getCategoryId();
                LinkedHashMap loc = this.positions;
                Integer num = (Integer) loc.get(string1);
                int position;
                if (num == null) {
                    position = Integer.MAX_VALUE;
                } else {
                    position = num.intValue();
                }
                Integer num2 = (Integer) loc.get(((Category) obj2).getCategoryId());
                // Both sides use the same MAX_VALUE fallback, so compare(a, b) always has the
                // opposite sign of compare(b, a).
                return Integer.compare(position, num2 != null ? num2.intValue() : Integer.MAX_VALUE);
            }
            // Stream ids are boxed Integer values, so a null id is looked up as the key null.
            // LinkedHashMap allows a null key, and if none is stored the channel sorts last.
            case 1: {
                Integer num3 = ((Channel) obj).getStreamId();
                LinkedHashMap loc2 = this.positions;
                Integer num2 = (Integer) loc2.get(num3);
                int m;
                if (num2 == null) {
                    m = Integer.MAX_VALUE;
                } else {
                    m = num2.intValue();
                }
                Integer num4 = (Integer) loc2.get(((Channel) obj2).getStreamId());
                return Integer.compare(m, num4 != null ? num4.intValue() : Integer.MAX_VALUE);
            }
            case 2: {
                String string2 = ((Category) obj).getCategoryId();
                LinkedHashMap loc3 = this.positions;
                Integer num5 = (Integer) loc3.get(string2);
                int j;
                if (num5 == null) {
                    j = Integer.MAX_VALUE;
                } else {
                    j = num5.intValue();
                }
                Integer num6 = (Integer) loc3.get(((Category) obj2).getCategoryId());
                int i = Integer.compare(j, num6 != null ? num6.intValue() : Integer.MAX_VALUE);
                return i;
            }
            // Rows are read through the rowId field, not a getter; modes 3 and 4 give the same
            // result.
            case 3: {
                String list3 = ((OrganiserRow) obj).rowId;
                LinkedHashMap loc4 = this.positions;
                Integer num7 = (Integer) loc4.get(list3);
                int k;
                if (num7 == null) {
                    k = Integer.MAX_VALUE;
                } else {
                    k = num7.intValue();
                }
                Integer num8 = (Integer) loc4.get(((OrganiserRow) obj2).rowId);
                int i = Integer.compare(k, num8 != null ? num8.intValue() : Integer.MAX_VALUE);
                return i;
            }
            case 4: {
                String string4 = ((OrganiserRow) obj).rowId;
                LinkedHashMap loc5 = this.positions;
                Integer num9 = (Integer) loc5.get(string4);
                int h;
                if (num9 == null) {
                    h = Integer.MAX_VALUE;
                } else {
                    h = num9.intValue();
                }
                Integer num10 = (Integer) loc5.get(((OrganiserRow) obj2).rowId);
                int i = Integer.compare(h, num10 != null ? num10.intValue() : Integer.MAX_VALUE);
                return i;
            }
            // Favourites use the same stream-id lookup as the Channel modes, so one map keyed by
            // stream id can order both.
            case 5: {
                Integer num11 = ((FavouriteEntity) obj).getStreamId();
                LinkedHashMap loc6 = this.positions;
                Integer num2 = (Integer) loc6.get(num11);
                int l;
                if (num2 == null) {
                    l = Integer.MAX_VALUE;
                } else {
                    l = num2.intValue();
                }
                Integer num12 = (Integer) loc6.get(((FavouriteEntity) obj2).getStreamId());
                int i = Integer.compare(l, num12 != null ? num12.intValue() : Integer.MAX_VALUE);
                return i;
            }
            // Modes 6, 7 and 8 repeat the stream-id comparison of mode 1.
            case 6: {
                Integer num13 = ((Channel) obj).getStreamId();
                LinkedHashMap loc7 = this.positions;
                Integer num2 = (Integer) loc7.get(num13);
                int i2;
                if (num2 == null) {
                    i2 = Integer.MAX_VALUE;
                } else {
                    i2 = num2.intValue();
                }
                Integer num14 = (Integer) loc7.get(((Channel) obj2).getStreamId());
                int i3 = Integer.compare(i2, num14 != null ? num14.intValue() : Integer.MAX_VALUE);
                return i3;
            }
            case 7: {
                Integer num15 = ((Channel) obj).getStreamId();
                LinkedHashMap loc8 = this.positions;
                Integer num2 = (Integer) loc8.get(num15);
                int i2;
                if (num2 == null) {
                    i2 = Integer.MAX_VALUE;
                } else {
                    i2 = num2.intValue();
                }
                Integer num16 = (Integer) loc8.get(((Channel) obj2).getStreamId());
                int i3 = Integer.compare(i2, num16 != null ? num16.intValue() : Integer.MAX_VALUE);
                return i3;
            }
            case 8: {
                Integer num17 = ((Channel) obj).getStreamId();
                LinkedHashMap loc9 = this.positions;
                Integer num2 = (Integer) loc9.get(num17);
                int i4;
                if (num2 == null) {
                    i4 = Integer.MAX_VALUE;
                } else {
                    i4 = num2.intValue();
                }
                Integer num18 = (Integer) loc9.get(((Channel) obj2).getStreamId());
                int i5 = Integer.compare(i4, num18 != null ? num18.intValue() : Integer.MAX_VALUE);
                return i5;
            }
            // Modes 9, 11 and 12 repeat the category-id comparison of modes 0 and 2.
            case 9: {
                String string10 = ((Category) obj).getCategoryId();
                LinkedHashMap loc10 = this.positions;
                Integer num19 = (Integer) loc10.get(string10);
                int i6;
                if (num19 == null) {
                    i6 = Integer.MAX_VALUE;
                } else {
                    i6 = num19.intValue();
                }
                Integer num20 = (Integer) loc10.get(((Category) obj2).getCategoryId());
                int i7 = Integer.compare(i6, num20 != null ? num20.intValue() : Integer.MAX_VALUE);
                return i7;
            }
            // Mode 10 is another stream-id comparison on Channel items.
            case 10: {
                Integer num21 = ((Channel) obj).getStreamId();
                LinkedHashMap loc11 = this.positions;
                Integer num2 = (Integer) loc11.get(num21);
                int i7;
                if (num2 == null) {
                    i7 = Integer.MAX_VALUE;
                } else {
                    i7 = num2.intValue();
                }
                Integer num22 = (Integer) loc11.get(((Channel) obj2).getStreamId());
                int i9 = Integer.compare(i7, num22 != null ? num22.intValue() : Integer.MAX_VALUE);
                return i9;
            }
            case 11: {
                String string12 = ((Category) obj).getCategoryId();
                LinkedHashMap loc12 = this.positions;
                Integer num23 = (Integer) loc12.get(string12);
                int i9;
                if (num23 == null) {
                    i9 = Integer.MAX_VALUE;
                } else {
                    i9 = num23.intValue();
                }
                Integer num24 = (Integer) loc12.get(((Category) obj2).getCategoryId());
                int i11 = Integer.compare(i9, num24 != null ? num24.intValue() : Integer.MAX_VALUE);
                return i11;
            }
            case 12: {
                String string13 = ((Category) obj).getCategoryId();
                LinkedHashMap loc13 = this.positions;
                Integer num25 = (Integer) loc13.get(string13);
                int i13;
                if (num25 == null) {
                    i13 = Integer.MAX_VALUE;
                } else {
                    i13 = num25.intValue();
                }
                Integer num26 = (Integer) loc13.get(((Category) obj2).getCategoryId());
                int i15 = Integer.compare(i13, num26 != null ? num26.intValue() : Integer.MAX_VALUE);
                return i15;
            }
            // Any other mode, including a negative one, compares Category items by category id, so
            // channels or rows passed with such a mode throw ClassCastException.
            default: {
                String string = ((Category) obj).getCategoryId();
                LinkedHashMap linkedHashMap = this.positions;
                Integer num = (Integer) linkedHashMap.get(string);
                int i3;
                if (num == null) {
                    i3 = Integer.MAX_VALUE;
                } else {
                    i3 = num.intValue();
                }
                Integer num2 = (Integer) linkedHashMap.get(((Category) obj2).getCategoryId());
                int result = Integer.compare(i3, num2 != null ? num2.intValue() : Integer.MAX_VALUE);
                return result;
            }
        }
    }
}
