package app.tracking

import android.content.Context
import kotlinx.coroutines.coroutineScope

/** Direct Trakt API calls of a profile's own Trakt connection (token refresh and retries in TraktFetchJob). */
internal object TraktApi {
    /** GET https://api.trakt.tv/[path]; null when the profile has no Trakt connection or the network fails. */
    suspend fun request(context: Context, profileName: String, path: String): ApiResponse? = coroutineScope {
        TraktFetchJob(context, profileName, path).run(this)
    }
}
