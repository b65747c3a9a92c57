package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

class GroupSettingsManager {

    /**
     * Every field has a default, so GroupSettings() is a provider group with sort mode 0 and no
     * overrides.
     */
    data class GroupSettings(
            val sortMode: Int = 0,
            val favouritesOnly: Boolean = false,
            val externalPlayer: Boolean = false,
            val epgOffsetMinutes: Int = 0,
            val renamedName: String? = null,
            val manualOrder: List<Int> = emptyList(),
            /**
             * True for user-created custom groups; false for provider-sourced groups.
             */
            val isCustomGroup: Boolean = false,
            /**
             * Ordered list of streamIds manually added to this custom group.
             */
            val addedStreamIds: List<Int> = emptyList(),
            /**
             * StreamIds removed from a provider-sourced group by the user.
             */
            val removedStreamIds: List<Int> = emptyList(),
            /**
             * True when this custom group has been confirmed-reconciled with the web filter.
             */
            val syncedToWeb: Boolean = false,
            /**
             * When true, show the channel name on the channel logo in the
             * Electronic Program Guide. Per-channel entries in
             * [channelNameGuideOverrides] take precedence over this switch.
             */
            val showChannelNamesInGuide: Boolean = false,
            /**
             * When true, names appear in every EPG view including All Channels.
             * When false (and [showChannelNamesInGuide] is true), names only
             * appear in per-group / per-playlist views.
             */
            val showChannelNamesInGuideAll: Boolean = false,
            /**
             * Per-channel override map: e.g. "3" → false hides the name for
             * streamId 3. Keys are decimal streamId strings or channel keys;
             * values are the intended show-name state.
             * null = no overrides for this group.
             */
            val channelNameGuideOverrides: Map<String, Boolean>? = null,
            /**
             * Channel references added to this group.
             */
            val addedChannelRefs: List<String> = emptyList(),
            /**
             * True when this group is assigned to "All Playlists".
             */
            val showInAllPlaylists: Boolean = false,
            /**
             * DB playlist IDs this group is assigned to; null when none are set.
             */
            val assignedPlaylistIds: List<Long>? = null,
    ) {

        /**
         * Re-order this group's channels to match [order] (a list of channel streamIds).
         *
         * If [order] matches the current [manualOrder] already, this is a no-op (same
         * reference returned, so callers can detect via identity).
         */
        fun withSyncedChannelOrder(order: List<Int>): GroupSettings {
            // toList builds a new list, so later changes to a caller's mutable list cannot alter
            // the stored manualOrder.
            val normalised = order.toList()  // defensive copy
            // This compares contents, so an equal list that is a different object still returns
            // this.
            if (normalised == manualOrder) return this
            // For example, sortMode 1 with [] stays 1, sortMode 3 with [] becomes 0, and any
            // non-empty order gives 3.
            return copy(
                // a non-empty order sets sort mode 3; an empty one resets mode 3 to 0
                sortMode = if (normalised.isNotEmpty()) 3 else if (sortMode == 3) 0 else sortMode,
                manualOrder = normalised,
            )
        }

        /** Resolve show-name state for this channel in the current view.
         *
         *  - If [channelNameGuideOverrides] is non-null and non-empty, an entry
         *    for the channel's streamId, or else for its channel key, decides.
         *  - Otherwise names show only when [showChannelNamesInGuide] is true.
         *  - If [isAllView] is true and [showChannelNamesInGuideAll] is false,
         *    names are hidden.
         */
        fun showNameInGuide(channel: Channel, isAllView: Boolean): Boolean {
            channelNameGuideOverrides?.let { map ->
                if (map.isNotEmpty()) {
                    // The streamId entry is checked first, and the channel key is used only when
                    // it has none. An explicit override, true or false, wins even in the All view
                    // and when showChannelNamesInGuide is false.
                    val override = map[channel.streamId.toString()]
                            ?: map[IptvSettings.channelKey(channel, true)]
                    if (override != null) return override
                }
            }
            if (!showChannelNamesInGuide) return false
            // Names are hidden only in the All view when the All switch is off; with isAllView
            // true and showChannelNamesInGuideAll false this returns false.
            return showChannelNamesInGuideAll || !isAllView
        }
    }
}
