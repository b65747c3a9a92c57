package tv.mitalin.iptv.data

/** How a restore meets the data already on the device: merged into it, or replacing it. */
enum class RestoreMode {
    MERGE,
    REPLACE,
}
