package app.settings

import android.app.Dialog
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * A dialog whose loading work runs in [scope]; the scope is cancelled when the dialog closes, so
 * nothing it started touches the dismissed views.
 */
internal class ScopedDialog(
    context: Context,
    private val scope: CoroutineScope,
    theme: Int,
) : Dialog(context, theme) {

    override fun dismiss() {
        scope.cancel()
        super.dismiss()
    }
}
