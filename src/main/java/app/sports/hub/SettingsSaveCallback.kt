package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Saves the option picked in a settings section: the value at the picked index of [values].
 * Kind 0 stores the channel quality priority, kind 1 the reminder lead time in minutes.
 */
class SettingsSaveCallback(
    private val activity: SportsHubActivity,
    private val values: List<Any>,
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(picked: Any?): Any? {
        val index = (picked as? Int) ?: return Unit
        val value = values.getOrNull(index) ?: return Unit
        when (kind) {
            0 -> activity.preferences.channelQualityPriority = value as String
            else -> activity.alerts.setLeadMinutes(value as Int)
        }
        activity.refreshList()
        return Unit
    }
}
