/*
 * Handles clicks on three channel filter controls, with the constructor fixing [_tag] and so which
 * branch of onClick runs. Tag 0 offers a folder choice, tag 2 a source choice, and both open a
 * choice dialog whose pick goes to a LogoPickerLambda. Tag 1 calls LogoDialogs.applyFilters
 * straight away, with no dialog. Every branch that acts first sets the shared userAction flag to
 * true. State passes between the listener, the picker lambda and applyFilters only through the Ref
 * holders. The listener copies none of the values held in them.
 */
package app.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ExternalLogoSource

/** Click handler for the channel filter controls; [_tag] selects the control it serves. */
class FilterClickListener : View.OnClickListener {
    /**
     * Set only by the chosen constructor: 0 for the folder branch, 1 for applying the filter at
     * once, and any other value for the source branch.
     */
    val _tag: Int
    /**
     * Shared flag that each branch sets to true before it opens a dialog or applies filters.
     */
    val userAction: Ref.BooleanRef
    /**
     * Every constructor takes a List, but the field is stored as Any, so onClick casts it back
     * before each use.
     */
    val sources: Any
    /**
     * The folder branch reads this as the list of folder names. The source branch reads it as the
     * id of the selected source, or null.
     */
    val primaryRef: Ref.ObjectRef<Any?>
    val activity: HostActivity
    /**
     * In the folder branch, this holds the selected folder name, or null when no folder is
     * selected.
     */
    val selectedRef: Ref.ObjectRef<Any?>
    val titleText: TextView
    val subtitleText: TextView
    val secondaryRef: Ref.ObjectRef<Any?>
    val chipRow: LinearLayout
    val listRef: Ref.ObjectRef<Any?>
    val searchInput: EditText
    val hintText: TextView
    val displayName: String
    val dialog: Dialog
    val pendingRef: Ref.ObjectRef<Any?>
    val groupHolder: ChannelAdapter
    val flag: Boolean
    val recycler: RecyclerView

    /** Source filter button. */
    constructor(userAction: Ref.BooleanRef, sources: List<*>, primaryRef: Ref.ObjectRef<Any?>, activity: HostActivity, selectedRef: Ref.ObjectRef<Any?>, titleText: TextView, subtitleText: TextView, secondaryRef: Ref.ObjectRef<Any?>, chipRow: LinearLayout, listRef: Ref.ObjectRef<Any?>, searchInput: EditText, hintText: TextView, displayName: String, dialog: Dialog, pendingRef: Ref.ObjectRef<Any?>, groupHolder: ChannelAdapter, flag: Boolean, recycler: RecyclerView) {
        this._tag = 2; this.userAction = userAction; this.sources = sources; this.primaryRef = primaryRef; this.activity = activity; this.selectedRef = selectedRef; this.titleText = titleText; this.subtitleText = subtitleText; this.secondaryRef = secondaryRef; this.chipRow = chipRow; this.listRef = listRef; this.searchInput = searchInput; this.hintText = hintText; this.displayName = displayName; this.dialog = dialog; this.pendingRef = pendingRef; this.groupHolder = groupHolder; this.flag = flag; this.recycler = recycler
    }

    /** Applies the current filter right away. */
    constructor(userAction: Ref.BooleanRef, primaryRef: Ref.ObjectRef<Any?>, searchInput: EditText, activity: HostActivity, titleText: TextView, sources: List<*>, displayName: String, selectedRef: Ref.ObjectRef<Any?>, secondaryRef: Ref.ObjectRef<Any?>, dialog: Dialog, listRef: Ref.ObjectRef<Any?>, pendingRef: Ref.ObjectRef<Any?>, groupHolder: ChannelAdapter, flag: Boolean, recycler: RecyclerView, subtitleText: TextView, hintText: TextView, chipRow: LinearLayout) {
        this._tag = 1; this.userAction = userAction; this.primaryRef = primaryRef; this.searchInput = searchInput; this.activity = activity; this.titleText = titleText; this.sources = sources; this.displayName = displayName; this.selectedRef = selectedRef; this.secondaryRef = secondaryRef; this.dialog = dialog; this.listRef = listRef; this.pendingRef = pendingRef; this.groupHolder = groupHolder; this.flag = flag; this.recycler = recycler; this.subtitleText = subtitleText; this.hintText = hintText; this.chipRow = chipRow
    }

