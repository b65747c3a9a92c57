/*
 * Sends a setting change through the SimklClient, runs ClearEpgCacheTask after a disconnect, and
 * then refreshes the settings row. Failures other than cancellation become a toast, and the
 * in-progress flag is cleared on every exit.
 */
package app.settings

import android.widget.LinearLayout
import android.widget.Toast
import app.tracking.SimklClient
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import java.util.concurrent.CancellationException

class SaveTraktSettingAction(
    private val api: SimklClient,
    private val endpoint: String,
    private val layout: LinearLayout,
    private val activity: SettingsHubActivity,
    private val inProgress: Ref.BooleanRef,
    private val rowKey: String,
    private val settingsItem: ActionCallback,
    private val settingName: String?,
    private val enabled: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val body = JsonObject()
            // Without a setting name, the request body stays an empty JSON object.
            if (settingName != null) {
                body.addProperty("setting", settingName)
                body.addProperty("value", enabled)
            }
            api.parseStatus(api.sendRequest(endpoint, body))
            if (endpoint == "disconnect") withContext(j1.M_2.b, ClearEpgCacheTask(activity, rowKey))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of showing the error toast; the
            // finally block still clears the flag.
            throw e
        } catch (e: Exception) {
            if (layout.isAttachedToWindow) Toast.makeText(
                activity,
                "Could not save the Trakt setting.",
                Toast.LENGTH_LONG
            ).show()
        } finally {
            inProgress.element = false
        }
        // Reached after success or a handled failure, but not after cancellation.
        if (layout.isAttachedToWindow) activity.refreshSettingRow(rowKey, settingsItem)
    }
}
