/*
 * Wraps one resume-playback row as a ContentItem; equality compares the wrapped entity.
 */
package app.vod

import tv.mitalin.iptv.data.db.ResumePlaybackEntity

data class ResumeItem(val entity: ResumePlaybackEntity) : ContentItem() {
    override fun getTitle(): String? = entity.posterUrl

    override fun toString(): String = "Resume(entity=$entity)"
}
