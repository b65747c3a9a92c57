/*
 * Lays out up to nine video tiles inside a stage area using fractional bounds. geometry stores the
 * cell map, shows or hides tiles, toggles compositing and then requests layout. onMeasure and
 * onLayout both recompute the stage size with the same TV test, so tile sizes and positions agree.
 */
package tv.mitalin.iptv.ui.multiview

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.util.UnstableApi

/**
 * The video surface area: nine identical tiles under one parent. [geometry]
 * sets which tiles show and their bounds as fractions of the stage. On TV
 * devices the stage is a centred sixteen-nine area; elsewhere it fills the view.
 */
@UnstableApi
internal class MultiviewStage(context: Context) : ViewGroup(context) {
    /**
     * Tiles are indexed 0 to 8, created and added as children once, in index order.
     */
    val tiles: List<MultiviewTile> = List(9) { index ->
        MultiviewTile(context, index).also { addView(it) }
    }

    /**
     * Maps tile index to bounds as fractions of the stage; tiles without an entry are neither
     * measured nor laid out.
     */
    var cells: Map<Int, TileBounds> = emptyMap()
        private set

    /** Shows only the tiles in [value] and updates their compositing; true if
     *  any tile's [MultiviewTile.composited] returned true. */
    fun geometry(value: Map<Int, TileBounds>, allowComposite: Boolean): Boolean {
        cells = value
        var anyComposited = false
        tiles.forEach { tile ->
            tile.visibility = if (tile.index in value) View.VISIBLE else View.GONE
            // Every tile, hidden ones included, is told whether to composite; a single cell always
            // passes false, whatever allowComposite is.
            if (tile.composited(allowComposite && value.size > 1)) anyComposited = true
        }
        requestLayout()
        return anyComposited
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val tv = context.getSystemService(Context.UI_MODE_SERVICE)
            .let { it as? android.app.UiModeManager }
            ?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            || context.packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
        val stageWidth = if (tv) {
            // On TV the stage is the largest sixteen-nine area that fits: at 1920 by 1200,
            // min(1920, 2133.3) gives 1920 wide and 1080 high.
            minOf(availableWidth.toFloat(), availableHeight * 16f / 9f)
        } else {
            availableWidth.toFloat()
        }
        val stageHeight = if (tv) stageWidth * 9f / 16f else availableHeight.toFloat()
        tiles.forEach { tile ->
            val b = cells[tile.index] ?: return@forEach
            tile.measure(
                MeasureSpec.makeMeasureSpec(((b.right - b.left) * stageWidth).toInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(((b.bottom - b.top) * stageHeight).toInt(), MeasureSpec.EXACTLY),
            )
        }
        // The view itself takes the full available size; only the tiles use the stage dimensions.
        setMeasuredDimension(availableWidth, availableHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val tv = context.getSystemService(Context.UI_MODE_SERVICE)
            .let { it as? android.app.UiModeManager }
            ?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            || context.packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
        val stageWidth = if (tv) minOf(width.toFloat(), height * 16f / 9f) else width.toFloat()
        val stageHeight = if (tv) stageWidth * 9f / 16f else height.toFloat()
        // Centres the stage: at 1920 by 1200 the offset is 0 horizontally and 60 vertically, so a
        // cell from top 0.5 to bottom 1 spans 600 to 1140.
        val offsetX = if (tv) (width - stageWidth) / 2f else 0f
        val offsetY = if (tv) (height - stageHeight) / 2f else 0f
        tiles.forEach { tile ->
            val b = cells[tile.index] ?: return@forEach
            tile.layout(
                (offsetX + b.left * stageWidth).toInt(), (offsetY + b.top * stageHeight).toInt(),
                (offsetX + b.right * stageWidth).toInt(), (offsetY + b.bottom * stageHeight).toInt(),
            )
        }
    }
}
