/*
 * Describes one discovered cast target and builds its user-facing label. The secondary constructor
 * sets protocol to GOOGLE_CAST and leaves both control URLs null. Its parameters list port before
 * host, the reverse of the primary constructor. displayName is derived from protocol and
 * modelName.
 */
package app.cast

/** A cast target — either a Google Cast device or a DLNA/UPnP renderer. */
data class CastDevice(
    val id: String,
    val name: String,
    val modelName: String?,
    val host: String,
    val port: Int,
    val protocol: CastProtocol,
    val avTransportControlUrl: String? = null,
    val renderingControlUrl: String? = null,
) {
    // Google Cast devices
    constructor(
        id: String,
        name: String,
        modelName: String?,
        port: Int,
        host: String,
    ) : this(
        id = id,
        name = name,
        modelName = modelName,
        host = host,
        port = port,
        protocol = CastProtocol.GOOGLE_CAST
    )

    /**
     * Recomputed on every read. A null or blank model falls back to a generic label. For example,
     * a GOOGLE_CAST device with model "X" shows "Cast · X". Every other protocol uses the Smart TV
     * wording.
     */
    val displayName: String get() {
        val model = modelName
        return when (protocol) {
            CastProtocol.GOOGLE_CAST ->
                if (model.isNullOrBlank()) "Cast Device" else "Cast \u00b7 $model"
            else ->
                if (model.isNullOrBlank()) "Smart TV (DLNA / UPnP)" else "Smart TV \u00b7 $model"
        }
    }
}
