package tv.mitalin.iptv.data

/** Outcome of a Stalker refresh pass — how many channels refreshed and how many
 *  programmes changed. */
data class StalkerRefreshResult(
    val channelsUpdated: Int,
    val programmesChanged: Int,
    val bulkChannels: Int,
    val shortChannels: Int,
    val truncated: Boolean,
    val bytesRead: Long,
    val bulkErrorType: String?,
    val bulkHttpStatus: Int?,
    val shortErrorType: String?,
    val shortHttpStatus: Int?,
    val mode: String,
    val profilePeriodHours: Int?,
    val hasProfileTz: Boolean,
    val endpointPath: String,
    val emptyShape: String
)
