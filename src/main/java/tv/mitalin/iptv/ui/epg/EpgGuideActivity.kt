package tv.mitalin.iptv.ui.epg

import app.host.HostActivity

/** The TV guide: channels by time. */
class EpgGuideActivity : HostActivity() {
    companion object
}
