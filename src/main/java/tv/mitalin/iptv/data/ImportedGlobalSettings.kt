/*
 * ImportedGlobalSettings holds imported global playback and display preferences, all of them
 * nullable. Five of them have no default and must be passed: afrVod, afrLive, audioPassthrough,
 * showChannelNumbers and defaultUserAgent. The rest default to null.
 */
package tv.mitalin.iptv.data

data class ImportedGlobalSettings(
    val afrVod: Boolean?,
    val afrLive: Boolean?,
    val audioPassthrough: Boolean?,
    val globalAudioOffsetMs: Int? = null,
    val preferredSubtitleLanguage: String? = null,
    val preferredAudioLanguage: String? = null,
    val bufferSizeMs: Int? = null,
    val liveSeekStepSeconds: Int? = null,
    val vodSeekStepSeconds: Int? = null,
    val preferSoftwareVideoDecoder: Boolean? = null,
    val preferSoftwareAudioDecoder: Boolean? = null,
    val showChannelNumbers: Boolean?,
    val clock24h: Boolean? = null,
    val defaultUserAgent: String?
)
