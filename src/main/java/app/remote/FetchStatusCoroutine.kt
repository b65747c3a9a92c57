/*
 * Polls the selected paired TV's /status endpoint and mirrors the outcome into the manager's
 * shared state: the selected-status flow, the syncing flag and the device entries. A 200 with a
 * parsable body turns syncing on, stores the status and republishes the TV as online and active. A
 * 401 forgets the pairing, and every other outcome, including having no target, turns syncing off
 * and returns null.
 */
package app.remote

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

class FetchStatusCoroutine(
    private val client: DiscoveryManager
) {

    suspend fun run(scope: CoroutineScope) : RemoteStatus? {

        val targetTv = client.pairedStore.getTargetTv()

        val _status = client.selected;
        val _syncing = client.syncFlow;

        if (targetTv == null) {
            _syncing.value = false;
            _status.value = null;
            return null
        }

        val host = targetTv.host
        val port = targetTv.port
        val pairKeyBase64 = targetTv.token

        val response = client.senderAccountHash()

        val api = client.client

        // Any failure while talking to the TV is reported as a network error
        val result = runCatching {
            val url = StringBuilder()
            url.append("http://$host:$port")
            url.append("/status")
            if (response.isNotBlank()) {
                url.append("?acct=")
                url.append(URLEncoder.encode(response, "UTF-8"))
            }

            val request = Request.Builder()
                .url(url.toString())
                .header("Authorization", "Bearer $pairKeyBase64")
                .get()
                .build()

            api.httpClient.newCall(request).execute().use { httpResponse ->
                val json = runCatching {
                    JSONObject(httpResponse.body?.string() ?: "")
                }.getOrNull()

                if (httpResponse.isSuccessful && json != null) {
                    StatusFetchResult(httpResponse.code, RemoteStatusJson.parse(json), "")
                } else {
                    // Failed or unparsable replies keep the HTTP code and any errorCode from the
                    // body; a 200 with an unparsable body fails both checks below.
                    StatusFetchResult(
                        httpResponse.code,
                        null,
                        json?.optString("errorCode", "") ?: ""
                    )
                }
            }
        }.getOrElse { StatusFetchResult(0, null, "NETWORK_ERROR") }

        // --------------------------------------------------
        // SUCCESS
        // --------------------------------------------------

        if (result.httpStatus == 200) {
            val status = result.status
            if (status != null) {

                _syncing.value = true
                _status.value = status

                // The entry is rebuilt rather than copied, so paired, online and active are forced
                // true from the stored target.
                client.entries[targetTv.deviceId] =
                    DiscoveredTvTarget(
                        deviceId = targetTv.deviceId,
                        name = status.deviceName.ifBlank {
                            // A blank name in the status keeps the stored name.
                            targetTv.name
                        },
                        port = targetTv.port,
                        host = targetTv.host,
                        paired = true,
                        online = true,
                        isActiveTarget = true
                    )

                client.publishDevices()

                return status
            }
        }

        // --------------------------------------------------
        // REVOKED TOKEN
        // --------------------------------------------------

        if (result.httpStatus == 401) {

            client.pairedStore.removeRememberedTv(
                targetTv.deviceId
            )
            // Only an entry already in the map is marked unpaired; a missing one is not added.
            client.entries[targetTv.deviceId]?.let { client.entries[targetTv.deviceId] = it.copy(paired = false) }
            client.publishDevices()

            _status.value = null
        }

        // --------------------------------------------------
        // FAILURE / OFFLINE
        // --------------------------------------------------

        _syncing.value = false

        // Every path except a parsed 200 ends here with syncing off; only a 401 clears the status,
        // so other failures leave the last status in place.
        return null
    }
}
