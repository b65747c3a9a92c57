package tv.mitalin.iptv.ui.search

import app.host.HostActivity

class SearchActivity : HostActivity() {

    companion object {
    }
}
