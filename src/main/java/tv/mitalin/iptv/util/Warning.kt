/*
 * One displayed content warning: a descriptor label and its severity, which ParentsGuideLoader
 * capitalizes.
 */
package tv.mitalin.iptv.util

data class Warning(
    val label: String,
    val severity: String
)
