/*
 * Immutable screen-time limit settings: disabled by default, with a 120-minute daily default.
 */
package tv.mitalin.iptv.data

data class ScreenTimeLimit(
    val enabled: Boolean = false,
    val mode: String = "daily",
    val dailyMinutes: Int = 120, // daily limit in minutes
    val custom: Map<String, Int> = emptyMap(),
)
