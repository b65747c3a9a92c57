package app.search

import tv.mitalin.iptv.data.ParentalPolicy

/**
 * Groups the inputs that identify a cached corpus, and data-class equality makes any differing
 * field, set contents included, a distinct key.
 */
data class CorpusCacheKey(
    val appIdentity: Int,
    val activeProfile: String,
    val catalogueRevision: Long,
    val policy: ParentalPolicy,
    val lockedCategories: Set<String>,
    val hiddenIds: Set<Int>,
    val blockedIds: Set<Int>,
    val prefsRevision: Long,
)
