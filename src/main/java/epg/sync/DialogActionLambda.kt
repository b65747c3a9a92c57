/*
 * Dispatches one two-argument callback to one of six behaviours chosen by kind, casting arg1, arg2
 * and the call's two arguments to the types that behaviour expects. Kind 0 collects channel logos
 * into a map. Kinds 1 and 2 act on an EditText's text when a dialog button is pressed. Kinds 3 and
 * 4 change the filter and the favourites group in ChannelOrganiserActivity. Any other kind,
 * including the 5 set by the secondary constructor, reports an add-to-group result in
 * SearchActivity. A kind paired with the wrong arguments fails with a ClassCastException at its
 * first cast.
 */
package epg.sync

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.organiser.ChannelNameComparator
import app.organiser.PlaylistOverrides
import java.io.File
import java.net.URI
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.search.SearchActivity

class DialogActionLambda(
    val arg1: Any?,
    val kind: Int,
    val arg2: Any?,
) : Lambda<Unit>(2), Function2<Any, Any, Unit> {
    /**
     * Binds the channel name as arg1 and the activity as arg2, so a call falls to the else branch
     * that reports the group add.
     */
    constructor(activity: SearchActivity, channelName: String) : this(channelName, 5, activity)

    override fun invoke(p1: Any, p2: Any): Unit {
        when (this.kind) {
            0 -> {
                val id = p1 as String
                val icon = p2 as String
                val feedUrl = arg1 as String
                // Resolve the icon against the feed URL and accept only http(s) URLs with a host.
                val logo = runCatching {
                    // A malformed feedUrl or icon throws inside runCatching and ends as null. A
                    // null scheme, as from a relative feedUrl, compares unequal to both names and
                    // is dropped too.
                    URI(feedUrl).resolve(icon.trim())
                        .takeIf { it.scheme.equals("http", true) || it.scheme.equals("https", true) }
                        ?.takeUnless { it.host.isNullOrBlank() }
                        ?.toASCIIString()
                }.getOrNull()
                // putIfAbsent keeps the first logo stored for an id, so later entries for the same
                // channel don't replace it. A rejected icon leaves the map untouched.
                logo?.let {
                    (arg2 as LinkedHashMap<String, String>).putIfAbsent(id, it)
                }
            }

            1 -> {
                val dialog = p1 as android.content.DialogInterface
                val _which = p2 as Int
                val url = (arg1 as EditText).text.toString()
                // Blank text does nothing. Otherwise installAddon runs in a coroutine on the
                // activity's lifecycleScope, so it is cancelled with that scope.
                if (url.isNotBlank()) {
                    val activity = arg2 as AddonManagerActivity
                    activity.lifecycleScope.launch {
                        activity.installAddon(url)
                    }
                }
            }

            2 -> {
                val dialog = p1 as android.content.DialogInterface
                val _which = p2 as Int
                val fileName = (arg1 as EditText).text.toString()
                // Only the empty string is skipped. Any other name is wrapped in a File and handed
                // to the callback held in arg2.
                if (fileName.isNotEmpty()) {
                    (arg2 as (File) -> Unit)(File(fileName))
                }
            }

            3 -> {
                val dialog = p1 as android.content.DialogInterface
                val which = p2 as Int
                // which is the tapped row and indexes the label array in arg2. The selection is
                // cleared before the reload so no ids picked under the old filter stay selected.
                val newFilter = (arg2 as Array<String>)[which]
                (arg1 as ChannelOrganiserActivity).filterLabel = newFilter
                (arg1 as ChannelOrganiserActivity).selectedIds.clear()
                (arg1 as ChannelOrganiserActivity).reloadWithScroll(2)
            }

            4 -> {
                val dialog = p1 as android.content.DialogInterface
                val which = p2 as Int
                // Row 0 opens the favourites group, row 1 sorts it by name, and any other row
                // opens the add-channels dialog for it.
                when (which) {
                    // The scroll position is saved before switching into group mode. The filter
                    // resets to All, and the search box gets the saved group query while
                    // ignoreSearchChange is true only for that setText. Then the toolbar and list
                    // are refreshed.
                    0 -> {
                        (arg1 as ChannelOrganiserActivity).saveScrollPosition()
                        (arg1 as ChannelOrganiserActivity).activeGroupId = "__favourites__"
                        (arg1 as ChannelOrganiserActivity).groupMode = true
                        (arg1 as ChannelOrganiserActivity).selectedIds.clear()
                        (arg1 as ChannelOrganiserActivity).filterLabel = "All"
                        (arg1 as ChannelOrganiserActivity).ignoreSearchChange = true
                        (arg1 as ChannelOrganiserActivity).search.setText(
                            (arg1 as ChannelOrganiserActivity).groupSearchQuery
                        )
                        (arg1 as ChannelOrganiserActivity).ignoreSearchChange = false
                        (arg1 as ChannelOrganiserActivity).updateToolbar()
                        (arg1 as ChannelOrganiserActivity).reloadWithScroll(3)
                    }

                    1 -> {
                        // The group's channels are ordered with ChannelNameComparator, and only
                        // their stream ids are stored as the manual order. The toast says the
                        // change stays pending until saved.
                        val sorted = (arg2 as PlaylistOverrides).getChannels("__favourites__").sortedWith(
                            ChannelNameComparator(arg2 as PlaylistOverrides, 0)
                        )
                        (arg2 as PlaylistOverrides).manualOrders["__favourites__"] = sorted.map { it.streamId }
                        android.widget.Toast.makeText(
                            (arg1 as ChannelOrganiserActivity),
                            "Favourites sorted A\u2013Z. Tap 'Save changes' to apply.",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        (arg1 as ChannelOrganiserActivity).reloadWithScroll(3)
                    }

                    else -> {
                        (arg1 as ChannelOrganiserActivity).showAddChannelsDialog("__favourites__")
                    }
                }
            }

            else -> {
                // p1 is the target group name and p2 tells whether the group was just created. For
                // example, true with target News and channel Chan A gives "Created News and added
                // Chan A".
                val targetName = p1 as String
                val createdGroup = p2 as Boolean
                (arg2 as SearchActivity).searchMutated = true
                (arg2 as SearchActivity).clearSearchState()
                val channelName = arg1 as String
                android.widget.Toast.makeText(
                    (arg2 as SearchActivity),
                    if (createdGroup) {
                        "Created $targetName and added $channelName"
                    } else {
                        "Added $channelName to $targetName"
                    },
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
