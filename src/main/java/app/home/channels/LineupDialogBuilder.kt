/*
 * Shows the settings sheet of one home group in a responsive dialog and acts as the ActivityRef
 * through which the sheet reaches the activity and the group. showGroupOptionsDialog builds a
 * column with a title and a container and creates the GroupSettingsSheet. The dialog, the sheet
 * and the back handler share the page stack, the scroll positions and the render reference, which
 * are filled in before the dialog opens. The sheet renders its first page once invoked.
 */
package app.home.channels

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.settings.GroupRef
import app.settings.GroupSettingsSheet
import app.settings.ResponsiveDialog
import app.settings.SettingsViewFactory
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * "Group options" of one home group ([sourceKey] of playlist [playlistId]): the group's settings
 * sheet in a dialog. The sheet's rows reach the group through this object, and invoking it
 * (after a setting changed) runs [onChanged] and reloads the home's groups and rows.
 */
internal class LineupDialogBuilder(
    override val activity: TvHomeActivity,
    override val playlistId: Long,
    override val sourceKey: String,
    override val groupName: String,
    private val store: GroupSettingsStore,
    @Suppress("unused") private val pinManager: ParentalPinStore,
    private val onChanged: () -> Unit,
) : ActivityRef {

    /** The home category of the group; the favourites pin for the favourites group. */
    override val category: Category
        get() = activity.viewModel.currentCategories().firstOrNull {
            // The favourites group matches the favourites pin. Any other group matches on playlist
            // and on originalCategoryId, or on categoryId when that is blank. With no match, a
            // bare Category is built from the constructor values.
            if (sourceKey == "__favourites__") it.isFavouritesPin
            else it.playlistId == playlistId && it.originalCategoryId.ifBlank { it.categoryId } == sourceKey
        } ?: Category(categoryId = sourceKey, categoryName = groupName, playlistId = playlistId)

    /**
     * The caller's callback runs first, then the activity reloads its channels.
     */
    override fun invoke() {
        onChanged()
        activity.loadChannels()
    }

    fun showGroupOptionsDialog() {
        // pages and positions are stacks shared by the dialog, the sheet and navigateBack. Pages
        // hold the sheet's page ids and positions the matching scroll positions.
        val pages = ArrayDeque<Int>()
        val positions = ArrayDeque<Int>()
        // The render and back references start empty so that the dialog and the sheet can be built
        // before either lambda exists. They are set below, before the dialog is shown.
        val renderRef = Ref.ObjectRef<() -> Any?>()
        val backHandler = Ref.ObjectRef<() -> Unit>()
        val dialog = ResponsiveDialog(activity, true, pages, backHandler, R.style.Theme_Mitalin_Dialog)
        // The padding is given in dp and scaled by density. At density 2.0 the 16 dp sides become
        // 32 px.
        val density = activity.resources.displayMetrics.density
        val title = TextView(activity).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
        }
        val container = FrameLayout(activity)
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.panel_emph_bg)
            addView(title)
            addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(column)
        // The last argument is true when the resolved category has no playlist, for example the
        // favourites pin.
        val group = GroupRef(playlistId, sourceKey, groupName, category.categoryId, category.playlistId == null)
        val sheet = GroupSettingsSheet(
            store, group, title, pages, activity.isTelevision(), activity, TvHomeCallbacks(activity, 14),
            container, this, renderRef, positions, dialog, activity.playlistSettings, Ref.BooleanRef(),
            activity.lifecycleScope, activity,
        )
        // This must be set before the sheet is invoked or the back handler runs, since both render
        // through renderRef.
        renderRef.element = sheet
        backHandler.element = { SettingsViewFactory.navigateBack(pages, positions, container, renderRef, true) }
        // The dialog is shown before the sheet renders, and the sheet then fills the container
        // with its first page.
        dialog.show()
        sheet.invoke()
    }
}
