/*
 * Intercepts Back on a reorder dialog. When flag is set and buffer marks an entry as moving,
 * releasing Back clears that mark, refreshes the entry's row and the hint texts, and consumes the
 * event.
 */
package app.ui

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.CatalogOrderMerger

class DialogKeyListener(
    val flag: Boolean,
    val buffer: Ref.ObjectRef<String?>,
    val catalog: ArrayList<CatalogItem>,
    val adapterRef: Ref.ObjectRef<RecyclerView.Adapter<*>>,
    val countText: TextView,
    val statusText: TextView,
    val activity: PaletteColors,
    val ref: Ref.BooleanRef,
) : DialogInterface.OnKeyListener {

    override fun onKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (flag) {
            // True is returned only when an entry was being moved; otherwise the dialog handles Back as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            // buffer holds a normalized key, so each catalog key is normalized the
                            // same way before comparing, and the first match wins.
                            buffer.element?.let { key ->
                                buffer.element = null; var idx = -1; for ((i, cat) in catalog.withIndex()) { if (CatalogOrderMerger.normalizeCatalogKey(cat.key) == key) { idx = i; break } }
                                // If no entry matches, no row is refreshed but the hint is still
                                // updated; an adapter that was never set throws here.
                                if (idx >= 0) (adapterRef.element ?: throw UninitializedPropertyAccessException("lateinit property adapter has not been initialized")).notifyItemChanged(idx)
                                SupportUtils.updateReorderHint(catalog, countText, true, buffer, statusText, activity, ref, flag); return true
                            }
                        }
        }
        return false
    }
}
