/*
 * Merges incoming resume entries into the local resume table and appends every applied entry to
 * mergedEntries. Entries are skipped when malformed, older than the local resume point, or older
 * than an existing deleted entry. Survivors are deleted as tombstones, deleted when discarded, or
 * upserted, and upserted entries also have their playback origin saved under both the stream URL
 * and the addon content.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class ResumeSyncJob(
        private val pendingEntries: JsonArray,
        private val database: AppDatabase,
        private val existingById: Map<String, JsonObject>,
        private val mergedEntries: JsonArray,
        private val scope: CoroutineScope,
        private val authStore: PlaybackOriginStore,
        private val gson: Gson,
        private val context: Context
) {
	suspend operator fun invoke() {
		for (element in pendingEntries) {
			if (!element.isJsonObject) continue
			val entry = element.asJsonObject
			// Entries without a string contentId or an updatedAtUnix are skipped.
			val contentId = entry.get("contentId")?.takeIf { it.isJsonPrimitive } ?.asString ?: continue
			val updatedAtUnix = entry.get("updatedAtUnix") ?.asLong ?: continue
			val resumeDao = database.resumeDao()
			// Keep the local resume point when it is newer than the incoming one
			if ((resumeDao.getResumePoint(contentId)?.updatedAtUnix ?: Long.MIN_VALUE) > updatedAtUnix) continue
			val existing = existingById[contentId]
			if (existing != null) {
				val existingDeleted = existing.get("deleted")
				// An existing tombstone wins unless the incoming entry is strictly newer: a
				// tombstone at 200 blocks an entry at 200 or 150, but not one at 250.
				if (existingDeleted != null && existingDeleted.asBoolean) {
					val existingUpdatedAtUnix = existing.get("updatedAtUnix").asLong
					if (existingUpdatedAtUnix >= updatedAtUnix) continue
				}
			}
			val deleted = entry.get("deleted")
			if (deleted != null && deleted.asBoolean) {
				resumeDao.deleteByContentId(contentId)
				mergedEntries.add(entry)
			} else {
				// Entries that fail to parse, or lack a stream URL or title, are skipped and not
				// merged.
				val entity = runCatching { gson.fromJson(entry, ResumePlaybackEntity::class.java) }
				        .getOrNull()
						        ?: continue
				val streamUrl = entity.streamUrl ?: continue
				if (entity.title == null) continue
				if (AccountSyncManager.shouldDiscard(entity)) {
					resumeDao.deleteByContentId(contentId)
					mergedEntries.add(entry)
				} else {
					resumeDao.upsert(entity)
					mergedEntries.add(entry)
					// The entity is already upserted and merged here, so a missing or unparsable
					// origin only skips the origin saves.
					val origin = runCatching {
						gson.fromJson(entry.get("sourceOrigin"), PlaybackAuthorisation.Origin::class.java)
					}.getOrNull() ?: continue
					// When canonicalisation returns null, the original addon URL is kept.
					val canonicalOrigin = origin.copy(addonUrl = origin.addonUrl?.let { AddonStore(context).canonicalizeUrl(it) ?: it })
					if (streamUrl.isBlank()) {
						continue
					}
					authStore.saveOrigin(streamUrl, canonicalOrigin)
					// With no addon type and a content type of series, the type is series, and
					// contentId addon_series_tt1 gives addonId tt1; an id without that prefix is
					// used unchanged.
					val addonType = entity.addonType ?: entity.contentType ?: "movie"
					val addonId = entity.addonId ?: contentId.removePrefix("addon_${addonType}_")
					authStore.saveContentOrigin(addonType, addonId, canonicalOrigin)
				}
			}
		}
	}
}
