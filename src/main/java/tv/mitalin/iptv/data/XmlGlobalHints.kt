/*
 * Carries app-wide hints: user agent, startup and update options, EPG URLs and imported global
 * settings.
 */
package tv.mitalin.iptv.data

internal data class XmlGlobalHints(
    val userAgent: String?,
    val autoStartOnBoot: Boolean?,
    val resumeLastChannel: Boolean?,
    val updateOnAppStart: Boolean?,
    val updateIntervalHours: Int?,
    val epgUrls: List<String>,
    val globalSettings: ImportedGlobalSettings?,
)
