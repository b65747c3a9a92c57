package app.remote

/**
 * A TV the phone remote lists: found on the network or remembered from an earlier pairing.
 * [online] is set while it answers, [isActiveTarget] for the TV the remote controls.
 */
data class DiscoveredTvTarget(
    @JvmField val deviceId: String,
    @JvmField val name: String,
    @JvmField val host: String,
    @JvmField val port: Int,
    @JvmField val paired: Boolean,
    @JvmField val online: Boolean,
    @JvmField val isActiveTarget: Boolean = false,
)
