/*
 * Acts as one of six functions chosen by index. Indexes 0, 1 and 3 test whether a time is below
 * threshold. Index 2 and every index from 4 up return a copy of a Snapshot or PlaylistSettings
 * with one timestamp set to threshold. Input of the wrong type throws ClassCastException.
 */
package app.cast

import app.sports.hub.ScoreFlash
import app.tracking.Snapshot
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings

class PredicateMapper(
		val threshold: Long,
		val index: Int,
	): Function1<Any?, Any?> {
		
		override
		fun invoke(value: Any?): Any? {
			return when(this.index) {
				0, 1 -> (value as Long) < this.threshold;
				2 -> {
					val snapshot = value as Snapshot;
					snapshot.copy(lastCheckedAtMs = threshold);
				}
				
				3 -> {
					// Takes a map entry and tests only its value, so the entry's key plays no
					// part.
					val flash = (value as Map.Entry<*, *>).value as ScoreFlash;
					flash.untilMs < this.threshold;
				}
				
				4 -> {
					val settings = value as PlaylistSettings;
					settings.copy(lastRefreshUnix = this.threshold);
				}
				
				else -> {
					val settings = value as PlaylistSettings;
					settings.copy(lastUsedAt = this.threshold);
				}
			};
		}
	}
