/*
 * Shows a three-option menu for a catalog preview. The library entry is labelled Add or Remove
 * depending on whether the item is already saved. The menu is given a SaveMetaPreviewLambda built
 * from the same ids, the saved state and the compact flag.
 */
package app.vod

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class ShowItemOptionsAction(
    private val activity: VodBrowseActivity,
    private val preview: MetaPreview,
    private val primaryId: String,
    private val secondaryId: String,
    private val thirdId: String,
    private val source: CatalogItem?,
    private val compact: Boolean
) {
    suspend fun run() {
        // The library lookup runs on the IO dispatcher. thirdId plays no part in it and is only
        // passed on to the handler.
        val inLibrary = withContext(Dispatchers.IO) {
            app.vod.LibraryStateCheck(activity, primaryId, secondaryId).check()
        }
        val options = listOf(
            "Open Details",
            if (inLibrary) "Remove from Library" else "Add to Library",
            "Cancel"
        )
        // The dialog is anchored to the focused view, or to the row list when nothing has focus.
        val anchor: View = activity.currentFocus ?: activity.recyclerRows
        app.ui.DialogHelper.showChoiceDialog(
            activity,
            preview.name,
            options,
            0,
            anchor,
            app.vod.SaveMetaPreviewLambda(
                activity,
                preview,
                inLibrary,
                primaryId,
                secondaryId,
                thirdId,
                source,
                compact
            )
        )
    }
}
