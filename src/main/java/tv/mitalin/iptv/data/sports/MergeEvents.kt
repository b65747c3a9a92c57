package tv.mitalin.iptv.data.sports

import kotlin.jvm.internal.Ref

/**
 * Merges the primary events held in [ts] (an empty list when none were loaded)
 * with the supplementary [extras].
 */
internal fun SportsDbPrimaryProvider.mergeEvents(
    ts: Ref.ObjectRef<List<SportsEvent>?>,
    extras: List<SportsEvent>,
): List<SportsEvent> = merge(ts.element ?: emptyList(), extras)
