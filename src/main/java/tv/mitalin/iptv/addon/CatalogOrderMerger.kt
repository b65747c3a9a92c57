package tv.mitalin.iptv.addon

import java.util.Locale

/**
 * Pure logic for merging saved catalogue order with live catalogues without losing rows of
 * active providers that were missing from the live snapshot.
 */
object CatalogOrderMerger {

    /**
     * Keys are trimmed and lowercased with Locale.ROOT so matching does not depend on the device
     * locale, and case or surrounding spaces never make two keys differ.
     */
    fun normalizeCatalogKey(key: String): String = key.trim().lowercase(Locale.ROOT)

    /**
     * Build the saved order for the currently [activeProviderIds].
     *
     * - rows from [editedOrder] come first, in their edited order
     * - rows from [existingSavedOrder] that are neither edited nor live are kept only when
     *   their provider is one of [activeProviderIds]
     */
    fun buildSavedOrder(
        editedOrder: List<String>,
        existingSavedOrder: List<String>,
        liveProviderByKey: Map<String, String>,
        activeProviderIds: Set<String>,
        collectionKeyProviderId: ((String) -> String?)? = null,
    ): List<String> {
        // Blank provider ids are dropped so that a blank inferred provider can never count as
        // active.
        val activeNormalized = activeProviderIds
            .map(::normalizeCatalogKey)
            .filter { it.isNotEmpty() }
            .toSet()

        val merged = ArrayList<String>(editedOrder.size + existingSavedOrder.size)
        val seen = HashSet<String>(editedOrder.size + existingSavedOrder.size)

        for (key in editedOrder) {
            val norm = normalizeCatalogKey(key)
            // Blank keys are skipped and only the first spelling of a duplicate is kept; the
            // output keeps the caller's original spelling, not the normalized form.
            if (norm.isEmpty() || !seen.add(norm)) continue
            merged += key
        }

        val liveNorm = HashSet<String>(liveProviderByKey.size)
        for (k in liveProviderByKey.keys) liveNorm += normalizeCatalogKey(k)

        for (key in existingSavedOrder) {
            val norm = normalizeCatalogKey(key)
            // Live rows are not carried over from the old saved order; only the edited order
            // places them here.
            if (norm.isEmpty() || seen.contains(norm) || norm in liveNorm) continue

            // An explicit mapper wins. If it is absent or returns null, the provider is inferred
            // from the key prefix among the active providers only.
            val providerId = collectionKeyProviderId?.invoke(key) ?: inferProviderId(key, activeProviderIds)
            val providerNorm = providerId?.let(::normalizeCatalogKey).orEmpty()
            if (providerNorm.isNotEmpty() && providerNorm in activeNormalized) {
                seen += norm
                merged += key
            }
        }
        return merged
    }

    /**
     * Provider whose normalized id equals the key or prefixes it as `<provider>_`; the longest
     * such provider wins (first one on ties).
     */
    fun inferProviderId(key: String, candidateProviders: Collection<String>): String? {
        val norm = normalizeCatalogKey(key)
        if (norm.isEmpty()) return null
        // maxByOrNull keeps the first maximum, so on a tie the earlier candidate wins. Example:
        // for "abc_def_x" with candidates "abc" and "abc_def", "abc_def" scores 7 against 3.
        return candidateProviders
            .maxByOrNull { provider ->
                val providerNorm = normalizeCatalogKey(provider)
                when {
                    providerNorm.isEmpty() -> -1
                    norm == providerNorm || norm.startsWith("${providerNorm}_") -> providerNorm.length
                    else -> -1
                }
            }
            ?.takeIf { provider ->
                val providerNorm = normalizeCatalogKey(provider)
                // Re-checked because when no candidate matches, maxByOrNull still returns one with
                // score -1.
                providerNorm.isNotEmpty() &&
                    (norm == providerNorm || norm.startsWith("${providerNorm}_"))
            }
    }

    /**
     * Saved-order items first, then each remaining live item is inserted after its nearest
     * earlier same-provider neighbour, else before its nearest later one, else appended.
     * Works with generic [OrderableCatalog] items → returns a catalogue-key list.
     */
    fun mergeOrder(
        savedOrder: List<String>,
        liveItems: List<OrderableCatalog>,
    ): List<String> {
        // With no live items the result is empty, whatever the saved order holds.
        if (liveItems.isEmpty()) return emptyList()
        val liveByKey = LinkedHashMap<String, OrderableCatalog>(liveItems.size)
        val liveOrdered = ArrayList<OrderableCatalog>(liveItems.size)
        for (item in liveItems) {
            val norm = normalizeCatalogKey(item.key)
            // Blank and duplicate live keys are dropped; the first occurrence fixes the position.
            if (norm.isEmpty() || liveByKey.containsKey(norm)) continue
            liveByKey[norm] = item
            liveOrdered.add(item)
        }
        if (savedOrder.isEmpty()) return liveOrdered.map { it.key }

        val merged = ArrayList<String>(liveOrdered.size)
        val present = HashSet<String>(liveOrdered.size)
        val savedSeen = HashSet<String>(savedOrder.size)

        for (key in savedOrder) {
            val norm = normalizeCatalogKey(key)
            if (norm.isEmpty() || !savedSeen.add(norm)) continue
            // Saved keys that are no longer live are dropped, and the live item's key spelling is
            // emitted.
            val item = liveByKey[norm] ?: continue
            merged += item.key
            present += norm
        }

        // Rows inserted earlier in this loop can anchor later ones. Example: live [a1, a2, b1] and
        // saved [b1, a1] give [b1, a1, a2].
        for (i in liveOrdered.indices) {
            val item = liveOrdered[i]
            val norm = normalizeCatalogKey(item.key)
            if (norm in present) continue
            val providerKey = normalizeCatalogKey(item.providerId)
            var insertAfter = -1

            if (providerKey.isNotEmpty()) {
                var prev = i - 1
                while (prev >= 0) {
                    val nb = liveOrdered[prev]
                    if (normalizeCatalogKey(nb.providerId) == providerKey) {
                        val nbNorm = normalizeCatalogKey(nb.key)
                        val idx = merged.indexOfFirst { normalizeCatalogKey(it) == nbNorm }
                        if (idx >= 0) {
                            insertAfter = idx + 1
                            break
                        }
                    }
                    prev--
                }
                if (insertAfter < 0) {
                    var next = i + 1
                    while (next < liveOrdered.size) {
                        val nb = liveOrdered[next]
                        if (normalizeCatalogKey(nb.providerId) == providerKey) {
                            val nbNorm = normalizeCatalogKey(nb.key)
                            val idx = merged.indexOfFirst { normalizeCatalogKey(it) == nbNorm }
                            if (idx >= 0) {
                                // With no earlier anchor, the item goes before the nearest later
                                // same-provider row.
                                insertAfter = idx
                                break
                            }
                        }
                        next++
                    }
                }
            }

            // insertAfter stays -1 for a blank provider or when no neighbour is placed, so the
            // item is appended.
            if (insertAfter in 0..merged.size) {
                merged.add(insertAfter, item.key)
            } else {
                merged += item.key
            }
            present += norm
        }
        return merged
    }
}
