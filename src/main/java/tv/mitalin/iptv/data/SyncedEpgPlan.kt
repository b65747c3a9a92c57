/*
 * Holds EPG feeds and channel mappings and derives cache keys from them. contentRevision() hashes
 * the revision, every feed and every channel with SHA-256 and memoizes the result. key() looks up
 * a per-identity short hash through a lazily built index and joins it with the profile epoch and
 * the revision. Both memos are transient volatile fields, filled under synchronized(this) and kept
 * out of data-class equality.
 */
package tv.mitalin.iptv.data

data class SyncedEpgPlan(
    val feeds: List<SyncedEpgFeed>,
    val channels: List<SyncedEpgChannel>,
    val revision: String = "",
) {
    /**
     * Memo for contentRevision(). It stays null until first computed and is double-checked under
     * the instance lock.
     */
    @Transient
    @Volatile
    private var cachedContentRevision: String? = null

    /**
     * Lazy reverse index: streamId -> opaque identity used by key().
     * Built once on first key() call, reused for all subsequent lookups.
     * This is OUTSIDE the equals/hashCode scope (computed lazily from channels).
     */
    @Transient
    @Volatile
    private var identities: Map<Int, String>? = null

    /**
     * The trailing zero byte keeps adjacent fields from merging, so "ab" followed by "c" hashes
     * differently from "a" followed by "bc".
     */
    private fun updateDigest(digest: java.security.MessageDigest, value: String) {
        digest.update(value.toByteArray(Charsets.UTF_8))
        digest.update(0)
    }

    private fun mappedChannelHash(channel: SyncedEpgChannel): String {
        // Length prefixes keep the tokens unambiguous. A null source becomes "a", which can never
        // collide with an "s<len>:" token.
        val sourceToken = channel.sourceId?.let { "s${it.length}:$it" } ?: "a"
        return shortHash(
            "t${channel.tvgId.length}:${channel.tvgId}|$sourceToken|${channel.offset}"
        )
    }

    fun contentRevision(): String {
        cachedContentRevision?.let { return it }
        return synchronized(this) {
            cachedContentRevision?.let { return it }
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            updateDigest(digest, revision)
            feeds.forEach { feed ->
                updateDigest(digest, feed.id)
                updateDigest(digest, feed.name)
                updateDigest(digest, feed.url)
                updateDigest(digest, feed.offset.toString())
            }
            // Byte 1 marks where the feed section ends and the channel section begins.
            digest.update(1)
            channels.forEach { channel ->
                updateDigest(
                    digest,
                    "${channel.streamId}|${channel.tvgId}|${channel.sourceId.orEmpty()}|${channel.offset}|${channel.streamKey.orEmpty()}"
                )
            }
            // First 12 bytes of the digest as lowercase hex
            val hash = digest.digest()
            val hexDigits = "0123456789abcdef"
            buildString(24) {
                // Each byte yields two hex digits, high nibble first, so 0xA3 becomes "a3" and 12
                // bytes give 24 characters.
                for (i in 0 until 12) {
                    val b = hash[i].toInt()
                    append(hexDigits[(b and 0xff) ushr 4])
                    append(hexDigits[b and 0xf])
                }
            }.also { cachedContentRevision = it }
        }
    }

    fun key(
        profileEpoch: Long,
        streamId: Int,
        fallbackStreamKey: String? = null
    ): String {
        val index = identities ?: synchronized(this) {
            // Channels sharing tvgId/sourceId/offset reuse the same hash
            val hashByIdentity = LinkedHashMap<Triple<String, String?, Int>, String>()
            // Rechecking inside the lock avoids a rebuild when another thread finished first. If
            // stream ids repeat, associate keeps the last channel.
            identities ?: channels.associate { channel ->
                channel.streamId to hashByIdentity.getOrPut(
                    Triple(channel.tvgId, channel.sourceId, channel.offset)
                ) { mappedChannelHash(channel) }
            }.also { identities = it }
        }
        // Lookup order is the indexed hash, then a hash of the trimmed fallback key, then
        // "missing_<id>". The fallback uses the same format as a channel with no source and zero
        // offset.
        val streamHash = index[streamId]
            ?: fallbackStreamKey?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { shortHash("t${it.length}:$it|a|0") }
            ?: "missing_$streamId"
        return "tepg:$profileEpoch:$streamHash:$revision"
    }

    /**
     * Uses the same format as key(), but hashes the given channel directly instead of going
     * through the streamId index.
     */
    internal fun mappedChannelKey(
        profileEpoch: Long,
        channel: SyncedEpgChannel
    ): String = "tepg:$profileEpoch:${mappedChannelHash(channel)}:$revision"

    companion object {
        private fun shortHash(value: String): String = hashShort(value)

        /** Short stable hash (24 hex characters) used for keys, owners and file names. */
        fun hashShort(value: String): String = AccountKeyHasher.hashShort(value)

        /**
         * Every helper below delegates to the same hash, so equal inputs give equal outputs across
         * all of them.
         */
        fun hashKey(value: String): String = hashShort(value)

        fun accountKey(value: String): String = hashShort(value)

        fun ownerKey(value: String): String = hashShort(value)

        fun fingerprintOf(value: String): String = hashShort(value)

        fun streamUrlKey(value: String): String = hashShort(value)

        fun sharedCacheNamespace(value: String): String = hashShort(value)
    }
}
