package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview

/**
 * Forwards a [MetaPreview] to one of the [ContentMenuBuilder]
 * callbacks: kinds 0 and 2 go to `onInfo`, all others to `onPlay`.
 */
internal class PreviewInvoker(
    private val callbacks: ContentMenuBuilder,
    private val preview: MetaPreview,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Kinds 0 and 2 open info. Kind 1 and any unknown kind fall back to play.
        when (kind) {
            0 -> callbacks.onInfo(preview)
            1 -> callbacks.onPlay(preview)
            2 -> callbacks.onInfo(preview)
            else -> callbacks.onPlay(preview)
        }
    }
}
