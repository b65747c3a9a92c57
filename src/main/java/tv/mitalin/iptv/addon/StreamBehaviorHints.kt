package tv.mitalin.iptv.addon

import com.google.gson.annotations.SerializedName

/**
 * `behaviorHints` sub-object from a stream response. Available fields vary
 * by addon and the original stream source.
 */
data class StreamBehaviorHints(
    /** True when the stream won't play in a browser as-is. */
    @SerializedName("notWebReady") val notWebReady: Boolean? = null,
    /** If the addon needs the client to set custom HTTP headers to play
     *  the URL (e.g. specific User-Agent, Referer), they'd land here. */
    @SerializedName("proxyHeaders") val proxyHeaders: ProxyHeaders? = null,
    /** Hash of the video file. */
    @SerializedName("videoHash") val videoHash: String? = null,
    /** File size in bytes if known. */
    @SerializedName("videoSize") val videoSize: Long? = null,
    /** Used for continuous-binge grouping hints. */
    @SerializedName("bingeGroup") val bingeGroup: String? = null,
    /** Addon-reported filename for the stream. */
    val filename: String? = null
)
