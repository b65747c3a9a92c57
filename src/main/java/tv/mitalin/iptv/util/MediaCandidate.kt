/*
 * Pairs a stream URI with an optional MIME type; equality and hash use both fields, so two
 * candidates match only when URI and MIME type are both equal.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.MediaItem

class MediaCandidate(val uri: Uri, val mimeType: String?) {
    /**
     * Keeps every other setting of existing and overrides only the URI and MIME type; a null
     * existing starts from an empty builder.
     */
    fun applyTo(existing: MediaItem?): MediaItem {
        val builder = existing?.buildUpon() ?: MediaItem.Builder()
        builder.setUri(uri)
        builder.setMimeType(mimeType)
        return builder.build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaCandidate) return false
        if (uri != other.uri) return false
        if (mimeType != other.mimeType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Candidate(uri=$uri, mimeType=$mimeType)"
    }
}
