/*
 * Builds the avatar picker for one profile and installs it as the only content of `container` each
 * time the object is invoked. The screen has a header, a grid of tiles built from
 * `ProfileAvatars.avatars`, and a Back button, all wrapped in a ScrollView. The tile whose id
 * matches the stored avatar gets a thicker accent stroke and a white label, and it is remembered
 * in `selectedTile`. Every tile click goes to a `MultiActionClickListener` that shares
 * `avatarStore`, `busy`, `onComplete` and one `backAction`. Focus links are set by list index only
 * after all tiles and Back exist, and the first focus request is posted so it runs after the views
 * are attached.
 */
package app.profile

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.cast.TargetClickDispatcher
import app.cast.MultiActionClickListener
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.LayoutFactory
import app.tracking.DispatchLambda2
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ProfileAvatarStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.util.DisplayHelper

/**
 * `busy` and `returnRef` are Ref boxes handed on to the listeners created below, so a change made
 * through them is seen by every holder of the same box.
 */
class CharacterPickerScreen(
    private val profileName: String,
    private val returnRef: ObjectRef<Any?>,
    private val container: InputBlockingLayout,
    private val context: HostActivity,
    private val avatarStore: ProfileAvatarStore,
    private val scale: Float,
    private val busy: BooleanRef,
    private val onComplete: () -> Unit,
) : () -> Unit {
    /**
     * The first step is `removeAllViews`, so a second call rebuilds the screen rather than
     * stacking a copy on top.
     */
    override fun invoke() {
        // A single instance is built here and shared by every tile's click listener and by the
        // Back button's dispatcher.
        val backAction = DispatchLambda2(returnRef, 25, profileName)
        container.removeAllViews()
        // Clipping is turned off here and on every nested layout, because any one clipping
        // ancestor would cut off whatever a child draws beyond its own bounds.
        container.clipChildren = false
        container.clipToPadding = false

        val screen = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
            // The side padding is 48 scaled units on television and 20 elsewhere, while top and
            // bottom stay at 28.
            val hPad = if (DisplayHelper.isTelevision(context)) AppHelpers.scaleToPixels(scale, 48) else AppHelpers.scaleToPixels(scale, 20)
            setPadding(hPad, AppHelpers.scaleToPixels(scale, 28), hPad, AppHelpers.scaleToPixels(scale, 28))
        }

        // Header
        screen.addView(TextView(context).apply {
            text = "Choose a Character for $profileName"
            textSize = if (DisplayHelper.isTelevision(context)) 26f else 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#F8FAFC"))
            gravity = Gravity.CENTER
        })
        screen.addView(TextView(context).apply {
            text = "Select an icon below. Your character syncs across your TV and web account."
            textSize = 14f
            setTextColor(Color.parseColor("#94A3B8"))
            gravity = Gravity.CENTER
            setPadding(0, AppHelpers.scaleToPixels(scale, 6), 0, AppHelpers.scaleToPixels(scale, 20))
        })

        // If no avatar id equals this value, no tile is drawn as selected and `selectedTile` stays
        // null.
        val currentId = avatarStore.getAvatar(profileName)
        val optionViews = ArrayList<View>()
        // These refs are filled after the listeners that read them are created: `selectedTile`
        // during the loop and `pickedOption` once Back exists.
        val selectedTile = ObjectRef<View?>()
        val pickedOption = ObjectRef<TextView?>()

        val grid = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
            setPadding(0, AppHelpers.scaleToPixels(scale, 8), 0, AppHelpers.scaleToPixels(scale, 4))
        }
        val tileWidth = 96
        // On television there are always 6 columns. Elsewhere the usable width is divided by 116
        // dp per tile (96 plus 20) and clamped to the range 3 to 6. For example, a 400 dp screen
        // gives (400-64)/116 = 2, which is raised to 3, and an 800 dp screen gives 736/116 = 6.
        val columns = if (DisplayHelper.isTelevision(context)) 6 else ((DisplayHelper.getScreenWidthDp(context) - 64) / (tileWidth + 20)).coerceIn(3, 6)

        // `chunked` leaves the last row short when the count is not a multiple of `columns`, and
        // center gravity keeps that row centered.
        for (chunk in ProfileAvatars.avatars.chunked(columns)) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                clipChildren = false
                clipToPadding = false
            }
            for (avatar in chunk) {
                val isSelected = avatar.id == currentId
                val tile = LinearLayout(context).apply {
                    // A real id is required because the focus wiring below links tiles by id.
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                    isFocusable = true
                    // Touch-mode focus only on TV devices
                    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    isFocusableInTouchMode = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    isClickable = true
                    setPadding(AppHelpers.scaleToPixels(scale, 8), AppHelpers.scaleToPixels(scale, 10), AppHelpers.scaleToPixels(scale, 8), AppHelpers.scaleToPixels(scale, 8))
                }
                // Each tile gets its own drawable, so its focus listener can restyle that one
                // tile. The stroke is 3 scaled units when the tile is selected and 1 otherwise.
                val shape = LayoutFactory.createRoundDrawable(0).apply {
                    cornerRadius = AppHelpers.scaleToPixels(scale, 18).toFloat()
                    setColor(AppearanceHelper.resolveColorWithFallback(context, R.attr.themeSurface, Color.parseColor("#111827")))
                    setStroke(AppHelpers.scaleToPixels(scale, if (isSelected) 3 else 1), if (isSelected) AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccent, Color.parseColor("#38BDF8")) else Color.parseColor("#26FFFFFF"))
                }
                val bg = FrameLayout(context).apply {
                    background = shape
                    setPadding(AppHelpers.scaleToPixels(scale, 4), AppHelpers.scaleToPixels(scale, 4), AppHelpers.scaleToPixels(scale, 4), AppHelpers.scaleToPixels(scale, 4))
                }
                // The 72-unit image plus 4 units of padding on each side fills the 80-unit box
                // exactly (`tileWidth - 16`).
                bg.addView(ImageView(context).apply {
                    setImageResource(avatar.drawableRes)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, FrameLayout.LayoutParams(AppHelpers.scaleToPixels(scale, 72), AppHelpers.scaleToPixels(scale, 72), Gravity.CENTER))
                val lbl = TextView(context).apply {
                    text = avatar.label
                    textSize = 12f
                    setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#94A3B8"))
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setPadding(0, AppHelpers.scaleToPixels(scale, 6), 0, 0)
                }
                tile.run {
                    addView(bg, LinearLayout.LayoutParams(AppHelpers.scaleToPixels(scale, tileWidth - 16), AppHelpers.scaleToPixels(scale, tileWidth - 16)))
                    // The label is 96 units wide, 16 wider than the image box, so longer labels
                    // get more room before `maxLines = 1` truncates them.
                    addView(lbl, LinearLayout.LayoutParams(AppHelpers.scaleToPixels(scale, tileWidth), ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                // The listener receives `isSelected`, so a tile that is focused and then unfocused
                // can be restored to its own selected or plain style.
                tile.onFocusChangeListener = OptionFocusListener(pickedOption, tile, bg, shape, isSelected, context, lbl, scale)
                tile.setOnClickListener(MultiActionClickListener(avatarStore, profileName, avatar, busy, onComplete, backAction, context, 2))
                // Tiles are added in avatar order, row by row. The focus wiring depends on `idx /
                // columns` and `idx % columns` matching the rows produced by `chunked`.
                optionViews.add(tile)
                if (isSelected) selectedTile.element = tile
                row.addView(tile, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(AppHelpers.scaleToPixels(scale, 6), AppHelpers.scaleToPixels(scale, 6), AppHelpers.scaleToPixels(scale, 6), AppHelpers.scaleToPixels(scale, 6))
                })
            }
            grid.addView(row)
        }
        screen.addView(grid)

        val back = TextView(context).apply {
            id = View.generateViewId()
            text = "Back"
            textSize = 15f
            setTextColor(Color.parseColor("#E2E8F0"))
            gravity = Gravity.CENTER
            isFocusable = true
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            isFocusableInTouchMode = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }
        // The drawable comes from `createButtonDrawable`, which is given the Back view and its
        // paddings. The block then sets corner radius, fill and stroke on that drawable.
        val backBg = LayoutFactory.createButtonDrawable(back, AppHelpers.scaleToPixels(scale, 28), AppHelpers.scaleToPixels(scale, 10), AppHelpers.scaleToPixels(scale, 28), AppHelpers.scaleToPixels(scale, 10)).apply {
            cornerRadius = AppHelpers.scaleToPixels(scale, 10).toFloat()
            setColor(AppearanceHelper.resolveColorWithFallback(context, R.attr.themeCard, Color.parseColor("#1E293B")))
            setStroke(AppHelpers.scaleToPixels(scale, 2), AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccentSurface, Color.parseColor("#334155")))
        }
        back.background = backBg
        back.onFocusChangeListener = StyledFocusListener(backBg, context, back, scale, 0)
        back.setOnClickListener(TargetClickDispatcher(9, backAction))
        // This is set only after all tile listeners exist, so Back is the value those listeners
        // first see in `pickedOption`.
        pickedOption.element = back
        screen.addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = AppHelpers.scaleToPixels(scale, 20) })

        // Wire directional focus between avatar tiles and Back button
        optionViews.forEachIndexed { idx, tile ->
            val col = idx % columns
            val row = idx / columns
            // On the first column, left points back to the tile itself, so focus cannot leave the
            // grid sideways. The right edge works the same way, and so does the last tile even
            // when its row is short.
            tile.nextFocusLeftId = if (col == 0) tile.id else optionViews[idx - 1].id
            tile.nextFocusRightId = if (col == columns - 1 || idx == optionViews.lastIndex) tile.id else optionViews[idx + 1].id
            tile.nextFocusUpId = if (row == 0) tile.id else optionViews[idx - columns].id
            val below = idx + columns
            // Down goes to the tile one row below when it exists, otherwise to Back. For example,
            // with 10 avatars and 6 columns, index 3 goes down to 9, while index 4 has 10 below
            // it, which is not less than 10, so it goes down to Back.
            tile.nextFocusDownId = if (below < optionViews.size) optionViews[below].id else back.id
        }
        // Up from Back returns to the selected tile, otherwise to the first tile. With no avatars
        // at all it points to Back itself.
        val fallbackFocus = selectedTile.element ?: optionViews.firstOrNull()
        back.nextFocusUpId = fallbackFocus?.id ?: back.id
        // Back keeps focus on every direction except up.
        back.nextFocusDownId = back.id
        back.nextFocusLeftId = back.id
        back.nextFocusRightId = back.id

        val scroll = ScrollView(context).apply {
            // With `isFillViewport`, a short screen still stretches to the scroll view's height.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            addView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Inset padding is applied only on non-television displays.
        if (!DisplayHelper.isTelevision(context)) DisplayHelper.applyInsetPadding(true, true, scroll)
        container.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Posting delays the initial focus choice until the scroll view is attached and laid out.
        container.post(FocusFallbackRunnable(selectedTile, optionViews, 0))
    }
}
