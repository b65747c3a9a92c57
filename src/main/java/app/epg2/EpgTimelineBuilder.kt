/*
 * Finds the programme airing now on each channel whose category passes the dialog's channel
 * filter, keyed by (playlistId, streamId). Channels are grouped by the EPG offset of their
 * playlist and category, read from GroupSettingsStore. Each group queries the database at "now
 * minus offset", in batches of up to 100 tvg ids. The earliest programme per tvg id that has not
 * ended is kept. Its start and end are then shifted forward by the offset, so the times match the
 * device clock.
 */
package app.epg2

import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

// ── Helper class: EpgTimelineBuilder ─────────────────────────────────────
            internal class EpgTimelineBuilder(
                private val dialog: EpgGuideDialog,
                private val channelList: List<Channel>,
            ) {
                suspend fun build(): Map<Pair<Long, Any?>, EpgTimelineProgramme> {
                    // Whole seconds, because programme start and end are compared as unix seconds
                    // against values derived from this.
                    val nowSec = System.currentTimeMillis() / 1000
                    val settingsStore = GroupSettingsStore(dialog.activity)

                    // Cache channelFilter results per unique categoryId.
                    val allowedCategoryCache = LinkedHashMap<String?, Boolean>()
                    val filteredChannels = channelList.filter { ch ->
                        val catId = ch.categoryId
                        // The filter runs once per distinct category id, including a null id,
                        // however many channels share it.
                        allowedCategoryCache.getOrPut(catId) {
                            dialog.channelFilter.isAllowed(catId)
                        }
                    }

                    val offsetCache = LinkedHashMap<Pair<Long, Any?>, Long>()
                    val channelsByOffset = LinkedHashMap<Long, ArrayList<Channel>>()
                    for (channel in filteredChannels) {
                        val offsetKey = channel.playlistId to channel.categoryId
                        // Settings are read once per (playlistId, categoryId) pair; for example an
                        // epgOffsetMinutes of 90 becomes 5400 seconds.
                        val offsetSeconds = offsetCache.getOrPut(offsetKey) {
                            settingsStore.getSettings(
                                channel.categoryId,
                                channel.playlistId,
                            ).epgOffsetMinutes.toLong() * 60L
                        }
                        // Channels from different categories or playlists that share an offset go
                        // into one group and share its queries.
                        channelsByOffset.getOrPut(offsetSeconds) { ArrayList() } += channel
                    }

                    val timelineMap = LinkedHashMap<Pair<Long, Any?>, EpgTimelineProgramme>()
                    for ((offsetSeconds, channelsAtOffset) in channelsByOffset) {
                        // Example: with now at 1,000,000 and an offset of 3600, the query uses
                        // 996,400. A programme at 996,000–998,000 matches and is reported as
                        // 999,600–1,001,600.
                        val nowForOffset = nowSec - offsetSeconds
                        val currentProgrammesByTvgId = LinkedHashMap<String?, EpgTimelineProgramme>()
                        // Collect the non-blank tvgIds of this offset group.
                        val channelTvgIds = mutableListOf<String>()
                        for (channel in channelsAtOffset) {
                            // Channels with a null or blank tvg id are not queried, so they get no
                            // entry in the result.
                            val tvgId = channel.tvgId?.takeIf { it.isNotBlank() } ?: continue
                            channelTvgIds += tvgId
                        }

                        // distinct() runs before chunked(100) so that no id is queried twice and
                        // each query takes at most 100 ids.
                        channelTvgIds.distinct().chunked(100).forEach { batch ->
                            val counts = AppDatabase.getInstance(dialog.activity).epgDao().getTimelineProjectionForChannels(
                                batch,
                                nowForOffset,
                                nowForOffset,
                            )
                            // Keep programmes that haven't ended yet, earliest first;
                            // the first one per tvgId becomes the current programme.
                            val activeCounts = counts.filter { it.endUnix > nowForOffset }
                            val sortedActiveCounts = activeCounts.sortedBy { it.startUnix }
                            for (programme in sortedActiveCounts) {
                                // The list is sorted by start, so the first programme stored for a
                                // tvg id is the one with the earliest start that has not ended;
                                // later ones are ignored.
                                if (!currentProgrammesByTvgId.containsKey(programme.channelTvgId)) {
                                    currentProgrammesByTvgId[programme.channelTvgId] = programme
                                }
                            }
                        }

                        for (channel in channelsAtOffset) {
                            val programme = currentProgrammesByTvgId[channel.tvgId] ?: continue
                            // Channels that share a tvg id each get their own shifted copy under
                            // their own streamId key; the stored programme stays unshifted.
                            timelineMap[channel.playlistId to channel.streamId] = programme.copy(
                                startUnix = programme.startUnix + offsetSeconds,
                                endUnix = programme.endUnix + offsetSeconds,
                            )
                        }
                    }

                    return timelineMap
                }
            }
