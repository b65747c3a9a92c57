package tv.mitalin.iptv.data

/** Access-ordered in-memory plan cache that keeps at most six plans. */
class PlanCache : LinkedHashMap<Long, SyncedEpgPlan>(8, 0.75f, true) {
    /**
     * With access order set, get() also moves an entry, so reads change the map. Adding a seventh
     * plan drops the least recently used one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, SyncedEpgPlan>?): Boolean = size > 6
}
