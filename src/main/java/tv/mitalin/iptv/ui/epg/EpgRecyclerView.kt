/*
 * A RecyclerView whose drawing override passes straight to the base implementation, adding no
 * behaviour of its own.
 */
package tv.mitalin.iptv.ui.epg

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class EpgRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }
}
