/*
 * A LinkedHashMap kept in access order with least-recently-used eviction. Lookups and removals
 * with a non-String key return null, false or the default without reaching the map. Value checks
 * accept only java.util.Map instances that either lack MappedMarker or also carry
 * MutableMapMarker. Default methods such as compute and merge go through the desugared j$ Map
 * helpers.
 */
package tv.mitalin.iptv.util;

import app.dispatch.DialogButton;

import j$.util.Map;
import j$.util.Map$_CC;

import markers.MappedMarker;
import markers.MutableMapMarker;

import java.util.LinkedHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

// Access-ordered map from string keys to maps, keeping at most 64 entries.
public final class LruCache2 extends LinkedHashMap implements Map {

    public final DialogButton cacheConfig;

    public LruCache2(DialogButton dialogButton) {
        // The third argument, true, selects access order, so reads move an entry to the end and
        // the head is always the least recently used entry. 16 and 0.75f are the usual initial
        // capacity and load factor.
        super(16, 0.75f, true);
        this.cacheConfig = dialogButton;
    }

    @Override
    public final Object compute(Object obj, BiFunction biFunction) {
        return Map$_CC.$default$compute(this, obj, biFunction);
    }

    @Override
    public final Object computeIfAbsent(Object obj, Function function) {
        return Map$_CC.$default$computeIfAbsent(this, obj, function);
    }

    @Override
    public final Object computeIfPresent(Object obj, BiFunction biFunction) {
        return Map$_CC.$default$computeIfPresent(this, obj, biFunction);
    }

    @Override
    public final boolean containsKey(Object obj) {
        // A non-String key is answered false immediately instead of being passed to the underlying
        // lookup.
        if (!(obj instanceof String)) {
            return false;
        }
        return super.containsKey((String) obj);
    }

    @Override
    public final boolean containsValue(Object obj) {
        // A value is checked only if it is a java.util.Map and, when it carries MappedMarker, also
        // carries MutableMapMarker; anything else is reported absent.
        if (obj instanceof java.util.Map && (!(obj instanceof MappedMarker) || obj instanceof MutableMapMarker)) {
            return super.containsValue((java.util.Map) obj);
        }
        return false;
    }

    @Override
    public final void forEach(BiConsumer biConsumer) {
        Map$_CC.$default$forEach(this, biConsumer);
    }

    @Override
    public final Object get(Object obj) {
        // In an access-ordered map a successful get counts as an access and moves the entry to the
        // end. Reads therefore change which entry is evicted next.
        if (!(obj instanceof String)) {
            return null;
        }
        return (java.util.Map) super.get((String) obj);
    }

    @Override
    public final Object getOrDefault(Object obj, Object defaultValue) {
        if (!(obj instanceof String)) {
            return defaultValue;
        }
        // A non-String key returns defaultValue as given. Otherwise the desugared default
        // getOrDefault does the lookup.
        return (java.util.Map) Map$_CC.$default$getOrDefault(this, (String) obj, (java.util.Map) defaultValue);
    }

    @Override
    public final Object merge(Object obj, Object value, BiFunction biFunction) {
        return Map$_CC.$default$merge(this, obj, value, biFunction);
    }

    @Override
    public final Object putIfAbsent(Object obj, Object value) {
        return Map$_CC.$default$putIfAbsent(this, obj, value);
    }

    @Override
    public final Object remove(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (java.util.Map) super.remove((String) obj);
    }

    @Override
    public final boolean removeEldestEntry(java.util.Map.Entry eldest) {
        // LinkedHashMap calls this after each insertion. Once size exceeds 64, the head entry, the
        // least recently accessed one, is dropped: a 65th distinct put evicts one entry and the
        // size returns to 64.
        return super.size() > 64;
    }

    @Override
    public final Object replace(Object obj, Object value) {
        return Map$_CC.$default$replace(this, obj, value);
    }

    @Override
    public final void replaceAll(BiFunction biFunction) {
        Map$_CC.$default$replaceAll(this, biFunction);
    }

    @Override
    public final boolean replace(Object obj, Object oldValue, Object newValue) {
        return Map$_CC.$default$replace(this, obj, oldValue, newValue);
    }

    @Override
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return false;
        }
        // Both key and value must pass the same type checks as containsKey and containsValue
        // before removal by key and value is attempted. A mismatch returns false and leaves the
        // map unchanged.
        if (obj2 instanceof java.util.Map && (!(obj2 instanceof MappedMarker) || obj2 instanceof MutableMapMarker)) {
            return Map$_CC.$default$remove(this, (String) obj, (java.util.Map) obj2);
        }
        return false;
    }
}
