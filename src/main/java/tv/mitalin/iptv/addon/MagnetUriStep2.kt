package tv.mitalin.iptv.addon

private val MagnetUriStep2 = { tracker: String ->
            if (tracker.startsWith("tracker:", ignoreCase = true)) {
                tracker.substringAfter(':', tracker).trim()
            } else {
                tracker
            }
        }
