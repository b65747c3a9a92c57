/*
 * Handles the confirm click of an add-to-group dialog by writing the selected channel pairs into
 * the target group's settings, saving the account change, closing the dialog, running the caller's
 * callback and showing a toast with the count.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.Toast
import java.util.LinkedHashSet
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore

class AddToGroupClickListener(
  private val selection: LinkedHashSet<Pair<Int, Int>>,
  private val context: Context,
  private val bulkAdd: Boolean,
  private val sourceId: Long,
  private val targetGroupId: String,
  private val dialog: BackKeyDialog,
  private val onAdded: () -> Unit,
  private val targetGroupName: String,
) : View.OnClickListener {
  override fun onClick(view: View?) {
    if (selection.isEmpty()) return
    val addedCount = selection.size
    val store = GroupSettingsStore(context)
    // Bulk mode hands the store the whole pairs, while otherwise only each pair's second value is
    // passed, in the set's insertion order.
    if (bulkAdd) {
      store.addStreamIds(sourceId = sourceId, groupId = targetGroupId, added = selection)
    } else {
      store.setManualOrder(
        sourceId = sourceId,
        groupId = targetGroupId,
        streamIds = selection.map { it.second },
      )
    }
    AccountSyncManager.saveAccountChange(context.applicationContext)
    dialog.dismiss()
    onAdded.invoke()
    Toast.makeText(
        context,
        "Added $addedCount channel${if (addedCount == 1) "" else "s"} to $targetGroupName",
        Toast.LENGTH_SHORT,
      )
      .show()
  }
}
