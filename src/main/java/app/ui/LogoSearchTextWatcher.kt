/*
 * Re-runs the logo dialog's filtering on every edit of the search text. onTextChanged raises the
 * shared changed flag first, so applyFilters sees it set. It then passes the whole dialog state
 * through, with a fixed 220L and false as the last two arguments. The other two TextWatcher
 * callbacks do nothing.
 */
package app.ui

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class LogoSearchTextWatcher(private val changedFlag: Ref.BooleanRef, private val listState: Ref.ObjectRef<*>, private val searchInput: EditText, private val activity: AppCompatActivity, private val countView: TextView, private val channelItems: List<*>, private val query: String, private val sourceState: Ref.ObjectRef<*>, private val groupState: Ref.ObjectRef<*>, private val dialog: Dialog, private val sourceSet: Ref.ObjectRef<*>, private val groupSet: Ref.ObjectRef<*>, private val adapter: ChannelAdapter, private val isEnabled: Boolean, private val recyclerView: RecyclerView, private val titleView: TextView, private val subtitleView: TextView, private val container: LinearLayout) : TextWatcher {
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        changedFlag.element = true
        LogoDialogs.applyFilters(listState, searchInput, activity, countView, channelItems, query, sourceState, groupState, dialog, sourceSet, groupSet, adapter, isEnabled, changedFlag, recyclerView, titleView, subtitleView, container, 220L, false)
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable?) {}
}
