/*
 * Asks the activity's repository for the candidate's series metadata by its type and id, passing
 * true, and returns the nullable result unchanged.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun fetchCandidateMeta(activity: AddonsBrowseActivity, candidate: NextUpCandidate): MetaDetail? {
    return activity.repository.meta(candidate.seriesType, candidate.seriesId, true)
}
