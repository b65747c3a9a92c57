/*
 * Handles two kinds of two-argument callbacks, chosen by the mode that the public constructor
 * sets. Mode 0 toggles one provider in a shared set of blocked groups, saves the updated parental
 * policy and redraws the profile policy page. Mode 1 uploads one chunk of a configuration
 * operation to the account server as base64 JSON. The untyped fields hold different objects in
 * each mode, so each branch casts them back to the types its constructor took.
 */
package app.settings

import android.util.Base64
import okhttp3.Request
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import okhttp3.RequestBody.Companion.toRequestBody
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.Plan
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Mode 0 reads context as the blocked-group set, client as the provider list, version as the
 * store, operation as the policy and result as the activity; mode 1 reads them as their names
 * suggest.
 */
internal class ConfigStagingAction private constructor(
    private val mode: Int,
    private val token: String,
    private val context: Any?,
    private val client: Any?,
    private val version: Any?,
    private val operation: Any?,
    private val result: Any?
) : (Any?, Any?) -> Unit {

    constructor(
        set: Set<*>,
        list: List<*>,
        store: ParentalControl,
        token: String,
        policy: ParentalPolicy,
        activity: SettingsHubActivity
    ) : this(0, token, set, list, store, policy, activity)

    constructor(
        context: CoroutineContext,
        client: AccountApiClient,
        token: String,
        version: String,
        operation: Plan,
        result: Ref.BooleanRef
    ) : this(1, token, context, client, version, operation, result)

    override fun invoke(value1: Any?, value2: Any?) {
        when (mode) {
            0 -> {
                // Mode 0 gets a list position and the new checked state; the provider id is the
                // first element of the pair at that position.
                val index = (value1 as Number).toInt()
                val checked = value2 as Boolean
                val providers = client as List<Pair<*, *>>
                val filterGroups = context as MutableSet<String>

                val providerPair = providers[index]
                val providerId = providerPair.first as String

                // The set is changed in place, so the choices build up across calls that share it;
                // adding an id already present or removing one that is absent changes nothing.
                if (checked) {
                    filterGroups.add(providerId)
                } else {
                    filterGroups.remove(providerId)
                }

                // Each call copies the policy captured at construction and replaces only
                // blockedGroups, using the set's current contents.
                val updated = (operation as ParentalPolicy).copy(
                    blockedGroups = filterGroups.toList()
                )
                (version as ParentalControl).savePolicy(token, updated)
                (result as SettingsHubActivity).showProfilePolicy(token, null)
            }
            else -> {
                // Mode 1 gets the zero-based part index and the raw bytes of that part.
                val index = (value1 as Number).toInt()
                val data = value2 as ByteArray

                (context as CoroutineContext).ensureActive()

                // Uploads are split into 64 KiB parts; the part count is rounded up.
                val partBytes = 65536L
                val body = JsonObject().apply {
                    addProperty("operationId", (operation as Plan).identity)
                    addProperty("part", index)
                    // For 150000 bytes: (150000 + 65535) / 65536 = 3 parts, while exactly 131072
                    // bytes gives 196607 / 65536 = 2.
                    addProperty("parts", ((operation.bytes + partBytes - 1L) / partBytes).toInt())
                    addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP))
                }

                val request = Request.Builder().apply {
                    url("${(client as AccountApiClient).baseUrl}/api/config/operations/stage")
                    header("Authorization", "Bearer $token")
                    // The config version goes in a conditional header with each part, tying the
                    // staged part to that version.
                    header("If-Unmodified-Since-Config", version as String)
                    post(
                        body.toString().toRequestBody(
                            (client as AccountApiClient).requestMediaType
                        )
                    )
                }.build()

                (client as AccountApiClient).apiClient.newCall(request).execute().use { httpResponse ->
                    val httpCode = httpResponse.code
                    // The flag is set before the success check, so a caller still sees it after
                    // the IOException that follows for these codes.
                    if (httpCode == 404 || httpCode == 405) {
                        (result as Ref.BooleanRef).element = true
                    }
                    if (!httpResponse.isSuccessful) {
                        throw IOException("Could not stage account edits. Changes remain on this device.")
                    }
                }
            }
        }
    }
}
