/*
 * Routes each text change in a search field to one of four static filter functions, chosen by
 * kind: 0 filters the channel organiser list, 1 the settings hub, 2 the sports hub event rows, and
 * any other value the event channel picker. The five slots hold that function's arguments untyped
 * and are cast back on every change, so what each slot holds must match the branch for the kind.
 * Only onTextChanged does work; the before and after callbacks are empty.
 */
package app.organiser

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingsSearchState
import app.sports.hub.EventChannelPicker
import app.sports.hub.EventPickerHost
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Search-field watcher shared by several screens; [kind] selects which list
 *  is filtered on each text change. */
class OrganiserTextWatcher : TextWatcher {
    val kind: Int
    /**
     * A slot of the wrong type for the kind is not caught here; it only fails with a
     * ClassCastException when the user types.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?

    constructor(
        first: Any?,
        second: Any?,
        third: KeyEvent.Callback?,
        fourth: Any?,
        fifth: KeyEvent.Callback?,
        kind: Int
    ) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }

    /**
     * Sports hub constructor: it fixes kind to 2 and stores queryRef in first rather than in
     * parameter order, because branch 2 reads first as the ObjectRef and second as the rows.
     */
    constructor(
        rows: LinearLayout,
        items: List<*>,
        activity: SportsHubActivity,
        queryRef: ObjectRef<*>,
        onPick: Function1<*, *>
    ) {
        kind = 2
        second = rows
        third = items
        fourth = activity
        first = queryRef
        // onPick must be a Kotlin lambda object; any other Function1 implementation makes this
        // cast throw at construction.
        fifth = onPick as Lambda<*>
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (kind) {
            // Branch 0 does not pass s; the organiser filter only receives the EditText held in
            // fifth.
            0 -> ChannelOrganiserActivity.filterChannelList(
                first as ObjectRef<*>,
                second as ArrayList<*>,
                third as ListView,
                fourth as ChannelOrganiserActivity,
                fifth as EditText
            )
            1 -> {
                // A null s becomes an empty query here. The last argument to filterSettings is
                // always false from this watcher.
                val query = s?.toString() ?: ""
                SettingsHubActivity.filterSettings(
                    first as SettingsSearchState,
                    second as TextView,
                    third as RecyclerView,
                    fourth as SettingsHubActivity,
                    fifth as EditText,
                    query,
                    false
                )
            }
            // Branch 2 and the else branch call s.toString() directly, which yields the text
            // "null" if s is null, unlike branch 1.
            2 -> SportsHubActivity.filterEventRows(
                second as LinearLayout,
                third as List<*>,
                fourth as SportsHubActivity,
                first as ObjectRef<*>,
                fifth as Function1<*, *>,
                s.toString()
            )
            else -> EventChannelPicker.filterRows(
                first as LinearLayout,
                second as List<*>,
                third as SportsHubActivity,
                fourth as SportsEvent,
                fifth as EventPickerHost,
                s.toString()
            )
        }
    }
}
