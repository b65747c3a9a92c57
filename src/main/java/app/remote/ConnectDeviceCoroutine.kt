/*
 * Turns a typed host or host:port into a reachable TV target. It queries the TV for its identity,
 * refreshes the stored record when that device id is already paired, then stores the target in the
 * manager's entries and publishes the list.
 */
package app.remote

class ConnectDeviceCoroutine(
    private val client: DiscoveryManager,
    private val address: String
) {

    suspend fun run(): DiscoveredTvTarget? {

        val cleanAddress = address.trim()
        if (cleanAddress.isBlank()) return null

        val parts = cleanAddress.split(':', limit = 2)
        val host = parts[0].trim()
        val port = parts.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it in 1024..65535 }
            ?: 19482

        val endpoint = TvRemoteEndpoint(host = host, port = port)

        val info = client.client.fetchServerInfo(endpoint) ?: return null

        val deviceId = info.deviceId
        val rememberedTvs = client.pairedStore.loadRememberedTvs()
        val isPaired = rememberedTvs.any { it.deviceId == deviceId }

        if (isPaired) {
            client.pairedStore.updateRememberedTv(
                deviceId,
                port,
                info.deviceName,
                host
            )
        }

        val targetTv = DiscoveredTvTarget(
            deviceId = deviceId,
            name = info.deviceName,
            port = port,
            host = host,
            paired = isPaired,
            online = true,
            isActiveTarget = client.pairedStore.getActiveTargetTvId() == deviceId
        )

        client.entries[deviceId] = targetTv
        client.publishDevices()

        return targetTv
    }
}
