/*
 * Builds and binds the rows of a logo picker list, where each row shows one candidate's logo,
 * channel name and playlist line. The list is read through the shared itemsRef on every call
 * instead of being held as a copy, so code that replaces itemsRef.element must then notify the
 * adapter, as LogoSearchContinuation does. onCreateViewHolder assembles each row in code and hands
 * its icon and text views to a SelectionViewHolder. onBindViewHolder then fills those views,
 * starts an image load and attaches click and key listeners built from the constructor values.
 */
package app.ui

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
import app.kotlin.SupportUtils
import coil.request.ImageRequest
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.LogoCandidate
import tv.mitalin.iptv.data.model.Channel
import app.ui.LayoutFactory

class LogoAdapter(
    val context: HostActivity,
    val dp: (Int) -> Int,
    val useResourceBackground: Boolean,
    val fillColor: Int,
    val hasSideMargins: Boolean,
    val iconHolder: LogoBackgroundChoice,
    val itemsRef: Ref.ObjectRef<List<LogoCandidate>>,
    val textColor: Int,
    val channel: Channel,
    val dialog: Dialog,
    val selectionCallback: DismissAction,
    val searchField: EditText,
) : RecyclerView.Adapter<SelectionViewHolder>() {
    /**
     * The count comes from the current itemsRef.element, so it follows whichever list was last
     * stored there.
     */
    override fun getItemCount(): Int = itemsRef.element.size

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        // Indexing with get means the position must fall inside the current list; a stale position
        // after the list was swapped without a notify call would throw.
        val item = itemsRef.element[position]
        holder.title.text = item.channelName
        // For example, a candidate from another playlist named Sports gets "Other playlist ·
        // Sports", while one from the current playlist gets just "Sports".
        val subtitle = if (item.isOtherPlaylist) "Other playlist · ${item.playlistName}" else item.playlistName
        holder.subtitle.text = subtitle
        // Entries from other playlists use the highlight colour, the rest a neutral grey.
        holder.subtitle.setTextColor(if (item.isOtherPlaylist) textColor else Color.parseColor("#9CA3AF"))

        // The placeholder and the error image are both the channels icon, so a row shows that icon
        // while its logo loads and keeps it if the URL fails.
        val imageLoader = SupportUtils.getImageLoader(context)
        val request = ImageRequest.Builder(holder.icon.context)
            .data(item.logoUrl)
            .target(holder.icon)
            .crossfade(false)
            .placeholder(R.drawable.ic_channels)
            .error(R.drawable.ic_channels)
            .build()
        imageLoader.enqueue(request)

        // The click listener receives the channel, the tapped candidate, the dialog and the
        // callback, along with the fixed value 0.
        holder.itemView.setOnClickListener(ViewActionListener(context, channel, item, dialog, selectionCallback, 0))
        // The key listener receives this row's position and the search field, so key handling can
        // depend on where the row sits in the list.
        holder.itemView.setOnKeyListener(SearchKeyListener(useResourceBackground, position, searchField))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER_VERTICAL
        root.minimumHeight = dp(56).toInt()
        root.setPadding(dp(12).toInt(), dp(8).toInt(), dp(12).toInt(), dp(8).toInt())
        // Focusable is needed so the row can take focus; Android only delivers key events to the
        // key listener of a focused view.
        root.isFocusable = true
        root.isClickable = true
        // The first branch uses a drawable resource; the second builds a rounded fill in fillColor
        // with a 12 dp corner radius.
        if (useResourceBackground) {
            root.setBackgroundResource(R.drawable.bg_player_control)
        } else {
            val drawable = GradientDrawable().apply {
                setColor(fillColor)
                cornerRadius = dp(12).toInt().toFloat()
            }
            // The helper receives the same drawable twice, along with a 1 dp stroke width and the
            // row itself.
            LayoutFactory.applyStrokedBackground("#20FFFFFF", drawable, dp(1).toInt(), root, drawable)
        }
        root.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(6).toInt()
            // Every row gets 6 dp below it, but side margins of 3 dp only when hasSideMargins is
            // set.
            if (hasSideMargins) {
                marginStart = dp(3).toInt()
                marginEnd = dp(3).toInt()
            }
        }

        val icon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            val iconPadding = dp(4).toInt()
            setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            AppearanceHelper.setLogoStyle(this, iconHolder)
            layoutParams = LinearLayout.LayoutParams(dp(44).toInt(), dp(44).toInt()).apply {
                marginEnd = dp(12).toInt()
            }
        }

        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val title = TextView(context).apply {
            textSize = 15f
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val subtitle = TextView(context).apply {
            textSize = 12f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        textColumn.addView(title)
        textColumn.addView(subtitle)

        root.addView(icon)
        // Width 0 with weight 1 gives the text column whatever is left after the 44 dp icon and
        // its 12 dp margin, so long names are cut off by the single-line END ellipsis.
        root.addView(
            textColumn,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The holder keeps direct references to the three views, so binding never has to search
        // the row for them.
        return SelectionViewHolder(root, icon, title, subtitle)
    }
}
