package tv.mitalin.iptv.data

/** A logo entry with its precomputed normalized key. */
data class IndexedLogoEntry(val displayName: String, val group: String, val normalizedKey: String, val imageUrl: String)
