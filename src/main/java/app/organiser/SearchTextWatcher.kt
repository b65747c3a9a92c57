package app.organiser

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Reruns the channel search on every text change; the before and after hooks do nothing.
 */
class SearchTextWatcher(searchRef: ObjectRef<String?>, searchBox: EditText, groupRef: ObjectRef<Short?>, activity: ChannelOrganiserActivity, renderChannelsRef: ObjectRef<(() -> Unit)?>, listView: ListView, statusView: TextView) : TextWatcher {
    private val activity: ChannelOrganiserActivity
    private val groupRef: ObjectRef<Short?>
    private val listView: ListView
    private val renderChannelsRef: ObjectRef<(() -> Unit)?>
    private val searchBox: EditText
    private val searchRef: ObjectRef<String?>
    private val statusView: TextView

    init {
        this.searchRef = searchRef
        this.searchBox = searchBox
        this.groupRef = groupRef
        this.activity = activity
        this.renderChannelsRef = renderChannelsRef
        this.listView = listView
        this.statusView = statusView
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(nodes: CharSequence?, startIndex: Int, blockSize: Int, oldBlockCount: Int) {
    }

    override fun onTextChanged(nodes: CharSequence?, startIndex: Int, blockSize: Int, oldBlockCount: Int) {
        // The changed text is not passed on; only the captured views and refs are.
        ChannelOrganiserActivity.runChannelSearch(searchRef, searchBox, groupRef, activity, renderChannelsRef, listView, statusView)
    }
}
