package app.addon.ui

import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import tv.mitalin.iptv.addon.MetaPreview

/**
 * Action of a detail entry, chosen by [kind]; kind 1 launches the state job with the inverted flag.
 */
internal class DetailActionLambda(
    private val host: ContentMenuBuilder,
    private val preview: MetaPreview,
    private val addonId: String,
    private val hasVideos: Boolean,
    private val kind: Int
) : () -> Unit {

    /**
     * Kinds 0, 2 and any unknown kind all load the preview the same way.
     */
    override fun invoke() {
        when (kind) {
            0 -> host.loadPreviewAsync(preview, addonId, hasVideos)
            1 -> {
                // Runs in the lifecycle scope, so the job is cancelled when the host lifecycle is
                // destroyed.
                host.lifecycleOwner.lifecycleScope.launch {
                    host.playbackStateJob(addonId, preview, !hasVideos)
                }
            }
            2 -> host.loadPreviewAsync(preview, addonId, hasVideos)
            else -> host.loadPreviewAsync(preview, addonId, hasVideos)
        }
    }
}
