package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Loads the channel in the background, selects it and shows its preview;
 * on devices that are not TVs it is also opened in the channel list.
 */
internal suspend inline fun TvHomeActivity.autoTune(streamId: Int, playlistId: Long) {
    // The lookup runs on the IO dispatcher; a null result leaves selection and preview unchanged.
    val channel = withContext(Dispatchers.IO) {
        viewModel.findChannel(playlistId, streamId)
    }
    if (channel != null) {
        selectChannel(channel)
        updatePreview(channel, null)
        // Only on devices that are not TVs
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of television UI mode, the leanback feature or the television feature counts as
        // a TV.
        if (uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return
        channelListController?.openChannel(channel)
    }
}
