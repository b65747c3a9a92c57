package app.remote

import android.view.View
import android.widget.TextView

/** Shows whether the target TV answers: [labelText] names the state, [view] dims while offline. */
class LabelUpdateAction(private val view: View, private val labelText: TextView) : suspend (RemoteStatus?) -> Unit {
    override suspend fun invoke(value: RemoteStatus?) {
        labelText.text = if (value == null) "TV offline or in standby" else "Connected to ${value.deviceName}"
        view.alpha = if (value == null) 0.5f else 1f
    }
}
