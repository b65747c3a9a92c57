package app.home.channels

import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Deferred action with two modes.
 *
 * Mode 0 passes the channel to the home activity together with the programme,
 * but only if that programme is airing at [timeUnix].
 *
 * Mode 1 stores the group in the settings store, resets the Settings Hub
 * custom group state and reopens the custom group editor in create mode.
 */
class HomeDeferredAction private constructor(
    private val mode: Int,
    private val target: Any?,
    private val timeUnix: Long,
    private val argument: Any?,
    private val payload: Any?
) : () -> Unit {

    constructor(
        activity: TvHomeActivity,
        channel: Channel,
        programme: EpgTimelineProgramme?,
        timeUnix: Long
    ) : this(
        mode = 0,
        target = activity,
        timeUnix = timeUnix,
        argument = channel,
        payload = programme
    )

    /**
     * The rail id travels in the timeUnix slot; mode 1 reads it back as a rail id, never as a
     * time.
     */
    internal constructor(
        store: GroupSettingsStore,
        sentinelRailId: Long,
        oldGroupName: String,
        hub: SettingsHubActivity
    ) : this(
        mode = 1,
        target = store,
        timeUnix = sentinelRailId,
        argument = oldGroupName,
        payload = hub
    )

    /**
     * The casts cannot fail because the primary constructor is private and each secondary
     * constructor stores exactly the types its branch reads back.
     */
    override fun invoke() {
        when (mode) {
            0 -> {
                val activity = target as TvHomeActivity
                val channel = argument as Channel
                val programme = payload as EpgTimelineProgramme?
                val actualProgramme = programme?.takeIf {
                    // The range is half-open, so a programme spanning 100 to 200 counts at 100 but
                    // not at 200, and null is passed then.
                    timeUnix in it.startUnix until it.endUnix
                }
                activity.toggleRecording(channel, actualProgramme)
            }
            else -> {
                val store = target as GroupSettingsStore
                val sentinelRailId = timeUnix
                val oldGroupName = argument as String
                val hub = payload as SettingsHubActivity
                store.deleteGroup(oldGroupName, sentinelRailId)
                hub.customGroup = null
                hub.showCustomGroups("cg:create")
            }
        }
    }
}
