/*
 * Runs one of two menu actions on a ContentMenuBuilder. Case 0 uses onRemove and any other case
 * uses onShare, both with the resume entity. When that ?. call gives null, the preview goes to
 * onInfo or onPlay instead.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class PreviewSelectAction(
    private val host: ContentMenuBuilder,
    private val resumeEntity: ResumePlaybackEntity,
    private val preview: MetaPreview,
    private val caseId: Int,
) : () -> Unit {

    override fun invoke() {
        when (caseId) {
            0 -> {
                host.onRemove?.invoke(resumeEntity) ?: host.onInfo(preview)
            }
            else -> {
                host.onShare?.invoke(resumeEntity) ?: host.onPlay(preview)
            }
        }
    }
}