    /** Folder / country filter button. */
    constructor(primaryRef: Ref.ObjectRef<Any?>, userAction: Ref.BooleanRef, selectedRef: Ref.ObjectRef<Any?>, activity: HostActivity, secondaryRef: Ref.ObjectRef<Any?>, titleText: TextView, sources: List<*>, subtitleText: TextView, chipRow: LinearLayout, listRef: Ref.ObjectRef<Any?>, searchInput: EditText, hintText: TextView, displayName: String, dialog: Dialog, pendingRef: Ref.ObjectRef<Any?>, groupHolder: ChannelAdapter, flag: Boolean, recycler: RecyclerView) {
        this._tag = 0; this.primaryRef = primaryRef; this.userAction = userAction; this.selectedRef = selectedRef; this.activity = activity; this.secondaryRef = secondaryRef; this.titleText = titleText; this.sources = sources; this.subtitleText = subtitleText; this.chipRow = chipRow; this.listRef = listRef; this.searchInput = searchInput; this.hintText = hintText; this.displayName = displayName; this.dialog = dialog; this.pendingRef = pendingRef; this.groupHolder = groupHolder; this.flag = flag; this.recycler = recycler
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (_tag) {
            0 -> {
                // With an empty folder list, nothing happens: no dialog opens and userAction stays
                // unchanged.
                if (!(primaryRef.element as List<*>).isEmpty()) {
                    userAction.element = true
                    val folders = primaryRef.element as Collection<String>
                    // The "All folders" entry takes index 0, so the folder at list position i
                    // appears at dialog index i + 1.
                    val labels = arrayOf("All folders") + folders.toTypedArray()
                    val cur = selectedRef.element as String?
                    val idx = if (cur != null) {
                        // The match ignores case. For example, with cur "uk" and folders ["US",
                        // "UK"], fi is 1 and the preselected index is 2. A null or unmatched
                        // selection preselects 0 ("All folders").
                        val fi = (primaryRef.element as List<*>).indexOfFirst { (it as String).equals(cur, true) }
                        if (fi >= 0) fi + 1 else 0
                    } else 0
                    // The leading argument types pick the LogoPickerLambda constructor. This
                    // order differs from the source branch, so reordering arguments changes which
                    // one runs.
                    DialogHelper.showChoiceDialog(activity, "Filter by folder / country", labels.toList(), idx, null,
                        LogoPickerLambda(selectedRef, primaryRef, secondaryRef, titleText, sources as List<*>, subtitleText, chipRow, listRef, searchInput, activity, hintText, displayName, dialog, pendingRef, groupHolder, flag, userAction, recycler))
                }
            }
            1 -> {
                userAction.element = true
                // The trailing 0L and true are fixed here. Every other argument is the listener's
                // own shared state, passed through unchanged.
                LogoDialogs.applyFilters(primaryRef, searchInput, activity, titleText, sources as List<*>, displayName, selectedRef, secondaryRef, dialog, listRef, pendingRef, groupHolder, flag, userAction, recycler, subtitleText, hintText, chipRow, 0L, true)
            }
            else -> {
                // Unlike the folder branch, this one has no empty check. With no sources, the
                // dialog lists only "All sources".
                userAction.element = true
                val logos = sources as Iterable<*>
                // The labels follow the order of sources, offset by one for the leading "All
                // sources" entry.
                val labels = arrayOf("All sources") + logos.map { (it as ExternalLogoSource).name }.toTypedArray()
                val cur = primaryRef.element as String?
                val idx = if (cur != null) {
                    // The match compares ids exactly, with case. For example, with sources whose
                    // ids are ["a", "b"] and cur "b", li is 1 and idx is 2.
                    val li = (sources as List<*>).indexOfFirst {
                        (it as ExternalLogoSource).id == cur
                    }
                    if (li >= 0) li + 1 else 0
                } else 0
                // Here primaryRef and sources lead the LogoPickerLambda arguments, which is the
                // reverse of the folder branch's selectedRef and primaryRef.
                DialogHelper.showChoiceDialog(activity, "Filter by source", labels.toList(), idx, null,
                    LogoPickerLambda(primaryRef, sources as List<*>, selectedRef, titleText, subtitleText, secondaryRef, chipRow, listRef, searchInput, activity, hintText, displayName, dialog, pendingRef, groupHolder, flag, userAction, recycler))
            }
        }
    }
}
