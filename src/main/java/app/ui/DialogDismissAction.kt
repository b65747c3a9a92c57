/*
 * Callback that dismisses the held dialog when invoked, first resetting the unknown-sources
 * permission flag when kind is 4.
 */
package app.ui

import android.app.Dialog
import kotlin.jvm.functions.Function0

import tv.mitalin.iptv.util.AppUpdater

class DialogDismissAction(
    val dialog: Dialog,
    val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any {
        if (kind == 4) AppUpdater.resetUnknownSourcesPermissionFlag()
        dialog.dismiss()
        return Unit
    }
}
