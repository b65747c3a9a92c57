package app.cast

/** How a cast target is controlled; the device list shows Google Cast receivers first. */
enum class CastProtocol {
    GOOGLE_CAST,
    DLNA,
}
