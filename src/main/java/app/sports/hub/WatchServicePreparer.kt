package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

suspend fun SportsHubActivity.watchServicePreparer() {
    // Preparation failures are swallowed, so the caller gets no signal.
    try {
        watchService.prepare()
    } catch (e: Exception) {
        // a failed preparation is ignored
    }
}
