package app.remote

/** Called from [NsdResolveListener] after resolve to update the device list. */
internal suspend fun resolveHost(manager: DiscoveryManager, host: String, port: Int) {
    val resolved = manager.api.resolveHostInfo(
        RemoteHostQuery(host, port)
    ) ?: return

    val id = resolved.deviceId
    if (id.isBlank()) return

    // Determine paired state by looking for a stored TV with this id
    val wasPaired = manager.store.loadRememberedTvs().any { it.deviceId == id }
    // Also update the stored remembered entry with the resolved name, port and address
    if (wasPaired) {
        manager.store.updateRememberedTv(
            deviceId = id,
            newPort = port,
            newDeviceName = resolved.deviceName,
            newAddress = host,
        )
    }

    val active = manager.store.getTargetTv()?.deviceId == id
    manager.targets[id] = DiscoveredTvTarget(
        deviceId = id,
        deviceName = resolved.deviceName,
        host = host,
        port = port,
        isPaired = wasPaired,
        isOnline = true,
        isActive = active,
    )
    manager.refreshTargets()
}
