package tv.mitalin.iptv.addon

private val stripTrackerPrefix = { tracker: String ->
            if (tracker.startsWith("tracker:", ignoreCase = true)) {
                tracker.substringAfter(':', tracker).trim()
            } else {
                tracker
            }
        }
