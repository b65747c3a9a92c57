package app.remote

/** Called from [NsdResolveListener] after resolve to update the device list. */
internal suspend fun resolveHost(manager: DiscoveryManager, host: String, port: Int) {
    val resolved = manager.client.fetchServerInfo(
        TvRemoteEndpoint(host, port)
    ) ?: return

    val id = resolved.deviceId
    if (id.isBlank()) return

    // Determine paired state by looking for a stored TV with this id
    val wasPaired = manager.pairedStore.loadRememberedTvs().any { it.deviceId == id }
    // Also update the stored remembered entry with the resolved name, port and address
    if (wasPaired) {
        manager.pairedStore.updateRememberedTv(
            id,
            port,
            resolved.deviceName,
            host,
        )
    }

    val active = manager.pairedStore.getTargetTv()?.deviceId == id
    manager.entries[id] = DiscoveredTvTarget(
        deviceId = id,
        name = resolved.deviceName,
        host = host,
        port = port,
        paired = wasPaired,
        online = true,
        isActiveTarget = active,
    )
    manager.publishDevices()
}
