/*
 * Builds and shows a channel's logo dialogs, choosing by kind between a form for typing a logo URL
 * and a searchable picker over cached playlists. Both flows wrap the caller's dialog and action in
 * a DismissAction and pass it to the save handlers. The URL form gives a text watcher and its
 * dismiss listener the same main-thread handler and the same pending Runnable reference. The
 * picker shares one items list, one searched flag and one job holder between its adapter, search
 * watcher and show listener, and cancels the held job when the picker closes.
 */
package app.ui

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.cast.MultiActionDismissListener


import app.player.DismissCallbackListener
import app.remote.DpToPxConverter
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.LogoCandidate
import app.settings.ChannelDialogs
import app.tracking.DispatchLambda2
import app.ui.LayoutFactory
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameMatcher
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Runs one of two logo flows on the host activity: kind 0 opens a dialog for typing a logo URL,
 * any other kind opens a picker over cached playlists. Both paths return Unit.
 */
class LogoDialogAction(
    val activity: HostActivity,
    val channel: Channel,
    val url: String,
    val dialog: Dialog,
    val action: () -> Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Returns Unit on every path, including the early returns taken when the activity is finishing
     * or destroyed.
     */
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                // Enter a logo URL by hand, with a preview of the image.
                val actionAfterSuccess = DismissAction(dialog, action)
                // A dialog cannot be shown on a finishing or destroyed activity, so the flow stops
                // here. The DismissAction built above is then never used.
                if (activity.isFinishing || activity.isDestroyed) return Unit
                // Used here to read the current logo and passed on to the save handlers.
                val cache = PlaylistRefreshStore(activity)
                // The fixed colour is the fallback passed in case the theme's accent cannot be
                // resolved.
                val accentColour = AppearanceHelper.resolveThemeColor(activity, R.attr.themeAccent, Color.parseColor("#00E5FF"))
                // The safe cast gives null if the service is missing, and the feature checks then
                // decide.
                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // TV: television UI mode, or a leanback / television device.
                val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.let {
                        // A device counts as TV if it has either feature, even when the UI mode is
                        // not television.
                        it.hasSystemFeature("android.software.leanback") ||
                            it.hasSystemFeature("android.hardware.type.television")
                    }
                // Called below with dp counts to get pixel sizes, e.g. paddingPx(56) for the
                // preview's side.
                val paddingPx = DpToPxConverter(activity, 8)
                val playlist = channel
                // The stored logo is kept only if validLogoOrNull accepts it; otherwise it becomes
                // an empty string, which leaves the field blank and shows the placeholder.
                val existingLogo = cache.getLocalLogo(playlist.streamId, playlist.playlistId)
                    ?.takeIf { ChannelHelper.validLogoOrNull(it) != null }.orEmpty()
                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, paddingPx(6), 0, paddingPx(6))
                }
                // This row holds the logo preview beside the status text.
                val preview = LayoutFactory.createRow(activity, 0, 16).apply {
                    setPadding(0, 0, 0, paddingPx(10))
                }
                val logoView = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    val padding = paddingPx(6)
                    setPadding(padding, padding, padding, padding)
                }
                // The preview uses the logo style from the saved appearance settings.
                AppearanceHelper.setLogoStyle(logoView, AppearanceHelper.loadAppearance(activity).logos)
                preview.addView(
                    logoView,
                    LinearLayout.LayoutParams(paddingPx(56), paddingPx(56)).apply {
                        marginEnd = paddingPx(12)
                    },
                )
                val statusView = TextView(activity).apply {
                    text = "Enter an http:// or https:// image URL"
                    textSize = 13f
                    setTextColor(Color.parseColor("#9CA3AF"))
                }
                // Zero width with weight 1 lets the status text fill the width left beside the
                // 56dp logo.
                preview.addView(
                    statusView,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                container.addView(preview)
                val input = EditText(activity).apply {
                    setText(existingLogo)
                    // Puts the cursor after the prefilled URL.
                    setSelection(existingLogo.length)
                    hint = "https://example.com/logo.png"
                    setSingleLine(true)
                    // Requests a URI keyboard for the single-line field.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    setTextColor(Color.WHITE)
                    setHintTextColor(Color.parseColor("#7E8A92"))
                    textSize = 14f
                    // On TV the field gets the shared field background and extra padding.
                    if (isTv) {
                        setBackgroundResource(R.drawable.bg_field)
                        setPadding(paddingPx(12), paddingPx(12), paddingPx(12), paddingPx(12))
                    }
                }
                container.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                val mainHandler = Handler(Looper.getMainLooper())
                // The watcher and the dismiss listener share this reference, so the listener
                // reaches whatever Runnable the watcher last stored.
                val pendingRunnable = ObjectRef<Runnable?>()

                // An existing logo is previewed at once; with none, the placeholder shows until
                // text is typed.
                if (existingLogo.isNotEmpty()) {
                    LogoDialogs.loadPreview(accentColour, logoView, statusView, activity, existingLogo)
                } else {
                    logoView.setImageResource(R.drawable.ic_logo_placeholder)
                }
                input.addTextChangedListener(
                    LogoPreviewTextWatcher(pendingRunnable, mainHandler, logoView, statusView, activity, accentColour),
                )
                // TV uses ChannelDialogs' custom dialog with ChannelActionLambda as the save
                // action; other devices use an AlertDialogBuilder dialog.
                if (isTv) {
                    val tvDialog = ChannelDialogs.showCustomDialog(
                        activity,
                        activity.getString(R.string.set_logo_url_action) + ": " + url,
                        container,
                        activity.getString(R.string.save),
                        activity.getString(R.string.cancel),
                        input,
                        ChannelActionLambda(input, activity, cache, playlist, actionAfterSuccess),
                    )
                    // On dismiss, DispatchLambda2 is run with the shared Runnable reference and
                    // the handler.
                    tvDialog.dialog.setOnDismissListener(
                        DismissCallbackListener({ DispatchLambda2(pendingRunnable, 6, mainHandler).invoke(); Unit }, 1),
                    )
                    tvDialog.show()
                } else {
                    val alertDialog = AlertDialogBuilder(activity).apply {
                        title = activity.getString(R.string.set_logo_url_action)
                        message = url
                        customView = container
                        // The builder styles the inputs inside the form before the dialog is
                        // built.
                        OptionsDialog.helper.styleInputsRecursively(container)
                        // The positive button gets no listener here; the Save handler is attached
                        // to the built dialog's button below, with the dialog itself passed in.
                        setPositive(activity.getString(R.string.save), null)
                        setNegative(activity.getString(R.string.cancel))
                    }.build()
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        ClickActionListener(alertDialog, input, activity, cache, playlist, actionAfterSuccess, 0),
                    )
                    // Gets the same Runnable reference and handler as the text watcher.
                    alertDialog.setOnDismissListener(MultiActionDismissListener(pendingRunnable, 4, mainHandler))
                    alertDialog.show()
                }
            }
            else -> {
                // Pick a logo from the cached playlists.
                val actionAfterDismiss = DismissAction(dialog, action)
                if (activity.isFinishing || activity.isDestroyed) return Unit

                // Supplies the name prefixes and suffixes used to clean the search text.
                val repository = AppearanceSettings(activity)
                val activityThemes = AppearanceHelper.loadAppearance(activity)
                val accentColour = AppearanceHelper.resolveThemeColor(activity, R.attr.themeAccent, Color.parseColor("#00E5FF"))
                val surfaceColour = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeSurfaceDialog, Color.parseColor("#F512151C"))
                val strokeColour = AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeCard, Color.parseColor("#18202C"))
                val isTv = DisplayHelper.isTelevision(activity)
                val dp = DpToPxConverter(activity, 5)

                // The initial search text is url with the configured prefixes and suffixes cleaned
                // off.
                val fallbackQuery = ChannelNameMatcher.cleanChannelName(
                    url,
                    repository.getChannelNamePrefixes(),
                    repository.getChannelNameSuffixes(),
                )

                // This local dialog shadows the dialog property: the DismissAction above holds the
                // property, while the adapter, watcher and listeners get this picker dialog.
                val dialog = Dialog(activity, R.style.Theme_Mitalin_Dialog).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // Back and taps outside both close the picker, which also cancels any held
                    // job.
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                }

                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(20), dp(18), dp(20), dp(16))
                    // Rounded panel with a 16dp radius and a 1dp translucent border.
                    background = GradientDrawable().apply {
                        setColor(surfaceColour)
                        cornerRadius = dp(16).toFloat()
                        setStroke(dp(1), Color.parseColor("#33FFFFFF"))
                    }
                }

                val header = LayoutFactory.createRow(activity, 0, 16).apply {
                    setPadding(0, 0, 0, dp(10))
                }
                val titleView = TextView(activity).apply {
                    text = "Pick logo: $url"
                    textSize = 17f
                    setTextColor(Color.WHITE)
                    setTypeface(null, Typeface.BOLD)
                    maxLines = 1
                }
                // The title takes the width left beside the close button and is cut with an
                // ellipsis at the end of one line.
                header.addView(
                    titleView,
                    LayoutFactory.ellipsizedParams(
                        titleView,
                        TextUtils.TruncateAt.END, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                val closeView = TextView(activity).apply {
                    text = activity.getString(R.string.close)
                    textSize = 13f
                    setTextColor(Color.WHITE)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.bg_field)
                    // Closing goes through dismiss, so the dismiss listener below still cancels
                    // any running job.
                    setOnClickListener { dialog.dismiss() }
                }
                header.addView(closeView)
                root.addView(header)

                val searchInput = EditText(activity).apply {
                    setText(fallbackQuery)
                    setSelection(fallbackQuery.length)
                    hint = "Search channel name across playlists…"
                    setSingleLine(true)
                    setTextColor(Color.WHITE)
                    setHintTextColor(Color.parseColor("#9CA3AF"))
                    textSize = 14f
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    // TV keeps the shared field background; other devices get a rounded background
                    // drawn with the stroke colour.
                    if (isTv) {
                        setBackgroundResource(R.drawable.bg_field)
                    } else {
                        background = OptionsDialog.helper.createRoundedBackground(activity, strokeColour)
                    }
                }
                root.addView(
                    searchInput,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        bottomMargin = dp(8)
                    },
                )

                val status = TextView(activity).apply {
                    // Initial status text, shown until the search code changes it.
                    text = "Searching cached playlists…"
                    textSize = 12f
                    setTextColor(Color.parseColor("#9CA3AF"))
                    setPadding(dp(4), 0, dp(4), dp(6))
                }
                root.addView(status)

                // A two-column grid is used only on non-TV screens of medium size or larger;
                // otherwise a single list.
                val grid = !isTv && DisplayHelper.isMediumOrLarger(activity)
                val list = RecyclerView(activity, null).apply {
                    layoutManager = if (grid) GridLayoutManager(activity, 2) else LinearLayoutManager(activity)
                    // No item animator, so list updates apply without change animations.
                    itemAnimator = null
                }
                // Zero height with weight 1 lets the list fill the height left below the header,
                // search field and status.
                root.addView(
                    list,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ),
                )

                // Starts empty; the adapter, search watcher and show listener all hold this same
                // reference.
                val items = ObjectRef<List<LogoCandidate>>()
                items.element = emptyList()
                // A new BooleanRef starts false, and the watcher and show listener share it.
                val hasSearched = BooleanRef()
                // Holds the job to cancel when the picker is dismissed; it starts as null.
                val applyJobHolder = ObjectRef<Job?>()

                val listAdapter = LogoAdapter(activity, dp, isTv, strokeColour, grid, activityThemes.logos, items, accentColour, channel, dialog, actionAfterDismiss, searchInput)
                list.adapter = listAdapter

                // The watcher gets the same shared state as the show listener below.
                searchInput.addTextChangedListener(
                    SearchTextWatcher(listAdapter, dialog, searchInput, status, list, activity, url, hasSearched, applyJobHolder, items, channel, isTv),
                )

                // Cancels the held job, if any; with none stored the call does nothing.
                dialog.setOnDismissListener { applyJobHolder.element?.cancel() }
                dialog.setContentView(root)

                // Screen height, the basis for the dialog's height below.
                val fullScreenHeight = DisplayHelper.getScreenHeight(activity)
                val dlgWindow = dialog.window
                if (dlgWindow != null) {
                    // The grid layout gets 680dp, the single list 640dp.
                    val targetWidth = DisplayHelper.dpToPx(activity, if (grid) 680 else 640)
                    // On TV the target width is kept; elsewhere it is capped at the screen width
                    // minus 32dp, never below 1px. For example, a 1000px screen with 32dp as 64px
                    // gives 936px, so a 1280px target becomes 936px, while a 900px target stays
                    // 900px.
                    val safeWidth = if (DisplayHelper.isTelevision(activity)) targetWidth else {
                        val screenWidth = DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)
                        screenWidth.coerceAtLeast(1).takeIf { targetWidth > it } ?: targetWidth
                    }
                    // Height is 84% of the screen on TV, capped at 540dp, and 80% elsewhere,
                    // capped at 620dp; for example, a 1080px TV screen gives 907px unless dp(540)
                    // is smaller.
                    val targetHeight = if (isTv) {
                        (fullScreenHeight * 0.84f).toInt().let { val cap = dp(540); if (it > cap) cap else it }
                    } else {
                        (fullScreenHeight * 0.80f).toInt().let { val cap = dp(620); if (it > cap) cap else it }
                    }
                    dlgWindow.apply {
                        setLayout(safeWidth, targetHeight)
                        setGravity(Gravity.CENTER)
                        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        setDimAmount(0.72f)
                        // The window resizes when the keyboard opens, and the keyboard stays
                        // hidden when the dialog first appears.
                        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    }
                }
                // The show listener gets the same shared state as the search watcher.
                dialog.setOnShowListener(
                    ChannelDialogShowListener(listAdapter, dialog, searchInput, status, list, activity, url, hasSearched, applyJobHolder, items, channel, isTv),
                )
                dialog.show()
            }
        }
        return Unit
    }
}
