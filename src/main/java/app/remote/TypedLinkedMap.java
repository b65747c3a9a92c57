/*
 * A LinkedHashMap whose kind number, fixed at construction, sets both a size cap and the key and
 * value types it expects. After each insertion, removeEldestEntry drops the eldest entry once the
 * size passes the cap for that kind. With access order chosen in the constructor, this makes the
 * map a bounded least-recently-used cache. Reads, removals and containment checks first test the
 * argument's type against the kind and treat a mismatch, including null, as absent instead of
 * passing it to the map. The compute, merge, replace and iteration methods do no type check and
 * pass straight to LinkedHashMap.
 */
package app.remote;

import kotlin.Pair;

import app.epg2.BlankLabelEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import tv.mitalin.iptv.data.ParentalPolicy;
import tv.mitalin.iptv.data.PlaylistWindowKey;
import tv.mitalin.iptv.data.ProgrammeWindow;
import tv.mitalin.iptv.data.db.EpgProgrammeEntity;
import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.util.MediaCandidate;

public final class TypedLinkedMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * Selects the cap and the expected key and value types. Any value outside 0 to 15 falls into
     * the default branches: a cap of 256, String keys and MediaCandidate values.
     */
    public final int kind;
    /**
     * With order set to true, entries are kept in access order, so each get moves an entry to the
     * end and eviction drops the least recently used one. With false, insertion order is kept and
     * eviction drops the oldest insert.
     */
    public TypedLinkedMap(int size, float loadFactor, boolean order, int kind) {
        super(size, loadFactor, order);
        this.kind = kind;
    }

    @Override
    public final boolean removeEldestEntry(java.util.Map.Entry eldest) {
        // LinkedHashMap calls this after adding a new key, and returning true removes the eldest
        // entry. Entries arrive one at a time, so the size passes the cap by at most one. For
        // example, with kind 2 holding 3 entries, a fourth put makes the size 4, which is greater
        // than 3, so the eldest is removed and 3 remain.
        int kind = this.kind;
        switch (kind) {
            case 0:  return this.size() > 12;
            case 1:  return this.size() > 16;
            case 2:  return this.size() > 3;
            case 3:  return this.size() > 4000;
            case 4:  return this.size() > 256;
            case 5:  return this.size() > 128;
            case 6:  return this.size() > 2048;
            case 7:  return this.size() > 32;
            case 8:  return this.size() > 64;
            // Kind 9 never evicts, so its size is limited only by what callers insert.
            case 9:  return false;
            case 10: return this.size() > 64;
            case 11: return this.size() > 512;
            case 12: return this.size() > 8;
            case 13: return this.size() > 4096;
            case 14: return this.size() > 16;
            case 15: return this.size() > 64;
            // Several kinds share a cap: 1 and 14 use 16, and 8, 10 and 15 use 64.
            default: return this.size() > 256;
        }
    }
    @Override
    public Object compute(Object p0, BiFunction p1) {
        int kind = this.kind;
        // Unlike the typed reads below, this does no key or value type check, so any key type can
        // be stored. A new key added this way still goes through removeEldestEntry and the size
        // cap.
        return super.compute((K) p0, p1);
    }
    @Override
    public Object computeIfAbsent(Object p0, Function p1) {
        int kind = this.kind;
        return super.computeIfAbsent((K) p0, p1);
    }
    @Override
    public Object computeIfPresent(Object p0, BiFunction p1) {
        int kind = this.kind;
        return super.computeIfPresent((K) p0, p1);
    }
    @Override
    public void forEach(BiConsumer p0) {
        int kind = this.kind;
        // Visits entries in the map's linked order: insertion order, or least recently used first
        // in access mode.
        super.forEach(p0);
    }
    @Override
    public Object merge(Object p0, Object p1, BiFunction p2) {
        int kind = this.kind;
        // merge stores the value with no type check; new keys still count toward the cap.
        return super.merge((K) p0, (V) p1, p2);
    }
    @Override
    public Object putIfAbsent(Object p0, Object p1) {
        int kind = this.kind;
        // putIfAbsent checks neither key type nor value type, and a new key can trigger eviction
        // of the eldest entry.
        return super.putIfAbsent((K) p0, (V) p1);
    }
    @Override
    public Object replace(Object p0, Object p1) {
        int kind = this.kind;
        return super.replace((K) p0, (V) p1);
    }
    @Override
    public void replaceAll(BiFunction p0) {
        int kind = this.kind;
        super.replaceAll(p0);
    }
    @Override
    public boolean replace(Object p0, Object p1, Object p2) {
        int kind = this.kind;
        return super.replace((K) p0, (V) p1, (V) p2);
    }
    @Override
    public Object getOrDefault(Object p0, Object p1) {
        // A key of the wrong type, or null, returns the default p1 without looking in the map. For
        // a matching key, p1 is cast to the kind's value type first, so a non-null default of
        // another type throws ClassCastException even when the key is present.
        switch (kind) {
            case 0:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (PairingSession) p1) : p1;
            case 1:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (ActivePinNonce) p1) : p1;
            case 2:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (List) p1) : p1;
            case 3:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Channel) p1) : p1;
            case 4:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (String) p1) : p1;
            case 5:
                // Kinds 5 and 11 take Long keys, so an Integer key such as 7 returns the default
                // without a lookup.
                return p0 instanceof Long ? super.getOrDefault((Long) p0, (V) (BlankLabelEntry) p1) : p1;
            case 6:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Float) p1) : p1;
            case 7:
                // Kind 7 is the only kind keyed by Integer, and its values are Long.
                return p0 instanceof Integer ? super.getOrDefault((Integer) p0, (V) (Long) p1) : p1;
            case 8:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (String) p1) : p1;
            case 9:
                // Kind 9 is the only kind keyed by PlaylistWindowKey, so lookups depend on that
                // type's equals and hashCode.
                return p0 instanceof PlaylistWindowKey ? super.getOrDefault((PlaylistWindowKey) p0, (V) (ProgrammeWindow) p1) : p1;
            case 10:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (ParentalPolicy) p1) : p1;
            case 11:
                return p0 instanceof Long ? super.getOrDefault((Long) p0, (V) (EpgProgrammeEntity) p1) : p1;
            case 12:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Pair) p1) : p1;
            case 13:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Long) p1) : p1;
            case 14:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Integer) p1) : p1;
            case 15:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (Long) p1) : p1;
            default:
                return p0 instanceof String ? super.getOrDefault((String) p0, (V) (MediaCandidate) p1) : p1;
        }
    }
    @Override
    public boolean containsKey(Object key) {
        // Returns false for null or a key of another type, even if such a key was stored through
        // put, compute, merge or putIfAbsent, which do not check types.
        switch (this.kind) {
            case 0:
                return key instanceof String && super.containsKey((String) key);
            case 1:
                return key instanceof String && super.containsKey((String) key);
            case 2:
                return key instanceof String && super.containsKey((String) key);
            case 3:
                return key instanceof String && super.containsKey((String) key);
            case 4:
                return key instanceof String && super.containsKey((String) key);
            case 5:
                // A Long key is required here; an Integer of the same number gives false.
                return key instanceof Long && super.containsKey((Long) key);
            case 6:
                return key instanceof String && super.containsKey((String) key);
            case 7:
                return key instanceof Integer && super.containsKey((Integer) key);
            case 8:
                return key instanceof String && super.containsKey((String) key);
            case 9:
                return key instanceof PlaylistWindowKey && super.containsKey((PlaylistWindowKey) key);
            case 10:
                return key instanceof String && super.containsKey((String) key);
            case 11:
                return key instanceof Long && super.containsKey((Long) key);
            case 12:
                return key instanceof String && super.containsKey((String) key);
            case 13:
                return key instanceof String && super.containsKey((String) key);
            case 14:
                return key instanceof String && super.containsKey((String) key);
            case 15:
                return key instanceof String && super.containsKey((String) key);
            default:
                return key instanceof String && super.containsKey((String) key);
        }
    }
    @Override
    public boolean containsValue(Object value) {
        // A null value or a value of another type returns false without scanning. Otherwise
        // LinkedHashMap checks every entry, so the cost grows with the size.
        switch (this.kind) {
            case 0:
                return value instanceof PairingSession && super.containsValue((PairingSession) value);
            case 1:
                return value instanceof ActivePinNonce && super.containsValue((ActivePinNonce) value);
            case 2:
                // Kind 2 accepts any List, whatever its element type.
                return value instanceof List && super.containsValue((List) value);
            case 3:
                return value instanceof Channel && super.containsValue((Channel) value);
            case 4:
                return value instanceof String && super.containsValue((String) value);
            case 5:
                return value instanceof BlankLabelEntry && super.containsValue((BlankLabelEntry) value);
            case 6:
                return value instanceof Float && super.containsValue((Float) value);
            case 7:
                return value instanceof Long && super.containsValue((Long) value);
            case 8:
                return value instanceof String && super.containsValue((String) value);
            case 9:
                return value instanceof ProgrammeWindow && super.containsValue((ProgrammeWindow) value);
            case 10:
                return value instanceof ParentalPolicy && super.containsValue((ParentalPolicy) value);
            case 11:
                return value instanceof EpgProgrammeEntity && super.containsValue((EpgProgrammeEntity) value);
            case 12:
                return value instanceof Pair && super.containsValue((Pair) value);
            case 13:
                return value instanceof Long && super.containsValue((Long) value);
            case 14:
                return value instanceof Integer && super.containsValue((Integer) value);
            case 15:
                return value instanceof Long && super.containsValue((Long) value);
            default:
                return value instanceof MediaCandidate && super.containsValue((MediaCandidate) value);
        }
    }
    @Override
    public V get(Object key) {
        // Delegates to typedGet so the kind's key check applies. In access-order mode, a found key
        // also moves its entry to the end, which protects it from the next eviction.
        return (V) typedGet(key);
    }

    /**
     * A null result means an absent key, a key of the wrong type, or a stored null value;
     * containsKey distinguishes the first two from the third. A value of another type stored
     * through an unchecked write makes the cast throw ClassCastException.
     */
    private Object typedGet(Object key) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 hold PairingSession and ActivePinNonce values under String keys,
                // with caps of 12 and 16.
                return key instanceof String ? (PairingSession) super.get((String) key) : null;
            case 1:
                return key instanceof String ? (ActivePinNonce) super.get((String) key) : null;
            case 2:
                return key instanceof String ? (List) super.get((String) key) : null;
            case 3:
                return key instanceof String ? (Channel) super.get((String) key) : null;
            case 4:
                return key instanceof String ? (String) super.get((String) key) : null;
            case 5:
                return key instanceof Long ? (BlankLabelEntry) super.get((Long) key) : null;
            case 6:
                return key instanceof String ? (Float) super.get((String) key) : null;
            case 7:
                return key instanceof Integer ? (Long) super.get((Integer) key) : null;
            case 8:
                return key instanceof String ? (String) super.get((String) key) : null;
            case 9:
                return key instanceof PlaylistWindowKey ? (ProgrammeWindow) super.get((PlaylistWindowKey) key) : null;
            case 10:
                return key instanceof String ? (ParentalPolicy) super.get((String) key) : null;
            case 11:
                return key instanceof Long ? (EpgProgrammeEntity) super.get((Long) key) : null;
            case 12:
                return key instanceof String ? (Pair) super.get((String) key) : null;
            case 13:
                return key instanceof String ? (Long) super.get((String) key) : null;
            case 14:
                return key instanceof String ? (Integer) super.get((String) key) : null;
            case 15:
                return key instanceof String ? (Long) super.get((String) key) : null;
            default:
                return key instanceof String ? (MediaCandidate) super.get((String) key) : null;
        }
    }
    @Override
    public V remove(Object key) {
        // Delegates to typedRemove; a key of the wrong type removes nothing and returns null.
        return (V) typedRemove(key);
    }

    /**
     * Same key checks and casts as typedGet; if the removed value has another type, the cast
     * throws after the entry is already gone.
     */
    private Object typedRemove(Object key) {
        switch (this.kind) {
            case 0:
                return key instanceof String ? (PairingSession) super.remove((String) key) : null;
            case 1:
                return key instanceof String ? (ActivePinNonce) super.remove((String) key) : null;
            case 2:
                return key instanceof String ? (List) super.remove((String) key) : null;
            case 3:
                return key instanceof String ? (Channel) super.remove((String) key) : null;
            case 4:
                return key instanceof String ? (String) super.remove((String) key) : null;
            case 5:
                return key instanceof Long ? (BlankLabelEntry) super.remove((Long) key) : null;
            case 6:
                return key instanceof String ? (Float) super.remove((String) key) : null;
            case 7:
                return key instanceof Integer ? (Long) super.remove((Integer) key) : null;
            case 8:
                return key instanceof String ? (String) super.remove((String) key) : null;
            case 9:
                return key instanceof PlaylistWindowKey ? (ProgrammeWindow) super.remove((PlaylistWindowKey) key) : null;
            case 10:
                return key instanceof String ? (ParentalPolicy) super.remove((String) key) : null;
            case 11:
                return key instanceof Long ? (EpgProgrammeEntity) super.remove((Long) key) : null;
            case 12:
                return key instanceof String ? (Pair) super.remove((String) key) : null;
            case 13:
                return key instanceof String ? (Long) super.remove((String) key) : null;
            case 14:
                return key instanceof String ? (Integer) super.remove((String) key) : null;
            case 15:
                return key instanceof String ? (Long) super.remove((String) key) : null;
            default:
                return key instanceof String ? (MediaCandidate) super.remove((String) key) : null;
        }
    }
    @Override
    public boolean remove(Object key, Object value) {
        // Removes only when the key and value types both match the kind and the stored value
        // equals the given one. For example, with kind 6 mapping "a" to 1.5f, remove("a", 1.5f)
        // returns true, but remove("a", 1.5) returns false because Double is not Float.
        switch (this.kind) {
            case 0:
                return key instanceof String && value instanceof PairingSession && super.remove((String) key, (PairingSession) value);
            case 1:
                return key instanceof String && value instanceof ActivePinNonce && super.remove((String) key, (ActivePinNonce) value);
            case 2:
                return key instanceof String && value instanceof List && super.remove((String) key, (List) value);
            case 3:
                return key instanceof String && value instanceof Channel && super.remove((String) key, (Channel) value);
            case 4:
                return key instanceof String && value instanceof String && super.remove((String) key, (String) value);
            case 5:
                return key instanceof Long && value instanceof BlankLabelEntry && super.remove((Long) key, (BlankLabelEntry) value);
            case 6:
                return key instanceof String && value instanceof Float && super.remove((String) key, (Float) value);
            case 7:
                // Kind 7 requires an Integer key with a Long value; a Long key fails even for the
                // same number.
                return key instanceof Integer && value instanceof Long && super.remove((Integer) key, (Long) value);
            case 8:
                return key instanceof String && value instanceof String && super.remove((String) key, (String) value);
            case 9:
                // Kind 9 pairs PlaylistWindowKey keys with ProgrammeWindow values and is the only
                // kind with no size cap.
                return key instanceof PlaylistWindowKey && value instanceof ProgrammeWindow && super.remove((PlaylistWindowKey) key, (ProgrammeWindow) value);
            case 10:
                return key instanceof String && value instanceof ParentalPolicy && super.remove((String) key, (ParentalPolicy) value);
            case 11:
                return key instanceof Long && value instanceof EpgProgrammeEntity && super.remove((Long) key, (EpgProgrammeEntity) value);
            case 12:
                return key instanceof String && value instanceof Pair && super.remove((String) key, (Pair) value);
            case 13:
                return key instanceof String && value instanceof Long && super.remove((String) key, (Long) value);
            case 14:
                return key instanceof String && value instanceof Integer && super.remove((String) key, (Integer) value);
            case 15:
                return key instanceof String && value instanceof Long && super.remove((String) key, (Long) value);
            default:
                // Kinds outside 0 to 15 land here, needing a String key and a MediaCandidate
                // value.
                return key instanceof String && value instanceof MediaCandidate && super.remove((String) key, (MediaCandidate) value);
        }
    }
}
