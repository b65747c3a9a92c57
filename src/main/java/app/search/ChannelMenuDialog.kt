/*
 * Builds and shows a side panel of actions for one channel picked in search. show first reads the
 * channel's favourite status on the IO dispatcher and returns if the activity finished meanwhile.
 * It then builds a bold title over a scrolling list and adds each entry through addMenuItem.
 * Favourite and blocked labels come from state read once when the panel opens, so they do not
 * change while it stays open. Every entry shares one actionTaken ref and the dialog, and its click
 * goes through DialogConfirmClickListener with the entry's PRO flag.
 */
package app.search

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.addon.ui.FocusOnShowListener
import app.home.channels.DialogConfirmClickListener
import app.home.channels.KeyPressDialog
import app.home.channels.ScrollOnFocusListener
import app.tracking.ActionLambda
import app.tracking.MultiActionLambda
import app.ui.AppearanceHelper
import app.ui.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

internal object ChannelMenuDialog {
    /**
     * Appends one focusable, clickable row to container. The row text is the translated label,
     * tagged and dimmed when it needs PRO and isPro is false; its click is handed to
     * DialogConfirmClickListener and its focus changes to ScrollOnFocusListener.
     */
    fun addMenuItem(
        activity: SearchActivity,
        container: LinearLayout,
        isPro: Boolean,
        actionTaken: Ref.BooleanRef,
        dialog: KeyPressDialog,
        scrollView: ScrollView,
        label: String,
        proRequired: Boolean,
        feature: String,
        action: () -> Any?,
    ) {
        val item = TextView(activity)
        val translated = AppUiTranslator.translateText(activity, label)
        // Items that need PRO are marked and dimmed for users without it
        item.text = if (proRequired && !isPro) "$translated  [PRO]" else translated
        item.textSize = 15f
        item.setTextColor(Color.parseColor("#E0E0E0"))
        // Padding is given in dp and converted to pixels, 24dp at the sides and 14dp above and
        // below.
        item.setPadding(activity.dpToPx(24), activity.dpToPx(14), activity.dpToPx(24), activity.dpToPx(14))
        item.isFocusable = true
        item.isClickable = true
        if (proRequired && !isPro) item.alpha = 0.65f
        item.setBackgroundResource(R.drawable.item_normal)
        // The listener gets proRequired, isPro and the feature name, so access is decided on
        // click, not by hiding the row; action's return value is ignored.
        item.setOnClickListener(DialogConfirmClickListener(actionTaken, dialog, activity, proRequired, isPro, feature) { action() })
        // Focus changes go to ScrollOnFocusListener with both the scroll view and the list that
        // holds the row.
        item.onFocusChangeListener = ScrollOnFocusListener(scrollView, container)
        container.addView(item)
    }

    suspend fun show(activity: SearchActivity, channel: Channel) {
        val playlistId = channel.playlistId
        val streamId = channel.streamId

        val db = AppDatabase.getInstance(activity)
        // Favourites are keyed as "playlistId-streamId", so playlist 3 with stream 120 gives
        // "3-120".
        val favKey = "${playlistId}-${streamId}"
        // The database lookup runs on the IO dispatcher, and show resumes on its caller's context
        // afterwards.
        val isFav = withContext(Dispatchers.IO) {
            db.favouriteDao().isFavourite(favKey)
        }
        // The activity can finish while the lookup is suspended, and a dialog cannot be shown for
        // a finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return

        // These refs are passed into the dialog and the menu rows, so state set by one of them is
        // visible to the others.
        val actionTaken = Ref.BooleanRef()
        val keyPressTracker = Ref.BooleanRef().apply { element = true }
        val lastKeyPressed = Ref.LongRef()
        val dialog = KeyPressDialog(activity, keyPressTracker, lastKeyPressed, 1)

        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundColor(
            AppearanceHelper.resolveColorWithFallback(
                activity,
                R.attr.themeSurfaceDialog,
                Color.parseColor("#E612141A"),
            ),
        )

        val prefs = activity.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
        val storageId = streamId
        // A user-set name saved under ChannelNameStore.buildKey in the "channel_names" preferences
        // wins, and channel.name is used only when none is stored.
        val displayName = prefs.getString(ChannelNameStore.buildKey(playlistId, storageId), null) ?: channel.name

        val titleView = TextView(activity)
        titleView.text = displayName
        titleView.textSize = 16f
        titleView.setTextColor(Color.WHITE)
        titleView.setPadding(activity.dpToPx(24), activity.dpToPx(20), activity.dpToPx(24), activity.dpToPx(20))
        titleView.setBackgroundColor(Color.parseColor("#33000000"))
        titleView.setTypeface(null, Typeface.BOLD)
        container.addView(titleView)

        val scrollView = ScrollView(activity)
        // Zero height with weight 1 makes the scroll view fill all the height left under the
        // title.
        scrollView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER

        val menuList = LinearLayout(activity)
        menuList.orientation = LinearLayout.VERTICAL
        menuList.setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(16))
        scrollView.addView(menuList)
        container.addView(scrollView)

        dialog.apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            setContentView(container)
            window?.apply {
                // The window is 280dp wide and full height, anchored at the end edge, and dims
                // what is behind it to 0.6.
                setLayout(activity.dpToPx(280), ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.END)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.6f)
            }
        }

        // Blocked state and entitlement are read once here, and every row built below uses these
        // values.
        val cStore = ChannelStateStore(activity)
        val isBlocked = cStore.isBlocked(channel.streamId, channel.playlistId)
        val isPro = EntitlementManager(activity).isEntitlementValid()

        // Rows appear in the order they are added, and focus movement follows that order.
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, "Play channel", false, "Play channel", ChannelActionLambda(activity, channel, 4))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, "Go to channel in guide", false, "Go to channel in guide", ChannelActionLambda(activity, channel, 5))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.external_player), true, "External Player", ChannelActionLambda(activity, channel, 6))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.multiview_label), true, "Multiview", MultiviewLaunchLambda(activity, channel))
        // The label shows the opposite of the current favourite state, read before the dialog was
        // built.
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(if (isFav) R.string.remove_favourite else R.string.add_favourite), true, "Favourites", ChannelActionLambda(activity, channel, 7))

        val playlistIdLong = channel.playlistId
        // The group entry appears only for channels whose playlistId is greater than zero.
        if (playlistIdLong > 0L) {
            addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, "Add to group…", true, "Custom Groups", ChannelActionLambda(activity, channel, 8))
        }

        // The row toggles blocking, and MultiActionLambda receives the isBlocked value read when
        // the panel opened.
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(if (isBlocked) R.string.channel_state_unblock else R.string.channel_state_block), true, "Channel Blocking", MultiActionLambda(cStore, channel, isBlocked, activity, displayName))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.search_hide_channel), true, "Hide Channel", ActionLambda(cStore, channel, activity, displayName, 11))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.search_item_details), false, activity.getString(R.string.search_item_details), ChannelActionLambda(activity, channel, 2))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.rename_channel), true, "Rename Channel", ChannelActionLambda(activity, channel, 3))
        addMenuItem(activity, menuList, isPro, actionTaken, dialog, scrollView, activity.getString(R.string.artwork_logo_option), true, "Custom Channel Logo", SearchResultProvider(activity, channel, displayName))

        // The show listener is given the menu list, so it acts on the rows once the dialog
        // appears.
        dialog.setOnShowListener(FocusOnShowListener(menuList, 4))
        dialog.show()
        // This runs after show(), once the dialog's window has been set up.
        DialogHelper.configureDialogWindow(dialog, 0, 2)
    }
}
