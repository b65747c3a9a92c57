package app.settings

import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * A step of the guide time offset rows: [field] 0 flips the sign, 1 adds an hour (after 23 back
 * to 0), 2 adds 15 minutes (after 45 back to 0). The new offset is stored, the home reloads and
 * the four value texts are rewritten.
 */
internal class OffsetStepHandler(
    private val offset: Ref.IntRef,
    private val repository: GroupSettingsStore,
    private val group: GroupRef,
    private val refresher: ActivityRef,
    private val offsetValueText: Ref.ObjectRef<Any?>,
    private val signValue: Ref.ObjectRef<Any?>,
    private val hoursValue: Ref.ObjectRef<Any?>,
    private val minutesValue: Ref.ObjectRef<Any?>,
    private val field: Int,
) : () -> Unit {
    override fun invoke() {
        val negative = offset.element < 0
        var hours = abs(offset.element) / 60
        var minutes = abs(offset.element) % 60
        val sign = when (field) {
            0 -> !negative
            1 -> { hours = (hours + 1) % 24; negative }
            else -> { minutes = (minutes + 15) / 15 * 15 % 60; negative }
        }
        val total = hours * 60 + minutes
        offset.element = if (sign) -total else total
        val current = repository.getSettings(group.groupId, group.playlistId)
        repository.saveSettings(group.playlistId, group.groupId, current.copy(epgOffsetMinutes = offset.element))
        refresher.reload()
        GroupSettingsSheet.updateOffsetViews(offsetValueText, offset, signValue, hoursValue, minutesValue)
    }
}
