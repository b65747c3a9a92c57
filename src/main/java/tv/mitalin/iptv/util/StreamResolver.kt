/*
 * Picks the next URI and MIME type to try for a playback URL, one call at a time. resolve pins the
 * first http(s) URI it sees as the source, builds an ordered candidate list from it, the playback
 * error and the StreamHelper checks, then returns the first candidate this instance has not yet
 * seen. rememberCandidate stores a working candidate under the pinned URI in a map shared by all
 * instances and, when prefs is set, in the preferences.
 */
package tv.mitalin.iptv.util

import android.content.SharedPreferences
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import app.compat.StreamHelper
import app.remote.TypedLinkedMap

/**
 * Encodes "candidate" stream mapping logic:
 * - tries m3u8 -> ts and ts -> m3u8 variants
 * - respects explicit content type metadata when present
 * - handles UnrecognizedInputFormatException.uri as an extra candidate
 * - caches a candidate per original URI
 */
class StreamResolver {
    /**
     * Set by the first resolve call with an http(s) URL; later calls build candidates from it, not
     * from their own url.
     */
    internal var resolvedUri: Uri? = null
    internal var resolvedType: Int? = null
    /**
     * Holds uri|mime keys already started from or returned; skipping these keys is how repeated
     * calls move down the list.
     */
    internal val seenCandidates = LinkedHashSet<String>()

    /**
     * Returns null for a null URL, a non-http(s) scheme, or once every candidate is seen. Example:
     * a first call with .../1.m3u8, no MIME and no error infers HLS, so the list is the URI from
     * replacePathExtension("ts") then the source, both as MPEG-TS; the first is returned, and an
     * identical second call returns the source.
     */
    fun resolve(url: Uri?, mimeType: String?, error: PlaybackException?): MediaCandidate? {
        if (url == null) return null
        val scheme = url.scheme?.lowercase()
        val initialUri = if (scheme == "http" || scheme == "https") url else return null

        val initialType = Util.inferContentTypeForUriAndMimeType(initialUri, mimeType)

        if (resolvedUri == null) {
            resolvedUri = initialUri
            resolvedType = initialType
        }

        val sourceUri = resolvedUri ?: initialUri
        val sourceType = resolvedType ?: initialType

        // Only used for the initial URI's key; any inferred type other than DASH or HLS counts as
        // MPEG-TS.
        val explicitMimeType = mimeType ?: when (initialType) {
            C.CONTENT_TYPE_DASH -> MimeTypes.APPLICATION_MPD
            C.CONTENT_TYPE_HLS -> MimeTypes.APPLICATION_M3U8
            else -> MimeTypes.VIDEO_MP2T
        }

        seenCandidates.add("$initialUri|$explicitMimeType")

        // The URI of the first UnrecognizedInputFormatException in the cause chain, or null; it
        // becomes the last candidate only when it differs from both url and the source.
        val recognizedUri = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<UnrecognizedInputFormatException>().map { it.uri }.firstOrNull()

        val candidates = mutableListOf<MediaCandidate>()
        // A source inferred as HLS gets only MPEG-TS candidates; any other source gets only HLS
        // candidates.
        val isMpegTs = sourceType == C.CONTENT_TYPE_HLS
        val path = sourceUri.path.orEmpty()
        val hasTimestamp = initialUri.hasRecentTimestamp() || sourceUri.hasRecentTimestamp() || recognizedUri.hasRecentTimestamp()

        if (isMpegTs) {
            val m3u8Endpoint = path.endsWith(".m3u8", ignoreCase = true)
            // True when any message in the cause chain reports the missing #EXTM3U header.
            val m3u8Failed = generateSequence<Throwable>(error) { it.cause }.any { it.message?.contains("does not start with the #EXTM3U header", ignoreCase = true) == true }

            if (m3u8Endpoint) {
                val tsUri = sourceUri.replacePathExtension("ts")
                // After such a failure the source is retried as MPEG-TS before the renamed URI,
                // unless its cached entry used another extension; otherwise the renamed URI comes
                // first.
                if (m3u8Failed && !sourceUri.prefersSwappedExtension()) {
                    candidates.add(MediaCandidate(sourceUri, MimeTypes.VIDEO_MP2T))
                    candidates.add(MediaCandidate(tsUri, MimeTypes.VIDEO_MP2T))
                } else {
                    candidates.add(MediaCandidate(tsUri, MimeTypes.VIDEO_MP2T))
                    candidates.add(MediaCandidate(sourceUri, MimeTypes.VIDEO_MP2T))
                }
            } else {
                candidates.add(MediaCandidate(sourceUri, MimeTypes.VIDEO_MP2T))
                if (sourceUri.isLiveStreamUri()) {
                    val correctedUri = sourceUri.appendExtensionIfMissing("ts")
                    candidates.add(MediaCandidate(correctedUri, MimeTypes.VIDEO_MP2T))
                }
            }
            if (recognizedUri != null && recognizedUri != url && recognizedUri != sourceUri) {
                candidates.add(MediaCandidate(recognizedUri, MimeTypes.VIDEO_MP2T))
            }
        } else {
            val tsEndpoint = path.endsWith(".ts", ignoreCase = true)
            if (tsEndpoint) {
                val m3u8Uri = sourceUri.replacePathExtension("m3u8")
                // Same ordering rule in the other direction, triggered by a recent timestamp on
                // the initial, source or recognized URI.
                if (hasTimestamp && !sourceUri.prefersSwappedExtension()) {
                    candidates.add(MediaCandidate(sourceUri, MimeTypes.APPLICATION_M3U8))
                    candidates.add(MediaCandidate(m3u8Uri, MimeTypes.APPLICATION_M3U8))
                } else {
                    candidates.add(MediaCandidate(m3u8Uri, MimeTypes.APPLICATION_M3U8))
                    candidates.add(MediaCandidate(sourceUri, MimeTypes.APPLICATION_M3U8))
                }
            } else {
                candidates.add(MediaCandidate(sourceUri, MimeTypes.APPLICATION_M3U8))
                if (sourceUri.isLiveStreamUri()) {
                    val correctedUri = sourceUri.appendExtensionIfMissing("m3u8")
                    candidates.add(MediaCandidate(correctedUri, MimeTypes.APPLICATION_M3U8))
                }
            }
            if (recognizedUri != null && recognizedUri != url && recognizedUri != sourceUri) {
                candidates.add(MediaCandidate(recognizedUri, MimeTypes.APPLICATION_M3U8))
            }
        }

        for (candidate in candidates) {
            val candidateMimeType = candidate.mimeType ?: when (Util.inferContentType(candidate.uri)) {
                C.CONTENT_TYPE_HLS -> MimeTypes.APPLICATION_M3U8
                else -> MimeTypes.VIDEO_MP2T
            }
            // add returns false for a key already present, so the returned candidate is marked
            // seen in the same step.
            if (seenCandidates.add("${candidate.uri}|$candidateMimeType")) {
                return candidate
            }
        }
        return null
    }

