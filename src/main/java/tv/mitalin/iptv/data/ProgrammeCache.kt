package tv.mitalin.iptv.data

import app.remote.TypedLinkedMap
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.model.EpgProgramme

/**
 * The one programme cache of the process: guide windows per playlist and channel, with their
 * gap-filled lists, shared by every screen.
 */
internal object ProgrammeCache {

        /** The cache itself, for callers that reach it through an instance. */
        val instance: ProgrammeCache get() = this

		/** Size budget for the LRU programme cache, trimmed after every insert */
		private const val MAX_CACHE_BYTES = 32_768

		private val programmeCache = TypedLinkedMap<PlaylistWindowKey, ProgrammeWindow>(128, 0.75f, true, 9)
		private val listCache = LinkedHashMap<PlaylistWindowKey, List<Any?>>()
		/** The guide source id last seen for each playlist id (as text), shared by every reader. */
		val sourceIdByPlaylistId = ConcurrentHashMap<String, String>()

		private var cachedBytes = 0
		private fun trimCache() {
			val iter = programmeCache.entries.iterator()
			// Drops entries in iteration order until the total is back within budget or the map is
			// empty.
			while (cachedBytes > MAX_CACHE_BYTES && iter.hasNext()) {
				val eldest = iter.next() as Map.Entry<*, *>
				cachedBytes -= (eldest.value as ProgrammeWindow).end
				iter.remove()
			}
		}

	/**
	 * The byte count is reset with the map so it keeps matching what is stored.
	 */
	@Synchronized
	fun clear() {
		programmeCache.clear()
		cachedBytes = 0
		listCache.clear()
		sourceIdByPlaylistId.clear()
	}

	@Synchronized
	fun getProgrammes(
		playlistId: Long,
		windowStartUnix: Long,
		windowEndUnix: Long,
		tvgId: String
	): List<Any?>? {
		val entry = programmeCache[
			PlaylistWindowKey(
				playlistId,
				tvgId,
				windowStartUnix,
				windowEndUnix
			)
		] as ProgrammeWindow?
		return entry?.programmes
	}

	@Synchronized
	fun getList(
		playlistId: Long,
		windowStartUnix: Long,
		windowEndUnix: Long,
		normalizedTvgId: String
	): List<Any?>? =
		listCache[
			PlaylistWindowKey(
				playlistId,
				normalizedTvgId,
				windowStartUnix,
				windowEndUnix
			)
		]

	@Synchronized
	fun putProgrammes(
		playlistId: Long,
		tvgId: String,
		windowStartUnix: Long,
		windowEndUnix: Long,
		programmes: List<Any?>
	) {
		val key = PlaylistWindowKey(
			playlistId,
			tvgId,
			windowStartUnix,
			windowEndUnix
		)
		@Suppress("UNCHECKED_CAST")
		val entry = ProgrammeWindow(programmes as List<EpgProgramme>)
		// Replacing a key subtracts the old entry first, so each key is counted once.
		(programmeCache.put(key, entry) as ProgrammeWindow?)?.let { cachedBytes -= it.end }
		cachedBytes += entry.end
		trimCache()
	}

	@Synchronized
	fun putList(
		playlistId: Long,
		tvgId: String,
		windowStartUnix: Long,
		windowEndUnix: Long,
		list: List<Any?>
	) {
		// At most 8192 lists are kept; when full, the oldest inserted entry is dropped, even if
		// this put only replaces an existing key.
		if (listCache.size >= 8192) {
			val iter = listCache.entries.iterator()
			if (iter.hasNext()) {
				iter.next()
				iter.remove()
			}
		}
		listCache[
			PlaylistWindowKey(
				playlistId,
				tvgId,
				windowStartUnix,
				windowEndUnix
			)
		] = list
	}

	/**
	 * Drops the cached windows and lists of [tvgIds] in [playlistId], after their guide was
	 * rewritten.
	 */
	@Synchronized
	fun invalidateChannels(playlistId: Long, tvgIds: Set<String>) {
		val iter = programmeCache.entries.iterator()
		while (iter.hasNext()) {
			val entry = iter.next() as Map.Entry<*, *>
			val key = entry.key as PlaylistWindowKey
			if (key.playlistId == playlistId && key.tvgId in tvgIds) {
				cachedBytes -= (entry.value as ProgrammeWindow).end
				iter.remove()
			}
		}
		listCache.keys.removeAll { it.playlistId == playlistId && it.tvgId in tvgIds }
	}
}
