/*
 * Holds one catalog entry's metadata. The companion helper turns an entry into a single playable
 * one: copy keeps every other field but swaps in the stream id and display name, sets episode,
 * clears show and empties episodes.
 */
package tv.mitalin.iptv.data

data class CatalogItem(
	val id: String,
	val name: String,
	val category: String?,
	val command: String?,
	val show: Boolean,
	val episodes: List<Any?>,
	val episode: String? = null,
	val classification: String? = null,
	val posterUrl: String? = null,
	val description: String? = null,
	val actors: String? = null,
	val director: String? = null,
	val year: String? = null,
	val rating: String? = null,
	val genres: String? = null,
	val runtimeMinutes: Int = 0,
	val tmdbId: Int = 0
) {
	companion object {

		fun withIdAndName(
			item: CatalogItem,
			streamId: String,
			displayName: String,
			episode: String?
		): CatalogItem =
			item.copy(
				id = streamId,
				name = displayName,
				show = false,
				episode = episode,
				episodes = emptyList()
			)
	}
}
