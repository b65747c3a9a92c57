/*
 * Runs a click action only while the organiser activity is neither saving nor loading.
 */
package app.organiser

import android.view.View
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class ClickActionListener(
    private val activity: ChannelOrganiserActivity,
    private val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!activity.saving && !activity.loading) action()
    }
}
