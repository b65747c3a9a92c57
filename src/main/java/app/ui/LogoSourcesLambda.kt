/*
 * Starts the channel-logo source flow when called. Kind 1 requires a valid entitlement, then reads
 * the saved source list and opens the setup screen when none are configured, or the search screen
 * otherwise. Kind 0 is the callback handed to the upsell: it closes the dialog and runs
 * LogoDialogAction.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import app.host.HostActivity
import com.google.gson.JsonParser
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.model.Channel

class LogoSourcesLambda private constructor(
    private val activity: HostActivity,
    private val dialog: Dialog,
    private val onDone: () -> Unit,
    private val channel: Channel,
    private val name: String,
    private val onSelect: (Bitmap?) -> Unit,
    private val kind: Int,
) : () -> Unit {

    /**
     * The argument order picks the kind: dialog first gives 0, activity first gives 1.
     */
    constructor(dialog: Dialog, activity: HostActivity, channel: Channel, name: String, onSelect: (Bitmap?) -> Unit, onDone: () -> Unit) : this(activity, dialog, onDone, channel, name, onSelect, 0)

    constructor(activity: HostActivity, channel: Channel, name: String, dialog: Dialog, onSelect: (Bitmap?) -> Unit, onDone: () -> Unit) : this(activity, dialog, onDone, channel, name, onSelect, 1)

    override fun invoke() {
        when (kind) {
            0 -> {
                dialog.dismiss()
                LogoDialogAction(activity, channel, name, dialog, onDone, 1).invoke()
            }
            else -> {
                val hasFeature = EntitlementManager(activity).isEntitlementValid()
                if (!hasFeature) {
                    // Without entitlement, the upsell receives a kind 0 copy of this object with
                    // the same dialog, channel, name and callbacks.
                    DialogHelper.showPremiumUpsell(activity, "External logo sources", LogoSourcesLambda(dialog, activity, channel, name, onSelect, onDone), 4)
                } else {
                    val sharedPreferences = activity.applicationContext.getSharedPreferences("external_logo_sources", Context.MODE_PRIVATE)
                    // A missing key reads as blank, and blank, unparsable or non-array JSON all
                    // leave the list empty, which leads to setup.
                    val string = sharedPreferences.getString("sources_json", null) ?: ""
                    var externalLogoSources: List<*> = emptyList<Any>()
                    if (!string.isBlank()) {
                        // Sources are stored as a JSON array; anything unparsable counts as none.
                        val element = runCatching { JsonParser.parseString(string) }.getOrNull()
                        if (element != null && element.isJsonArray) {
                            externalLogoSources = IptvSettings.externalLogoSources(element.asJsonArray)
                        }
                    }
                    if (externalLogoSources.isEmpty()) {
                        // Both screens get a DismissAction that wraps this dialog and onDone.
                        LogoDialogs.showSourcesSetup(activity, channel, name, DismissAction(dialog, onDone))
                    } else {
                        LogoDialogs.showSourceSearch(activity, channel, name, DismissAction(dialog, onDone))
                    }
                }
            }
        }
    }
}
