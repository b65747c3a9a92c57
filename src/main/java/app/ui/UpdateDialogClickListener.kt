/*
 * Handles three banner clicks chosen by mode: mode 0 builds and shows a release-notes dialog with
 * Close and Update now buttons, mode 1 starts a banner update check, and any other mode dismisses
 * the banner. Dismissal stores the current updateKey under ignored_version_key in shared
 * preferences, then clears update and showBanner in AppUpdater's state flow. owner.installDialog
 * keeps the dialog opened by mode 0.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.update
import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.AppUpdater
import tv.mitalin.iptv.util.DisplayHelper

class UpdateDialogClickListener(
    val owner: UpdateBanner,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            // Without update info there is nothing to show, so the click does nothing.
            0 -> { val result = owner.info?.update ?: return
                            // Any earlier dialog is closed first and installDialog is set to the
                            // new one below, so this path leaves at most one open.
                            owner.installDialog?.dismiss()
                            val act = owner.activity
                            val dialog = Dialog(act, R.style.Theme_Mitalin_Dialog)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            val sheet = LinearLayout(act).apply {
                                orientation = LinearLayout.VERTICAL
                                setBackgroundResource(R.drawable.update_border)
                                setPadding(owner.dp(24), owner.dp(22), owner.dp(24), owner.dp(20))
                            }
                            sheet.addView(TextView(act).apply {
                                text = "What's new in Mitalin v${result.serverVersionName}"
                                textSize = 17f
                                setTextColor(Color.WHITE)
                                setTypeface(null, Typeface.BOLD)
                            })
                            sheet.addView(ScrollView(act).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                ).also {
                                    it.topMargin = owner.dp(12)
                                    it.bottomMargin = owner.dp(18)
                                }
                                addView(TextView(act).apply {
                                    // Blank notes are replaced by a generic line.
                                    text = result.releaseNotes.ifBlank { "Bug fixes and performance improvements." }
                                    textSize = 14f
                                    setTextColor(Color.parseColor("#D1D5DB"))
                                    setLineSpacing(0f, 1.25f)
                                })
                            })
                            val buttons = LinearLayout(act).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.END
                            }
                            val closeBtn = owner.createTextButton("Close", primary = false) { dialog.dismiss() }
                            val updateBtn = owner.createTextButton("Update now", primary = true) {
                                dialog.dismiss()
                                // The dialog closes before the download starts, with
                                // RefreshCallbackLambda in mode 0 passed as the callback argument.
                                AppUpdater.startDownload(act, RefreshCallbackLambda(owner, 0))
                            }
                            buttons.addView(closeBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, owner.dp(40)).also { it.marginEnd = owner.dp(10) })
                            buttons.addView(updateBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, owner.dp(40)))
                            sheet.addView(buttons)
                            dialog.setContentView(sheet)
                            dialog.window?.apply {
                                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                // Touch devices get 460dp on a TV, otherwise 460dp capped by
                                // screen width minus 32dp and at least 1px, e.g. a 360dp-wide
                                // screen gives 328dp; non-touch devices get a fixed 480dp.
                                val w = if (owner.isTouchDevice) {
                                    if (DisplayHelper.isTelevision(act)) DisplayHelper.dpToPx(act, 460)
                                    else min(DisplayHelper.dpToPx(act, 460), max(1, DisplayHelper.getScreenWidth(act) - DisplayHelper.dpToPx(act, 32)))
                                } else owner.dp(480)
                                setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
                                setGravity(Gravity.CENTER)
                            }
                            // Once shown, focus goes to Update now on non-touch devices.
                            dialog.setOnShowListener(FocusOnShowListener(owner, updateBtn, 1))
                            owner.installDialog = dialog
            dialog.show() }
            1 -> AppUpdater.startBannerCheck(owner.activity)
            else -> {
                // When focus is inside the banner, focusLostCallback gets anchorView before the
                // banner is hidden.
                if (owner.isFocusInside()) owner.focusLostCallback(owner.anchorView)
                val context = owner.activity
                val bannerState = AppUpdater._state
                val ignoredKey = bannerState.value.updateKey
                // A null or blank key is not stored, so any previously saved key stays; apply
                // writes asynchronously.
                if (ignoredKey != null && !ignoredKey.isBlank()) {
                    context.applicationContext.getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE).edit()
                        .putString("ignored_version_key", ignoredKey).apply()
                }
                // Hide the banner while keeping the rest of the state
                bannerState.update { it.copy(showBanner = false, update = null) }
            }
        }
    }
}
