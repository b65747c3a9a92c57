/*
 * Loads the VOD browse rows through a ContentRepository built on the playlist's API client,
 * passing 6 and 18 to loadRows unchanged.
 */
package app.vod

import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun VodBrowseLoader(
    activity: VodBrowseActivity,
    pl: PlaylistEntity,
    lib: Library,
    isSeries: Boolean
) = activity.loadRows(ContentRepository(ChannelHelper.createApiClient(activity, pl)), lib, pl.id, isSeries, 6, 18)
