/*
 * Shows the logo candidates for one channel inside a dialog, one row per candidate. The list lives
 * in the shared itemsProvider reference and is read on every count and bind, so whoever replaces
 * its element must then notify this adapter. onCreateViewHolder builds each row in code as a logo,
 * a title and a subtitle. onBindViewHolder fills that row, starts a Coil image load, and attaches
 * new click and key listeners tied to that candidate and position.
 */
package app.ui

import app.host.HostActivity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ExternalLogoCandidate
import tv.mitalin.iptv.data.model.Channel

class ChannelAdapter(private val context: HostActivity, private val dpSizer: (Int) -> Int, private val isPlain: Boolean, private val accentColor: Int, private val showMargins: Boolean, private val imageSizing: LogoBackgroundChoice, private val itemsProvider: Ref.ObjectRef<List<ExternalLogoCandidate>>, private val textColor: Int, private val channel: Channel, private val dialog: Dialog, private val clickAction: () -> Unit, private val titleView: TextView, private val subtitleView: TextView, private val keyInput: EditText) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // Reads the reference on each call, so the count follows whatever list the reference
        // currently holds.
        return itemsProvider.element.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always holds, because onCreateViewHolder only ever returns a
        // SelectionViewHolder.
        val item = holder as SelectionViewHolder
        val candidate = itemsProvider.element[position]
        item.title.text = candidate.displayName
        val group = candidate.group
        val hasGroup = group.isNotBlank()
        val sourceName = candidate.sourceName
        // With a source "List A" and a group "News" the subtitle reads "List A · News". With a
        // blank group it is just the source name, drawn in a fixed colour instead of textColor.
        val text = if (hasGroup) "$sourceName · $group" else sourceName
        item.subtitle.also { view ->
            view.text = text
            view.setTextColor(if (hasGroup) textColor else Color.parseColor("#9CA3AF"))
        }
        // Placeholder and error use the same drawable, so a missing or failing logo URL still
        // leaves the row showing the placeholder.
        Coil.imageLoader(context).enqueue(ImageRequest.Builder(item.icon.context).data(candidate.logoUrl).target(item.icon).apply {
            crossfade(false)
            placeholder(R.drawable.ic_channel_placeholder)
            error(R.drawable.ic_channel_placeholder)
        }.build())
        // Both listeners are set again on every bind, so a recycled row never keeps the previous
        // candidate or position.
        holder.itemView.setOnClickListener(ViewActionListener(context, channel, candidate, dialog, clickAction, 1))
        // The arguments fill NavKeyListener's wideLayout, navEnabled and columnIndex with
        // showMargins, isPlain and position. When isPlain is set, DPAD Up on row 0 (or on rows 0
        // and 1 when showMargins is set) moves focus to titleView, subtitleView or keyInput.
        holder.itemView.setOnKeyListener(NavKeyListener(showMargins, isPlain, position, titleView, subtitleView, keyInput))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val hostContext = context
        val itemContainer = LinearLayout(hostContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Sizes go through dpSizer, so 56 here is a minimum row height in dp and not in
            // pixels.
            minimumHeight = dpSizer.invoke(56).toInt()
            setPadding(dpSizer.invoke(12).toInt(), dpSizer.invoke(8).toInt(), dpSizer.invoke(12).toInt(), dpSizer.invoke(8).toInt())
            isFocusable = true
            isClickable = true
            // Plain mode uses a selector resource. Otherwise the row gets a rounded fill in
            // accentColor with a 1 dp outline.
            if (isPlain) {
                setBackgroundResource(R.drawable.plain_list_item_selector)
            } else {
                val bg = GradientDrawable().apply {
                    setColor(accentColor)
                    this.cornerRadius = dpSizer.invoke(12).toFloat()
                    setStroke(dpSizer.invoke(1).toInt(), Color.parseColor("#20FFFFFF"))
                }
                background = bg
            }
            val margin = dpSizer.invoke(6).toInt()
            // RecyclerView.LayoutParams is needed because the parent is the RecyclerView. A 6 dp
            // bottom margin spaces the rows, and 3 dp side margins are added only when showMargins
            // is set.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = margin
                if (showMargins) {
                    marginStart = dpSizer.invoke(3).toInt()
                    marginEnd = dpSizer.invoke(3).toInt()
                }
            }
        }
        val icon = ImageView(hostContext).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            val pad = dpSizer.invoke(4).toInt()
            setPadding(pad, pad, pad, pad)
            AppearanceHelper.setLogoStyle(this, imageSizing)
        }
        // The logo is a fixed 44 dp square with a 12 dp gap before the text.
        itemContainer.addView(icon, LinearLayout.LayoutParams(dpSizer.invoke(44).toInt(), dpSizer.invoke(44).toInt()).apply {
            marginEnd = dpSizer.invoke(12).toInt()
        })
        val textContainer = LinearLayout(hostContext).apply {
            orientation = LinearLayout.VERTICAL
        }
        val title = TextView(hostContext).apply {
            setTextSize(15.0f)
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // No colour is set here, because onBindViewHolder picks the subtitle colour on each bind.
        val subtitle = TextView(hostContext).apply {
            setTextSize(12.0f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        textContainer.addView(title)
        textContainer.addView(subtitle)
        // A zero width with weight 1 lets the text column take the rest of the row, so long titles
        // are ellipsized instead of pushing the row wider.
        itemContainer.addView(textContainer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        return SelectionViewHolder(itemContainer, icon, title, subtitle)
    }
}
