package app.remote

/** What a TV answers on /hello, before any pairing. */
data class HelloInfo(
    val pairingRequired: Boolean,
    val deviceId: String,
    val protocolVersion: Int,
    val deviceName: String,
)
