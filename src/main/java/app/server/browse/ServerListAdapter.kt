/*
 * Shows the saved media servers as rows in a RecyclerView. onCreateViewHolder inflates item_server
 * and adds a "Sign in" button to it. onBindViewHolder fills in name, address and sign-in state,
 * then attaches ClickListener, KeyNavListener and SwitchListener, which pass the row's config back
 * through the five constructor callbacks. Row position decides whether move up and move down are
 * enabled.
 */
package app.server.browse

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.util.DisplayHelper

class ServerListAdapter(
    val onEnabledChanged: (MediaServerConfig, Boolean) -> Unit,
    val onMoveUp: (MediaServerConfig) -> Unit,
    val onMoveDown: (MediaServerConfig) -> Unit,
    val onSignIn: (MediaServerConfig) -> Unit,
    val onDelete: (MediaServerConfig) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Nothing here calls a notify method, so any code that edits this list must notify the adapter
     * itself.
     */
    val items = ArrayList<MediaServerConfig>()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val vh = holder as ServerViewHolder
        val config = items[i]
        vh.nameView.text = "${config.name} (${config.type.displayName})"
        // Disabled servers are dimmed to 45% but stay focusable so they can be turned back on.
        vh.nameView.alpha = if (config.enabled) 1.0f else 0.45f
        val prefix = if (config.username.isNotBlank()) config.username + " @ " else ""
        val authSuffix = if (config.accessToken.isBlank()) " \u00B7 Sign in required" else ""
        vh.urlView.text = prefix + config.baseUrl + authSuffix
        vh.urlView.visibility = View.VISIBLE
        // Rows are recycled, so the old listener is removed first. Otherwise setting isChecked
        // would call onEnabledChanged with the previous row's config.
        vh.enabledSwitch.setOnCheckedChangeListener(null)
        vh.enabledSwitch.isChecked = config.enabled
        vh.enabledSwitch.setOnCheckedChangeListener(SwitchListener(this, 0, config))
        // Clicking the options target toggles the switch, which fires SwitchListener and therefore
        // onEnabledChanged.
        vh.optionsTarget.setOnClickListener { vh.enabledSwitch.toggle() }
        vh.optionsTarget.setOnKeyListener(KeyNavListener(vh, 1))
        // The first row cannot move up and the last cannot move down, so a one-item list has both
        // disabled, shown at 35% alpha.
        val upEnabled = i > 0
        vh.moveUpButton.isEnabled = upEnabled
        vh.moveUpButton.alpha = if (i > 0) 1.0f else 0.35f
        vh.moveUpButton.setOnClickListener(ClickListener(this, config, 1))
        vh.moveUpButton.setOnKeyListener(KeyNavListener(vh, 2))
        val downEnabled = i < items.size - 1
        vh.moveDownButton.isEnabled = downEnabled
        vh.moveDownButton.alpha = if (downEnabled) 1.0f else 0.35f
        vh.moveDownButton.setOnClickListener(ClickListener(this, config, 2))
        vh.moveDownButton.setOnKeyListener(KeyNavListener(vh, 3))
        vh.detailView.isEnabled = true
        vh.detailView.alpha = 1.0f
        // detailView is the Sign in button, and index 3 falls into ClickListener's else branch,
        // which is onSignIn.
        vh.detailView.setOnClickListener(ClickListener(this, config, 3))
        vh.detailView.setOnKeyListener(KeyNavListener(vh, 4))
        vh.deleteButton.isEnabled = true
        vh.deleteButton.alpha = 1.0f
        vh.deleteButton.setOnClickListener(ClickListener(this, config, 0))
        vh.deleteButton.setOnKeyListener(KeyNavListener(vh, 0))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val appUpdateLoader = inflater.inflate(R.layout.item_server, parent, false)
        DisplayHelper.relayoutControlRow(appUpdateLoader)
        val refreshButton = appUpdateLoader.findViewById<TextView?>(R.id.move_down_button)
        val deleteButton = appUpdateLoader.findViewById<TextView>(R.id.delete_button)
        val density = appUpdateLoader.resources.displayMetrics.density
        // Sizes are converted from dp to pixels. At density 2.0 the button gets minWidth 152 px
        // and padding 24 px, and it copies the delete button's text colors.
        val apiClient = TextView(appUpdateLoader.context).apply {
            id = View.generateViewId()
            text = "Sign in"
            setTextColor(deleteButton.textColors)
            textSize = 13f
            gravity = Gravity.CENTER
            isSingleLine = true
            minWidth = (76 * density).toInt()
            val horizontalPadding = (12 * density).toInt()
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            setBackgroundResource(R.drawable.bg_btn_credential)
            isFocusable = true
            isFocusableInTouchMode = true
        }
        // Insert the "Sign in" button right before the delete button and wire focus around it.
        val parent2 = deleteButton.parent
        // If the delete button has no ViewGroup parent, the Sign in button is created but never
        // added to the row.
        val viewGroup = if (parent2 is ViewGroup) parent2 else null
        if (viewGroup != null) {
            // indexOfChild returns -1 when the view is not found, and maxOf turns that into 0.
            val position = maxOf(viewGroup.indexOfChild(deleteButton), 0)
            // These are LinearLayout params, so the row holding the delete button is expected to
            // be a LinearLayout. The button is 40 dp tall with an 8 dp start margin.
            val loader = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (40 * density).toInt()
            ).apply {
                marginStart = (8 * density).toInt()
            }
            viewGroup.addView(apiClient, position, loader)
            refreshButton?.nextFocusRightId = apiClient.id
            // When move down is missing, -1 (View.NO_ID) leaves left focus to the default search.
            apiClient.nextFocusLeftId = refreshButton?.id ?: -1
            apiClient.nextFocusRightId = deleteButton.id
            deleteButton.nextFocusLeftId = apiClient.id
        }
        return ServerViewHolder(appUpdateLoader, apiClient)
    }
}
