/*
 * Result lists and filters captured together under one search scope and type filter.
 */
package app.search

data class TvDayToggleSnapshot(
    val scope: SearchScope,
    val typeFilter: SearchType,
    val groups: List<ChannelGroupUi>,
    val channels: List<ChannelUi>,
    val programmes: List<ProgrammeUi>,
    val catchup: List<CatchupUi>,
    val furtherAheadLabel: String?,
)
