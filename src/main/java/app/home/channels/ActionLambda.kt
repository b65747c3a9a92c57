/*
 * Bundles six unrelated callbacks behind one two-argument function, and emitter picks the branch.
 * Branch 0 handles a category dialog choice, 1 selects a channel and shows a toast, 2 tests a
 * channel against a search filter, 3 clears an organiser move, 4 toggles an export profile, and
 * any other value reports download progress. In each branch the three constructor values are cast
 * to a different type, so the caller must pass the types that branch expects or the casts throw.
 * Branch 2 returns a Boolean and every other branch returns Unit.
 */
package app.home.channels

import android.content.DialogInterface
import android.widget.TextView
import android.widget.Toast
import app.cast.BackgroundTask
import app.organiser.PlaylistOverrides
import app.ui.UiTask
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class ActionLambda(
    val callback: Any?,
    val category: Any?,
    val subscriber: Any?,
    val emitter: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(a: Any?, b: Any?): Any {
        if (emitter != 0) {
            if (emitter != 1) {
                if (emitter != 2) {
                    if (emitter != 3) {
                        if (emitter != 4) {
                            // a is the amount received so far and b is the total, both treated as
                            // byte counts. A total of zero or less takes the unknown-size path
                            // below.
                            val j = (a as Number).toLong()
                            val l = (b as Number).toLong()
                            val view = subscriber as TextView
                            if (l > 0) {
                                // Percent is clamped to 0..100. For example, j = 52,428,800 and l
                                // = 104,857,600 give 50, shown as 50.0 of 100.0 MiB; the counter
                                // stops repeats of the same percent.
                                val iV = (j * 100 / l).toInt().coerceIn(0, 100)
                                val counter = callback as Ref.IntRef
                                // Only report every 5 percent
                                if (iV != counter.element && iV % 5 == 0) {
                                    counter.element = iV
                                    val sE = String.format("%.1f", j.toDouble() / (1024 * 1024))
                                    val sCombined = String.format("%.1f", l.toDouble() / (1024 * 1024))
                                    val activityHubActivity = category as SettingsHubActivity
                                    activityHubActivity.runOnUiThread(UiTask(activityHubActivity, view, iV, sE, sCombined))
                                }
                            } else {
                                // With no known total, only the received size is posted.
                                val sE = String.format("%.1f", j.toDouble() / (1024 * 1024))
                                val activityHubActivity = category as SettingsHubActivity
                                activityHubActivity.runOnUiThread(BackgroundTask(activityHubActivity, view, sE, 21))
                            }
                            return Unit
                        }
                        val i = (a as Number).toInt()
                        val checked = b as Boolean
                        val types = category as List<String>
                        val selected = callback as MutableSet<String>
                        // Unchecking is ignored while only one profile is selected, so this branch
                        // never removes the last one.
                        if (checked) {
                            selected.add(types[i])
                        } else if (selected.size > 1) {
                            selected.remove(types[i])
                        }
                        val hub = subscriber as SettingsHubActivity
                        // exportOptions gets a copy of the set, so later toggles change it only
                        // through this call.
                        hub.exportOptions = hub.exportOptions.copy(selectedProfiles = selected.toSet())
                        return Unit
                    }
                    // Only the low byte of a counts. When it is 0, ensureActive throws if the
                    // coroutine was cancelled, which stops a long filter run early.
                    val isLocal = (a as Number).toInt() and 255
                    val channel = b as Channel
                    if (isLocal == 0) {
                        (callback as CoroutineContext).ensureActive()
                    }
                    val key = "${channel.playlistId}-${channel.streamId}"
                    // Excluded channels are keyed playlistId-streamId. The name is lowercased but
                    // the query is not, so "News 24" matches "news" but not "News".
                    return key !in (category as Set<*>) && channel.name.lowercase().contains(subscriber as String, false)
                }
                a as DialogInterface
                (b as Number).toInt()
                val channel = category as Channel
                (callback as PlaylistOverrides).channelMoves.put(channel.streamId, null)
                (subscriber as ChannelOrganiserActivity).reloadWithScroll(3)
                return Unit
            }
            val name = a as String
            val selected = b as Boolean
            val programmeEntry = category as Channel
            val activity = callback as TvHomeActivity
            activity.selectChannel(programmeEntry)
            val archiveRecord = subscriber as String
            // For example, name "Sports" and subscriber "BBC One" give "Created Sports and added
            // BBC One" when selected is true, and "Added BBC One to Sports" otherwise.
            val prefix = if (selected) "Created ${name} and added $archiveRecord" else "Added $archiveRecord to $name"
            Toast.makeText(activity, prefix, Toast.LENGTH_SHORT).show()
            return Unit
        }
        a as DialogInterface
        val which = (b as Number).toInt()
        val group = category as Category
        val activity = callback as TvHomeActivity
        // Choice 0 opens the category by its playlist and the subscriber string; every other
        // choice goes to handleCategory.
        if (which == 0) {
            activity.openCategory(group.playlistId, subscriber as String)
        } else {
            activity.handleCategory(group)
        }
        return Unit
    }
}
