/*
 * Invoking it only dismisses the dialog it holds.
 */
package app.settings

import app.home.channels.ActivityRef

class ForwardAction(val dialog: ActivityRef, val variant: Int) : () -> Unit {
  override fun invoke() {
    dialog.dismiss();
  }
}
