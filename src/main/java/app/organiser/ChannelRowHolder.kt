/*
 * Builds, in code, the view for one row of the channel organiser list and wires its buttons back
 * to the activity. The hide and more-actions lambdas read item on each click, so binding must set
 * item for those buttons to act. The top row holds the check box, icon, title, subtitle and three
 * buttons, and actionsContainer below it receives extra option buttons through addOption. Tapping
 * the row toggles expansion, and a long press on the row or the drag handle starts a drag.
 */
package app.organiser

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.home.channels.RowSelectionLambda
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal class ChannelRowHolder(val activity: ChannelOrganiserActivity) : RecyclerView.ViewHolder(LinearLayout(activity)) {
    /**
     * Holds the bound row, or null before binding, in which case the row-button lambdas do
     * nothing.
     */
    var item: OrganiserRow? = null
    var query: String? = null
    val root: LinearLayout = itemView as LinearLayout
    val actionRow: LinearLayout = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * Not clickable or focusable, so taps and focus go to the row itself and the check box only
     * shows state.
     */
    val checkBox: CheckBox = CheckBox(activity).apply { isClickable = false; isFocusable = false }
    val icon: ImageView = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3))
    }
    val titleView: TextView = activity.createLabel("", textSize = 15f).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(null, Typeface.BOLD)
    }
    val subtitleView: TextView = activity.createLabel("", activity.mutedColor, 12f).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    val actionsContainer: LinearLayout = LinearLayout(activity).apply { gravity = Gravity.END }
    /**
     * Assigned in init because their listeners capture this holder.
     */
    val dragButton: ImageButton
    val hideButton: ImageButton

    init {
        root.orientation = LinearLayout.VERTICAL
        root.background = activity.makePanelBackground()
        root.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(4))
        root.isClickable = true
        root.isFocusable = true
        // With focus in touch mode off, a first tap clicks the row instead of only focusing it.
        root.isFocusableInTouchMode = false
        root.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = activity.dp(8)
        }

        hideButton = createActionButton("Hide", R.drawable.ic_hide, ChannelActionLambda(0, this, activity))
        // Its click action does nothing, so the handle only acts on a long press.
        dragButton = createActionButton("Hold and drag to reorder", R.drawable.ic_drag_handle, NoOpAction.INSTANCE_HIDE).apply {
            setOnLongClickListener { button ->
                // Long-pressing the handle starts dragging this row.
                button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                activity.startChannelDrag(holder = this@ChannelRowHolder, draggedView = root, handleView = button)
                true
            }
        }

        root.addView(
            actionRow,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        actionRow.addView(
            checkBox,
            LinearLayout.LayoutParams(activity.dp(40), activity.dp(44)),
        )
        actionRow.addView(
            icon,
            LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)),
        )
        actionRow.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleView)
                addView(subtitleView)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = activity.dp(8)
            },
        )
        actionRow.addView(hideButton)
        actionRow.addView(createActionButton("More actions", R.drawable.ic_more_actions, ChannelActionLambda(1, this, activity)))
        actionRow.addView(dragButton)

        root.addView(
            actionsContainer,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )

        root.setOnClickListener { activity.toggleExpanded(this) }
        // Returning true consumes the long press, so the click listener does not also fire.
        root.setOnLongClickListener {
            activity.startChannelDrag(holder = this, draggedView = root, handleView = root)
            true
        }
    }

    private fun createActionButton(
        label: String,
        resId: Int,
        action: () -> Any?,
    ): ImageButton = ImageButton(activity).apply {
        setImageResource(resId)
        imageTintList = ColorStateList.valueOf(activity.mutedColor)
        contentDescription = label
        background = activity.makePanelBackground(0)
        setPadding(activity.dp(11), activity.dp(11), activity.dp(11), activity.dp(11))
        isFocusable = true
        isFocusableInTouchMode = false
        layoutParams = LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))
        // The action's result is ignored, and only its side effect matters.
        setOnClickListener { action() }
    }

    /**
     * Appends to actionsContainer without removing buttons added earlier.
     */
    fun addOption(
        item: OrganiserRow,
        activity: ChannelOrganiserActivity,
        resId: Int,
        text: String,
        kind: Int,
        enabled: Boolean,
    ) {
        // The content description joins the action text and the row title, so text "Move up" on a
        // row titled "Sports" gives "Move up Sports".
        actionsContainer.addView(createActionButton("$text ${item.rowTitle}", resId, RowSelectionLambda(activity, item, kind)).apply {
            // Stays disabled while the activity is saving, even when the caller passes enabled,
            // and disabled buttons are drawn at quarter opacity.
            isEnabled = enabled && !activity.saving
            alpha = if (isEnabled) 1f else 0.25f
        })
    }
}
