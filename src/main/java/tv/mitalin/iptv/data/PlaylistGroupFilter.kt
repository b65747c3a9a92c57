package tv.mitalin.iptv.data

class PlaylistGroupFilter(private val groupId: String, private val enabled: Boolean) : (SyncedEpgChannel) -> Boolean {
        /**
         * Matches this group's channels and, when enabled, also channels with no source id.
         */
        override fun invoke(channel: SyncedEpgChannel): Boolean =
            channel.sourceId == groupId || (enabled && channel.sourceId == null)
    }

/** Adds [groupId] to, or removes it from, the blocked groups of a playlist's settings. */
class BlockedGroupToggle(private val groupId: String, private val blocked: Boolean) :
    (PlaylistSettingsManager.PlaylistSettings) -> PlaylistSettingsManager.PlaylistSettings {
        override fun invoke(settings: PlaylistSettingsManager.PlaylistSettings): PlaylistSettingsManager.PlaylistSettings {
            // A mutable copy leaves the original settings' set untouched. Adding a present id or
            // removing an absent one changes nothing.
            val ids = settings.blockedGroupIds.toMutableSet()
            if (blocked) ids.add(groupId) else ids.remove(groupId)
            return settings.copy(blockedGroupIds = ids)
        }
    }

/** Adds [groupId] to, or removes it from, the hidden groups of a playlist's settings. */
class HiddenGroupToggle(private val groupId: String, private val hidden: Boolean) :
    (PlaylistSettingsManager.PlaylistSettings) -> PlaylistSettingsManager.PlaylistSettings {
        override fun invoke(settings: PlaylistSettingsManager.PlaylistSettings): PlaylistSettingsManager.PlaylistSettings {
            // Same copy-then-toggle rule as the blocked groups, applied to hidden groups.
            val ids = settings.hiddenGroupIds.toMutableSet()
            if (hidden) ids.add(groupId) else ids.remove(groupId)
            return settings.copy(hiddenGroupIds = ids)
        }
    }
