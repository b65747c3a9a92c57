/*
 * Refreshes many catalogues at once: each entry gets its own coroutine in the owner scope, and
 * each coroutine builds and runs a CatalogueRefreshTask. All entries share the same rows map,
 * count reference, lists and options. The call suspends until every task ends and returns their
 * Unit results in entry order. If a task fails, awaitAll throws. An empty entry list returns an
 * empty list at once.
 */
package app.addon.ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Starts one catalogue refresh per entry in parallel and waits for all of them.
 */
suspend fun CatalogueFetchTask(
    owner: CoroutineScope,
    entries: List<AddonRepository.CatalogueEntry>,
    catalogRows: ConcurrentHashMap<String, List<CatalogItem>>,
    activity: AddonsBrowseActivity,
    parentScope: CoroutineScope,
    parentalPolicy: ParentalPolicy,
    parentalControl: ParentalControl,
    showMovesServer: Boolean,
    addonUserAgent: String,
    keySet: Set<String>,
    options: Map<String, String>,
    currentDisplayRows: kotlin.jvm.internal.Ref.LongRef,
    addonId: List<ResumeItem>,
    bypassCache: List<NextUpEpisode>,
    perPage: List<NextUpEpisode>,
    customColumn: List<NextUpEpisode>,
    customLimit: List<AddonCollection>,
    adapter: List<AddonRepository.CatalogueEntry>,
    errorMessage: Boolean,
    activeControlClass: String,
    lastModifiedMs: Long
): List<Unit> = entries.map { entry ->
    owner.async {
        // Only the entry differs between tasks. The trailing () runs the task as soon as it is
        // built, inside this coroutine.
        CatalogueRefreshTask(
            catalogRows, entry, activity, parentScope, parentalPolicy, parentalControl,
            showMovesServer, addonUserAgent, keySet, options, currentDisplayRows,
            addonId, bypassCache, perPage, customColumn, customLimit,
            adapter, errorMessage, activeControlClass, lastModifiedMs
        )()
    }
}.awaitAll()
