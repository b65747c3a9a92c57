package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsChoiceCallback(
    private val options: List<*>,
    private val activity: SettingsHubActivity,
    private val key: String,
    private val section: String,
    private val mode: Int
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * idx must be a Number, or the cast throws. An index outside options, such as -1, saves "none"
     * instead of throwing. A non-String option throws ClassCastException.
     */
    override fun invoke(idx: Any?): Any? {
        val fallback: Any = "none"
        when (mode) {
            0 -> {
                val i = (idx as Number).toInt()
                val value = (if (i >= 0 && i <= options.lastIndex) options[i] else fallback) as String
                activity.getBackupRepository().saveSelection(key, section, value)
                activity.refreshEntries()
            }
            else -> {
                val i = (idx as Number).toInt()
                val value = (if (i >= 0 && i <= options.lastIndex) options[i] else fallback) as String
                activity.getBackupRepository().saveSelection(key, section, value)
                activity.refreshEntries()
            }
        }
        return Unit
    }
}
