package tv.mitalin.iptv.data

import java.util.concurrent.ConcurrentHashMap

class NamedInstanceMap {
    private val entries = ConcurrentHashMap<String, AddonDiscoverController>()

    /**
     * A plain lookup comes first; computeIfAbsent then creates at most one controller per name.
     */
    fun getOrCreate(name: String): AddonDiscoverController =
        entries[name] ?: entries.computeIfAbsent(name) { AddonDiscoverController() }
}
