package app.ui

import android.app.Dialog
import app.coroutines.types.NoArgFunction
import app.model.UnitObject
import tv.mitalin.iptv.util.AppUpdater

class DialogDismissAction(
    val dialog: Dialog,
    val kind: Int,
) : NoArgFunction {
    override fun invoke(): Any {
        // Only kind 4 resets the updater. Every kind dismisses the dialog.
        if (kind == 4) AppUpdater.reset()
        dialog.dismiss()
        return UnitObject.INSTANCE
    }
}
