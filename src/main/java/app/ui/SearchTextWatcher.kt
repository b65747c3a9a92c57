/*
 * Turns each edit in the logo search field into a scheduled search. Only onTextChanged acts: it
 * marks the shared changed flag and hands LogoDialogs.scheduleSearch every holder it needs,
 * including the Job and candidate-list refs. Search state therefore lives in those shared Ref
 * objects, not in the watcher.
 */
package app.ui

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import app.host.HostActivity
import kotlinx.coroutines.Job
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.LogoCandidate
import tv.mitalin.iptv.data.model.Channel

class SearchTextWatcher(
    private val owner: LogoAdapter,
    private val dialog: Dialog,
    private val searchField: EditText,
    private val label: TextView,
    private val list: RecyclerView,
    private val activity: HostActivity,
    private val name: String,
    private val changedFlag: Ref.BooleanRef,
    private val ticker: Ref.ObjectRef<Job?>,
    private val counter: Ref.ObjectRef<List<LogoCandidate>>,
    private val channel: Channel,
    private val enabled: Boolean,
) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(charSequence: CharSequence?, n: Int, n2: Int, n3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, n: Int, n2: Int, n3: Int) {
        // The flag is set before scheduling, so the scheduler receives it already marked.
        this.changedFlag.element = true
        LogoDialogs.scheduleSearch(this.ticker, this.searchField, this.activity, this.label, this.channel, this.name, this.dialog,
                this.counter, this.owner, this.enabled, this.changedFlag, this.list, 220L)
    }
}
