package app.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.StreamAccessChecker
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class AddonContentLoader(private val activity: AddonPlayerActivity) {
    suspend fun load(): Any? {
        val originStore = originStore()
        // Null when the intent lacks this extra. It is passed on unchanged.
        val addonContentId = activity.intent.getStringExtra("extra_addon_player_content_id")
        val contentId = activity.contentId
        // The StreamAccessChecker block runs on the IO dispatcher, and its result is returned.
        return withContext(Dispatchers.IO) { StreamAccessChecker(originStore, contentId).isAllowed(addonContentId) }
    }

    private fun originStore() = PlaybackOriginStore(activity)
}
