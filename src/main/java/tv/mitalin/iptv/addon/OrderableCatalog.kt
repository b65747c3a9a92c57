package tv.mitalin.iptv.addon

/**
 * A catalog that can be placed in the stream order, identified by its order key and
 * its metadata provider id.
 */
data class OrderableCatalog(
    /** The stream order key. */
    val key: String,
    /** Metadata provider id. */
    val providerId: String,
)