    /**
     * Stores a lightweight mapping from the original URI to [candidate],
     * in memory and in the preferences.
     */
    fun rememberCandidate(candidate: MediaCandidate?) {
        // The key is the pinned source URI, not the candidate's URI; nothing is stored before
        // resolve has pinned one.
        val original = resolvedUri
        if (original == null || candidate == null) return
        if (original.toString().isBlank()) return

        val key = original.toString()
        val remainingKeys = synchronized(resolvedLock) {
            resolvedCache.put(key, candidate)
            resolvedCache.keys.toSet()
        }

        val p = prefs ?: return
        // Stored as uri|mime, with a null MIME written as an empty string.
        val v = candidate.uri.toString() + "|" + candidate.mimeType.orEmpty()
        val edit = p.edit().putString(key, v)
        // If we have a lot entries, cleanup.
        val keys = p.all.keys
        // The count is read before this edit applies; above 256, every stored key missing from the
        // in-memory snapshot is removed in the same edit, while the new key stays because the
        // snapshot holds it.
        if (keys.size > MAX_RESOLVED_CACHE) {
            keys.forEach { k ->
                if (k !in remainingKeys) edit.remove(k)
            }
        }
        edit.apply()
    }

    companion object {
        internal val cacheLock = Any()
        /** When each URI was last seen carrying a fresh timestamp (elapsedRealtime). */
        internal val probeCache = TypedLinkedMap<String, Long>(32, 0.75f, true, 15)

        /** Number of stored preference entries above which entries no longer cached are dropped. */
        private const val MAX_RESOLVED_CACHE = 256

        @Volatile var prefs: SharedPreferences? = null
        internal val resolvedLock = Any()
        /**
         * Shared by all resolver instances and accessed only under resolvedLock.
         */
        internal val resolvedCache = TypedLinkedMap<String, MediaCandidate>(64, 0.75f, true, 16)
    }
}

/** The URI helpers of StreamHelper, in the receiver form the resolver reads best in. */
private fun Uri?.hasRecentTimestamp(): Boolean = StreamHelper.hasRecentTimestamp(this)

private fun Uri.replacePathExtension(extension: String): Uri = StreamHelper.replacePathExtension(this, extension)

private fun Uri.appendExtensionIfMissing(extension: String): Uri = StreamHelper.appendExtensionIfMissing(this, extension)

private fun Uri.isLiveStreamUri(): Boolean = StreamHelper.isLiveStreamUri(this)

/** True when the candidate that last worked for this URI used the other path extension. */
private fun Uri.prefersSwappedExtension(): Boolean {
    // Compares the lowercase text after the last dot of the last path segment, empty when there is
    // none: a cached .../1.ts against .../1.m3u8 gives true; no cache entry gives false.
    val cached = StreamHelper.getUriCacheEntry(this) ?: return false
    fun Uri.extension() = path.orEmpty().substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return cached.uri.extension() != extension()
}
