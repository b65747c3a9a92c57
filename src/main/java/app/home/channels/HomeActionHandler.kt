/*
 * Routes home-screen list and guide callbacks to TvHomeActivity, choosing the behaviour by the
 * kind fixed at construction. Each branch casts its two untyped arguments to what that kind
 * expects, a Channel or Category plus a programme, row view or time, then updates the preview,
 * starts live or catch-up playback, opens group options or reloads the guide window.
 */
package app.home.channels

import android.view.View
import app.epg2.EpgSegment
import app.epg2.WindowBounds
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.ui.home.TvHomeActivity

class HomeActionHandler(
        private val activity: TvHomeActivity,
        private val kind: Int,
    ) : Function2<Any?, Any?, Unit> {
        /**
         * Callers must pass arguments matching the kind; a mismatch fails the cast with
         * ClassCastException.
         */
        override fun invoke(first: Any?, second: Any?) {
            when (kind) {
                0 -> {
                    @Suppress("UNCHECKED_CAST")
                    val ch = first as Channel
                    @Suppress("UNCHECKED_CAST")
                    val programme = second as EpgProgrammeEntity  // raw entity — has startUnix/endUnix
                    // The preview gets an EpgTimelineProgramme rebuilt from the entity, keeping
                    // the programme's own tvg id.
                    val epgProg = EpgTimelineProgramme(programme.id, programme.channelTvgId, programme.title, programme.startUnix, programme.endUnix)
                    activity.updatePreview(ch, epgProg)
                }
                1 -> {
                    @Suppress("UNCHECKED_CAST")
                    val ch = first as Channel
                    @Suppress("UNCHECKED_CAST")
                    val programme = second as EpgProgrammeEntity  // raw entity
                    // Unlike kind 0, the tvg id comes from the channel, or an empty string when it
                    // has none.
                    val epgProg = EpgTimelineProgramme(programme.id, ch.tvgId ?: "", programme.title, programme.startUnix, programme.endUnix)
                    val progStart = programme.startUnix
                    val progEnd = programme.endUnix
                    val nowUnix = System.currentTimeMillis() / 1000
                    // True for any programme that has a positive length and has already ended.
                    val isFinished = progEnd > progStart && progEnd <= nowUnix
                    // Archive length is clamped to 1–30 days, so 0 becomes 1 and 45 becomes 30.
                    val archiveDays = ch.tvArchiveDuration.coerceIn(1, 30)
                    val hasTvArchive = ch.tvArchive == 1
                    // With now at 1,000,000 and 3 archive days the cutoff is 1,000,000 - 259,200 =
                    // 740,800, so a programme starting at 740,000 falls outside and plays live.
                    val withinArchiveWindow = progStart >= nowUnix - (archiveDays * 86400L)
                    // A zero-length or still-running programme, or a channel whose tvArchive is
                    // not 1, plays the live channel.
                    if (hasTvArchive && isFinished && withinArchiveWindow) {
                        activity.playCatchUp(ch, epgProg)
                    } else {
                        activity.playChannel(ch)
                    }
                }
                2 -> {
                    @Suppress("UNCHECKED_CAST")
                    val cat = first as Category
                    @Suppress("UNCHECKED_CAST")
                    val row = second as View
                    activity.lastCategory = cat
                    activity.showGroupOptions(cat)
                }
                3 -> {
                    @Suppress("UNCHECKED_CAST")
                    val ch = first as Channel
                    @Suppress("UNCHECKED_CAST")
                    val row = second as View
                    // Programme of the segment currently selected in the row's timeline, if any.
                    val selSeg = row.findViewById<EpgTimelineRowView>(R.id.epg_row)
                        ?.let { tv ->
                            val start = tv.selectedStart()
                            // The adapter row is matched by playlistId and streamId, and the
                            // segment by a half-open range, so a selected start equal to one
                            // segment's end picks the next segment; if the view, row or segment is
                            // missing, the preview gets a null programme.
                            activity.epgRowAdapter.rows.firstOrNull {
                                it.channel.playlistId == ch.playlistId && it.channel.streamId == ch.streamId
                            }?.segments?.firstOrNull { start >= it.startUnix && start < it.endUnix }
                        }
                    val selProg = selSeg?.programme
                    activity.updatePreview(ch, selProg)
                }
                4 -> {
                    val ch = first as Channel
                    // Any Number is accepted and widened to Long before catch-up starts.
                    val startMs = (second as Number).toLong()
                    activity.startCatchUp(ch, startMs)
                }
                5 -> {
                    val ch = first as Channel
                    val startMs = (second as Number).toLong()
                    activity.startCatchUp(ch, startMs)
                }
                else -> {
                    val ch = first as Channel
                    val focusUnix = (second as Number).toLong()
                    // Nothing reloads once the guide is exhausted, nor unless dayOffset is
                    // positive and a category is selected.
                    if (activity.epgExhausted) return
                    if (activity.dayOffset > 0 && activity.selectedCategory != null) {
                        // Scaled by 3600 below, so it counts hours: a dayOffset of 30 gives 6,
                        // starting the window 21,600 s before the current half hour; 24 or less
                        // gives 0.
                        val currentDayOffset = (activity.dayOffset - 24).coerceAtLeast(0)
                        val windowStart = TvHomeActivity.currentHalfHourSeconds() - (currentDayOffset * 3600L)
                        // The window spans 48 hours (172,800 s); the focus time is focusUnix plus
                        // one second, clamped to the window's last second, windowStart + 172,799.
                        activity.loadChannelRows(
                            activity.selectedCategory!!,
                            WindowBounds(
                                windowStart,
                                windowStart + 172800L,
                                currentDayOffset
                            ),
                            focusChannel = ch,
                            focusWindowStart = (focusUnix + 1L).coerceIn(
                                windowStart,
                                windowStart + 172799L
                            ),
                            reason = "slideLaterWindow",
                            rebuildCategories = false
                        )
                    }
                }
            }
        }
    }
