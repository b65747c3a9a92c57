/*
 * Returns true only when the tracker starts, ignoring case, with http, https, udp, ws or wss
 * followed by "://"; anything else gives false.
 */
package tv.mitalin.iptv.addon

private val isTrackerSchemeSupported = { tracker: String ->
                tracker.startsWith("http://", ignoreCase = true) ||
                    tracker.startsWith("https://", ignoreCase = true) ||
                    tracker.startsWith("udp://", ignoreCase = true) ||
                    tracker.startsWith("ws://", ignoreCase = true) ||
                    tracker.startsWith("wss://", ignoreCase = true)
            }
