/*
 * Builds a full-screen "Who's Watching?" profile picker inside the given input-blocking container.
 * Each invoke call clears that container and rebuilds everything from the repository's current
 * profiles, the active profile and each profile's parental policy; focusProfile picks which tile
 * is focused first. For every profile it makes a wrapper holding a clickable avatar tile and a
 * "Change Icon" chip. Tile clicks go to PinGuardClickListener and chip clicks to
 * SettingsClickListener, and both share refs and callbacks from the constructor. Wrappers sit in a
 * horizontal scroll row on TV and are moved into a vertical grid elsewhere, then explicit
 * next-focus ids link tiles, chips and the Close button before first focus is set from a posted
 * runnable.
 */
package app.profile

import android.app.Dialog
import android.app.UiModeManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.host.HostActivity
import app.ui.AppearanceHelper
import app.units.Dimens
import app.ui.LayoutFactory
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAvatarStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.util.DisplayHelper

// Profile picker screen:
// - renders one focusable tile per profile with a "Change Icon" chip beneath it
// - lays the tiles out in a scrolling grid or in a horizontal row, depending on the device
// - wires D-pad focus between tiles, chips and the Close button

class ProfilePickerScreen(
    val container: InputBlockingLayout,
    val profileState: ProfileRepository,
    val policyStore: ParentalControl,
    val context: HostActivity,
    val density: Float,
    val onProfileSelected: Ref.BooleanRef,
    val dialog: Dialog,
    val onAvatarChanged: Ref.BooleanRef,
    val onDismiss: () -> Unit,
    val onProfileChosen: (String) -> Unit,
    val selectedId: String?,
    val focusTarget: Ref.ObjectRef<Any?>,
    val pinVerifier: ProfileAvatarStore,
    val onUnlock: Ref.BooleanRef,
) : Lambda<Unit>(1), Function1<String?, Unit> {

    override fun invoke(focusProfile: String?) {
        // Clearing first makes every call a full rebuild, so a repeated invoke replaces the page
        // instead of stacking a second one. Here container is the class property; inside the
        // profile loop a local of the same name shadows it.
        container.removeAllViews()
        val profiles = profileState.getProfiles()
        val active = profileState.getActiveProfile()
        // The active profile's policy is loaded once and handed to every tile's and chip's click
        // listener, next to each card's own policy.
        val activePolicy = policyStore.loadPolicy(active)

        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER
        val pageVerticalPadding = Dimens.dp(density, 36)
        page.setPadding(
            0,
            pageVerticalPadding,
            0,
            Dimens.dp(density, 36)
        )

        val title = TextView(context).apply {
            text = "Who's Watching?"
            textSize = 32f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#F8FAFC"))
            gravity = Gravity.CENTER
            setPadding(
                0,
                0,
                0,
                Dimens.dp(density, 32)
            )
        }
        page.addView(title)

        // Only attached on TV; off TV the row's children are moved into a grid and this scroller
        // is never added. With clipping off, drawing that spills past a child into the 24dp/12dp
        // padding is not cut.
        val scroller = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            clipChildren = false
            clipToPadding = false
            setPadding(
                Dimens.dp(density, 24),
                Dimens.dp(density, 12),
                Dimens.dp(density, 24),
                Dimens.dp(density, 12)
            )
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            clipChildren = false
            clipToPadding = false
        }
        // tiles holds each profile's wrapper (tile plus chip) and is what gets laid out; cards
        // holds the focusable tile inside it; profileIconButtons holds the chips. All three are
        // appended in the same loop pass, so index i refers to the same profile in each list.
        val tiles = arrayListOf<View>()
        val profileIconButtons = arrayListOf<View>()
        val cards = arrayListOf<View>()
        // closeFocus is passed to every tile's click listener inside the loop but is only filled
        // when the Close button is built. Anything reading it must do so at click time, not when
        // the listener is constructed.
        val initialFocus = Ref.ObjectRef<View?>()
        val closeFocus = Ref.ObjectRef<View?>()

        for (name in profiles) {
            val isActive = name == active
            val policy = policyStore.loadPolicy(name)
            val avatar = ProfileAvatars.avatarFor(context, name)
            // This local wrapper shadows the class's container property for the rest of the loop
            // body; this.container is used wherever the root layout is meant.
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                clipChildren = false
                clipToPadding = false
            }

            val tile = LinearLayout(context).apply {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isFocusable = true
                // Touch-mode focus is enabled only on TV, so on a touch screen a tap does not
                // first have to move focus to the tile.
                isFocusableInTouchMode = DisplayHelper.isTelevision(this@ProfilePickerScreen.context)
                isClickable = true
                clipChildren = false
                clipToPadding = false
                setPadding(
                    Dimens.dp(density, 12),
                    Dimens.dp(density, 12),
                    Dimens.dp(density, 12),
                    Dimens.dp(density, 8)
                )
            }

            val cardFrame = FrameLayout(context)
            val cardBg = LayoutFactory.roundedBackground(0).apply {
                cornerRadius = Dimens.dp(density, 24).toFloat()
                setColor(
                    AppearanceHelper.resolveColorWithFallback(
                        context,
                        R.attr.themeSurface,
                        Color.parseColor("#111827")
                    )
                )
                // The active profile gets a 3dp accent stroke and the others get a 2dp translucent
                // white one; cardBg and isActive also go to FocusStrokeListener below.
                val strokeDp = if (isActive) 3 else 2
                val strokeW = Dimens.dp(density, strokeDp)
                val strokeC = if (isActive) {
                    AppearanceHelper.resolveColorWithFallback(
                        context,
                        R.attr.themeAccent,
                        Color.parseColor("#38BDF8")
                    )
                } else {
                    Color.parseColor("#26FFFFFF")
                }
                setStroke(strokeW, strokeC)
            }
            cardFrame.background = cardBg
            // 6dp padding on each side of the 116dp frame leaves 116 − 12 = 104dp, exactly the
            // avatar size set below, so the image fills the padded area.
            cardFrame.setPadding(
                Dimens.dp(density, 6),
                Dimens.dp(density, 6),
                Dimens.dp(density, 6),
                Dimens.dp(density, 6)
            )
            val image = ImageView(context).apply {
                setImageResource(avatar.drawableRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val imageSizePx = Dimens.dp(density, 104)
            cardFrame.addView(image, FrameLayout.LayoutParams(imageSizePx, imageSizePx, Gravity.CENTER))

            // A badge appears only for the active profile or a PIN-on-enter profile, and active
            // wins: the active profile shows "ACTIVE" on an accent pill, and a non-active PIN
            // profile shows "PIN" on amber.
            if (isActive || policy.pinEnter) {
                val badgeText = if (!policy.pinEnter || isActive) {
                    if (isActive) "ACTIVE" else ""
                } else {
                    "PIN"
                }
                val badge = TextView(context).apply {
                    text = badgeText
                    textSize = 10f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.parseColor("#0F172A"))
                    val badgeBg = LayoutFactory.paddedBackground(
                        this,
                        Dimens.dp(density, 6),
                        Dimens.dp(density, 2),
                        Dimens.dp(density, 6),
                        Dimens.dp(density, 2)
                    ).apply {
                        cornerRadius = Dimens.dp(density, 6).toFloat()
                        setColor(
                            if (isActive) {
                                AppearanceHelper.resolveColorWithFallback(
                                    this@ProfilePickerScreen.context,
                                    R.attr.themeAccent,
                                    Color.parseColor("#38BDF8")
                                )
                            } else {
                                Color.parseColor("#FBBF24")
                            }
                        )
                    }
                    background = badgeBg
                }
                // Pinned to the card's bottom-end corner, inset 4dp from the right and bottom
                // edges.
                val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                    setMargins(
                        0,
                        0,
                        Dimens.dp(density, 4),
                        Dimens.dp(density, 4)
                    )
                }
                cardFrame.addView(badge, lp)
            }

            // Starts GONE and spans the whole padded card area. Its 18dp radius is the card's 24dp
            // minus the 6dp frame padding, so its corners follow the card's inner curve. Only the
            // tile's click listener receives it.
            val loadingOverlay = FrameLayout(context).apply {
                visibility = View.GONE
                background = LayoutFactory.roundedBackground(0).apply {
                    cornerRadius = Dimens.dp(density, 18).toFloat()
                    setColor(
                        AppearanceHelper.resolveColorWithFallback(
                            this@ProfilePickerScreen.context,
                            R.attr.themeOverlay,
                            Color.parseColor("#B3090D16")
                        )
                    )
                }
            }
            val spinner = ProgressBar(context).also {
                it.isIndeterminate = true
                it.setIndeterminateTintList(
                    ColorStateList.valueOf(
                        AppearanceHelper.resolveColorWithFallback(
                            context,
                            R.attr.themeAccent,
                            Color.parseColor("#38BDF8")
                        )
                    )
                )
            }
            // The spinner is a fixed 40dp square centred in the overlay.
            val overlaySizePx = Dimens.dp(density, 40)
            loadingOverlay.addView(spinner, FrameLayout.LayoutParams(overlaySizePx, overlaySizePx, Gravity.CENTER))
            cardFrame.addView(loadingOverlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))

            val nameLabel = TextView(context).apply {
                text = name
                textSize = 16f
                // Active name is bold white; the others are normal weight in grey, so the current
                // profile stands out even without focus.
                if (isActive) {
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                } else {
                    setTypeface(typeface, Typeface.NORMAL)
                    setTextColor(Color.parseColor("#94A3B8"))
                }
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(
                    0,
                    Dimens.dp(density, 12),
                    0,
                    Dimens.dp(density, 2)
                )
            }
            val frameSizePx = Dimens.dp(density, 116)
            tile.addView(cardFrame, LinearLayout.LayoutParams(frameSizePx, frameSizePx))
            // The tile's width comes out as max(116, 132) + 12 + 12 padding = 156dp, the same
            // width the TV row gives each wrapper below.
            val nameWidthPx = Dimens.dp(density, 132)
            tile.addView(nameLabel, LinearLayout.LayoutParams(nameWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT))

            tile.onFocusChangeListener =
                FocusStrokeListener(onProfileSelected, cardFrame, cardBg, isActive, context, nameLabel, density)
            // The listener gets both container (this profile's local wrapper) and this.container
            // (the screen's root layout), plus the shared tiles and profileIconButtons lists,
            // which are still being filled when it is built.
            tile.setOnClickListener(
                PinGuardClickListener(
                    onProfileSelected,
                    name,
                    active,
                    dialog,
                    policyStore,
                    activePolicy,
                    context,
                    title,
                    loadingOverlay,
                    cardBg,
                    nameLabel,
                    tiles,
                    profileIconButtons,
                    closeFocus,
                    density,
                    container,
                    profileState,
                    onAvatarChanged,
                    onDismiss,
                    onProfileChosen,
                    selectedId,
                    this.container,
                    tile
                )
            )

            val profileIconView = TextView(context).apply {
                id = View.generateViewId()
                text = "Change Icon"
                textSize = 12f
                setTextColor(Color.parseColor("#94A3B8"))
                gravity = Gravity.CENTER
                isFocusable = true
                isFocusableInTouchMode = DisplayHelper.isTelevision(this@ProfilePickerScreen.context)
                val chipBg = LayoutFactory.paddedBackground(
                    this,
                    Dimens.dp(density, 12),
                    Dimens.dp(density, 5),
                    Dimens.dp(density, 12),
                    Dimens.dp(density, 5)
                ).apply {
                    // A radius far above half the chip's height gives fully rounded pill ends.
                    cornerRadius = Dimens.dp(density, 999).toFloat()
                    setColor(Color.parseColor("#14FFFFFF"))
                    setStroke(
                        Dimens.dp(density, 1),
                        Color.parseColor("#26FFFFFF")
                    )
                }
                background = chipBg
                // The chip and the Close button share StyledFocusListener but pass different last
                // arguments (2 here, 3 for Close).
                onFocusChangeListener = StyledFocusListener(
                    chipBg,
                    this@ProfilePickerScreen.context,
                    this,
                    density,
                    2
                )
            }
            // Receives both this profile's policy and the active profile's, the pinVerifier store
            // and the shared focusTarget ref.
            profileIconView.setOnClickListener(
                SettingsClickListener(
                    name,
                    active,
                    activePolicy,
                    policy,
                    context,
                    focusTarget,
                    this.container,
                    pinVerifier,
                    density,
                    onUnlock,
                    onDismiss,
                    profileIconView
                )
            )

            // The tile goes in first and the chip sits under it with a 4dp gap; the wrapper, not
            // the tile, is what later moves into the grid.
            container.addView(tile, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val profileIconBtnParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Dimens.dp(density, 4)
            }
            container.addView(profileIconView, profileIconBtnParams)
            tiles.add(container)
            cards.add(tile)
            profileIconButtons.add(profileIconView)
            val targetProfile = focusProfile
            // Example: with focusProfile "B", tile B gets first focus even when another profile is
            // active; with null, the active tile gets it. A name that matches no profile leaves
            // initialFocus null.
            if ((targetProfile != null && name == targetProfile) || (targetProfile == null && isActive)) {
                initialFocus.element = tile
            }
            // 156dp plus 8dp margins on each side makes a 172dp step per wrapper, the same step
            // the grid's column count divides by.
            val wrapperParams = LinearLayout.LayoutParams(
                Dimens.dp(density, 156),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    Dimens.dp(density, 8),
                    0,
                    Dimens.dp(density, 8),
                    0
                )
            }
            row.addView(container, wrapperParams)
        }
        // Non-TV devices get a vertically scrolling grid instead of the single horizontal row.
        if (DisplayHelper.isNotTelevision(context)) {
            val grid = ScrollView(context).apply {
                isFillViewport = true
                isFocusable = false
                isVerticalScrollBarEnabled = false
            }
            val gridContent = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // A view can have only one parent, and addView throws if it still has one, so the
            // wrappers are detached from the row before being regrouped.
            row.removeAllViews()
            // Column count and tile width follow the screen width.
            val screenWidth = DisplayHelper.getScreenWidth(context)
            // Integer division then clamping: a 412dp screen gives (412 − 48) / 172 = 2 columns.
            // Widths under 392dp still give 2 through coerceIn, and 908dp or more gives at most 5.
            val colCount = ((DisplayHelper.getScreenWidthDp(context) - 48) / 172).coerceIn(2, 5)
            // Per-column width is the screen width minus 48dp, minus 12dp per column for the 6dp
            // left and right margins set below, divided by colCount. For a 412dp screen that is
            // (412 − 48 − 24) / 2 = 170dp, already inside the clamp.
            var fullRows = (screenWidth - Dimens.dp(density, 48)
                    - Dimens.dp(density, 12) * colCount) / colCount
            // The result is clamped to 120–180dp, so very narrow or very wide screens keep a
            // usable tile size.
            val minFull = Dimens.dp(density, 120)
            if (fullRows < minFull) {
                fullRows = minFull
            }
            val maxFull = Dimens.dp(density, 180)
            if (fullRows > maxFull) {
                fullRows = maxFull
            }
            // chunked leaves a shorter last row when the count does not divide evenly; for
            // example, 5 profiles in 2 columns give rows of 2, 2 and 1.
            for (chunk in tiles.chunked(colCount)) {
                val rowLayout = LayoutFactory.linearLayout(context, 0, 1)
                chunk.forEach {
                    // Defensive detach in case a wrapper still has a parent; with row already
                    // cleared this is normally a no-op.
                    val parent = it.parent
                    (parent as? ViewGroup)?.removeView(it)
                    val lp = LinearLayout.LayoutParams(fullRows, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(
                            Dimens.dp(density, 6),
                            Dimens.dp(density, 6),
                            Dimens.dp(density, 6),
                            Dimens.dp(density, 6)
                        )
                    }
                    rowLayout.addView(it, lp)
                }
                gridContent.addView(rowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            grid.addView(gridContent, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 lets the grid take whatever height the title and Close row
            // leave, and scroll when the rows overflow it.
            page.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            scroller.addView(row)
            // On TV the scroller only wraps the single row's height.
            page.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val actions = LayoutFactory.linearLayout(context, 0, 17)
        val closeButton: View = TextView(context).apply {
            id = View.generateViewId()
            text = "Close"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#E2E8F0"))
            gravity = Gravity.CENTER
            isFocusable = true
            // TV detection: television UI mode, or a leanback or television system feature
            val uiModeManager = this@ProfilePickerScreen.context.getSystemService("uimode") as? UiModeManager
            isFocusableInTouchMode =
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    this@ProfilePickerScreen.context.packageManager.let {
                        it.hasSystemFeature("android.software.leanback") ||
                            it.hasSystemFeature("android.hardware.type.television")
                    }
            val cancelBg = LayoutFactory.paddedBackground(
                this,
                Dimens.dp(density, 28),
                Dimens.dp(density, 10),
                Dimens.dp(density, 28),
                Dimens.dp(density, 10)
            ).apply {
                cornerRadius = Dimens.dp(density, 10).toFloat()
                setColor(
                    AppearanceHelper.resolveColorWithFallback(
                        this@ProfilePickerScreen.context,
                        R.attr.themeCard,
                        Color.parseColor("#1E293B")
                    )
                )
                setStroke(
                    Dimens.dp(density, 2),
                    AppearanceHelper.resolveColorWithFallback(
                        this@ProfilePickerScreen.context,
                        R.attr.themeAccentSurface,
                        Color.parseColor("#334155")
                    )
                )
            }
            background = cancelBg
            // The dialog is captured in a local so the click lambda dismisses it directly.
            val dlg = dialog
            onFocusChangeListener = StyledFocusListener(cancelBg, this@ProfilePickerScreen.context, this, density, 3)
            setOnClickListener {
                dlg.dismiss()
            }
        }
        val cancelLargeLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Filled here, after every tile listener already holds the ref, so those listeners see the
        // Close button when they read it later.
        closeFocus.element = closeButton
        actions.addView(closeButton, cancelLargeLp)
        val actionsLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Dimens.dp(density, 28)
        }
        page.addView(actions, actionsLp)
        val last = cards

        for (index in 0 until last.size) {
            val card = cards[index]
            val cancelBtn = profileIconButtons[index]
            // Up from a tile points at itself, so focus cannot leave the profile row upward; Down
            // goes to the tile's own chip.
            card.nextFocusUpId = card.id
            card.nextFocusDownId = cancelBtn.id
            // Row ends point Left/Right at themselves, so focus stops at the first and last tile
            // instead of leaving the row. In the grid, Left/Right still follow list order across
            // rows: with 2 columns, Right from index 1 jumps to index 2 at the start of the next
            // row.
            card.nextFocusLeftId = if (index == 0) {
                card.id
            } else {
                cards.get(index - 1).id
            }
            val rightIndex: Int = if (index == cards.lastIndex) {
                index
            } else {
                index + 1
            }
            card.nextFocusRightId = cards.get(rightIndex).id
            cancelBtn.nextFocusUpId = card.id
            // Every chip sends Down straight to Close, so in the grid Down skips any lower rows of
            // tiles.
            cancelBtn.nextFocusDownId = closeButton.id
            cancelBtn.nextFocusLeftId = if (index == 0) {
                cancelBtn.id
            } else {
                profileIconButtons.get(index - 1).id
            }
            val cancelRightIndex: Int = if (index == profileIconButtons.lastIndex) {
                index
            } else {
                index + 1
            }
            cancelBtn.nextFocusRightId = profileIconButtons.get(cancelRightIndex).id
        }

        // Close's Up target is the active profile's chip. The index lines up because the chips
        // were added in profiles order; if active is missing from the list, indexOf gives −1 and
        // chip 0 is used.
        val activeCancelIndex = profiles.indexOf(active).let { idx ->
            if (idx >= 0) idx else 0
        }
        // With no profiles getOrNull returns null and Up stays on Close itself.
        val searchQueryEditText = profileIconButtons.getOrNull(activeCancelIndex)
        closeButton.apply {
            nextFocusUpId = (searchQueryEditText?.id ?: id)
            // Down, Left and Right point at Close itself, so from Close focus can only move back
            // up to a chip.
            nextFocusDownId = id
            nextFocusLeftId = id
            nextFocusRightId = id
        }
        container.addView(
            page,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )
        // Posting defers the focus step until the page just added is in the container. It gets
        // initialFocus, which may be null, together with the list of focusable tiles.
        container.post(
            FocusFallbackRunnable(
                initialFocus,
                cards,
                1
            )
        )
    }
}
