package app.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class TileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Both ids must exist in the inflated layout, or findViewById returns null and the non-null
     * property throws.
     */
    val logoView: ImageView = view.findViewById(R.id.tile_logo)
    val nameView: TextView = view.findViewById(R.id.tile_name)

    init {
        // Compact mobile layout (only when not a real TV device)
        val ctx = view.context
        val um = ctx.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
        val isTv = um?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) {
            // With focusableInTouchMode off, a tap clicks at once instead of first taking focus
            // and setting off the focus enlargement.
            view.isFocusableInTouchMode = false
            val displayMetrics = ctx.resources.displayMetrics
            val density = displayMetrics.density
            // Scale tile to ~74×42dp (compact list)
            val lp = view.layoutParams
            // Params are null when the view was inflated without a parent, and then the size
            // change is skipped.
            if (lp != null) {
                // The dp values convert to pixels with truncation; e.g. density 2.0 gives 148x84
                // px.
                lp.width = (74 * density).toInt()
                lp.height = (42 * density).toInt()
                if (lp is ViewGroup.MarginLayoutParams) {
                    lp.marginEnd = (6 * density).toInt()
                }
                // Reassigning the params makes the view request a new layout.
                view.layoutParams = lp
            }
            // Smaller padding inside each tile
            val pad = (6 * density).toInt()
            val padV = (3 * density).toInt()
            view.setPadding(pad, padV, pad, padV)
            // Smaller name text
            nameView.textSize = 9.5f
            nameView.maxLines = 1
            // The top margin is set only if the name's params support margins.
            val nameLp = nameView.layoutParams as? ViewGroup.MarginLayoutParams
            if (nameLp != null) {
                nameLp.topMargin = (2 * density).toInt()
                nameView.layoutParams = nameLp
            }
        }
    }
}
