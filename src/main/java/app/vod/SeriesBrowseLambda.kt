/*
 * Runs one of three actions on a SeriesBrowseActivity, picked by switchId: 0 restores the
 * selection, 1 asks the activity to load more groups, and any other id builds the whole browse
 * screen. The build path inflates the layout, stores its views in the activity's fields, sizes the
 * backdrop layers, attaches the poster grid and group adapters, and wires the side navigation
 * rail's labels, key, focus and click handlers. It then picks a TV or window-inset layout and,
 * last of all, starts loading series groups in the activity's lifecycle scope. Each later step
 * reads fields assigned earlier in this sequence.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.BackPressHandler
import app.addon.ui.FocusChangeHandler
import app.addon.ui.KeyEventListener
import app.addon.ui.RailFocusListener
import app.cast.FourSlotClickHandler
import app.server.ui.ServerRailCellStyle
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import app.home.channels.CategoryAdapter
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Holds the activity strongly and fixes its branch once, at construction.
 */
class SeriesBrowseLambda(private val `$this`: SeriesBrowseActivity, private val switchId: Int) : Function0<Unit> {

    /**
     * savedInstanceState is not read; this constructor always yields id 2, which falls into the
     * build branch.
     */
    constructor(`$this`: SeriesBrowseActivity, savedInstanceState: Bundle?) : this(`$this`, 2)

    override fun invoke() {
        when (switchId) {
            0 -> {
                `$this`.restoreSelection()
            }

            1 -> {
                SeriesBrowseActivity.loadMoreGroups(`$this`)
            }

            else -> {

                // Bails out before setContentView when the activity is finishing or destroyed, so
                // no views, listeners or loading job are attached to it.
                if (`$this`.isFinishing || `$this`.isDestroyed) return
                // Set to true unconditionally, before and apart from the device check further
                // down.
                `$this`.isTvMode = true
                `$this`.setContentView(tv.mitalin.iptv.R.layout.activity_vod_browse_new)
                val layoutStore = AddonLayoutStore(`$this`)
                // Runs after setContentView, so the content root it is given already holds the new
                // layout.
                AddonAppearance.apply(`$this`, android.R.id.content, layoutStore)
                `$this`.recyclerCategories = `$this`.findViewById(tv.mitalin.iptv.R.id.recyclerCategories)
                `$this`.recyclerPosters = `$this`.findViewById(tv.mitalin.iptv.R.id.recyclerPosters)
                `$this`.textTitle = `$this`.findViewById(tv.mitalin.iptv.R.id.textTitle)
                `$this`.textRating = `$this`.findViewById(tv.mitalin.iptv.R.id.textRating)
                `$this`.textMeta = `$this`.findViewById(tv.mitalin.iptv.R.id.textMeta)
                `$this`.textCast = `$this`.findViewById(tv.mitalin.iptv.R.id.textCast)
                `$this`.textDirector = `$this`.findViewById(tv.mitalin.iptv.R.id.textDirector)
                `$this`.textSynopsis = `$this`.findViewById(tv.mitalin.iptv.R.id.textSynopsis)
                `$this`.imageBackdrop = `$this`.findViewById(tv.mitalin.iptv.R.id.imageBackdrop)
                `$this`.textGroupCount = `$this`.findViewById(tv.mitalin.iptv.R.id.textGroupCount)
                `$this`.textGroupName = `$this`.findViewById(tv.mitalin.iptv.R.id.textGroupName)
                `$this`.textEmpty = `$this`.findViewById(tv.mitalin.iptv.R.id.textEmpty)
                // The backdrop is pinned top-right at 80% of the screen in each axis; on a 1920 by
                // 1080 display that is 1536 by 864 pixels, truncated by toInt.
                val metrics = `$this`.resources.displayMetrics
                val backdropParams = `$this`.imageBackdrop.layoutParams as FrameLayout.LayoutParams
                backdropParams.gravity = Gravity.END or Gravity.TOP
                backdropParams.width = (metrics.widthPixels * 0.8f).toInt()
                backdropParams.height = (metrics.heightPixels * 0.8f).toInt()
                `$this`.imageBackdrop.layoutParams = backdropParams
                // The fade overlay and the scrim copy the backdrop's computed width, height and
                // gravity, so all three layers cover the same top-right area.
                val backdropFade = `$this`.findViewById<View>(tv.mitalin.iptv.R.id.backdropOverlay)
                val backdropFadeParams = backdropFade.layoutParams as FrameLayout.LayoutParams
                backdropFadeParams.gravity = Gravity.END or Gravity.TOP
                backdropFadeParams.width = backdropParams.width
                backdropFadeParams.height = backdropParams.height
                backdropFade.layoutParams = backdropFadeParams
                val backdropScrim = `$this`.findViewById<View>(tv.mitalin.iptv.R.id.backdropScrim)
                val backdropScrimParams = backdropScrim.layoutParams as FrameLayout.LayoutParams
                backdropScrimParams.gravity = Gravity.END or Gravity.TOP
                backdropScrimParams.width = backdropParams.width
                backdropScrimParams.height = backdropParams.height
                backdropScrim.layoutParams = backdropScrimParams
                `$this`.recyclerCategories.layoutManager = CentreScrollLinearLayoutManager(`$this`, RecyclerView.HORIZONTAL, 14)
                `$this`.recyclerPosters.layoutManager = TopAlignGridLayoutManager(`$this`, 6)
                // With no item animator, changes to the grid show at once instead of animating.
                `$this`.recyclerPosters.itemAnimator = null
                // Tells the RecyclerView that adapter changes don't alter its own size, so it can
                // skip a full layout pass for them.
                `$this`.recyclerPosters.setHasFixedSize(true)
                // Lets the grid itself hold focus, which the focus change handler set below then
                // sees.
                `$this`.recyclerPosters.isFocusable = true
                // Click opens the series and focus updates the detail panel. The third callback
                // (left from the first column) brings back the groups, the same as switchId 0.
                `$this`.posterAdapter = VodGridAdapter({ item ->
                    SeriesBrowseClickHandler(`$this`, 0).invoke(item)
                }, { item, position ->
                    `$this`.onItemFocused(item, position)
                }, { `$this`.restoreSelection() })
                `$this`.recyclerPosters.adapter = `$this`.posterAdapter
                `$this`.recyclerPosters.onFocusChangeListener = FocusChangeHandler(4, `$this`)
                // A focused group loads its posters, a clicked one loads them too or opens and
                // closes a playlist header; left from the groups goes back to the rail.
                `$this`.categoryAdapter = CategoryAdapter(
                    SeriesBrowseClickHandler(`$this`, 1),
                    SeriesBrowseClickHandler(`$this`, 2),
                    { `$this`.restoreFocus() },
                    { },
                    { }
                )
                `$this`.recyclerCategories.adapter = `$this`.categoryAdapter
                `$this`.recyclerCategories.itemAnimator = null
                val navContainer = `$this`.findViewById<LinearLayout>(R.id.navContainer)
                val sidebarFade = `$this`.findViewById<View>(R.id.sidebarFade)
                // These eleven ids drive the avatar binding, the label style map, the rail focus
                // listener, the per-view listeners and the overlay layout, so an id added here
                // reaches every one of them.
                val navIds = buildList {
                    add(R.id.navProfileName)
                    add(R.id.navSearch)
                    add(R.id.navTV)
                    add(R.id.navGuide)
                    add(R.id.navMovies)
                    add(R.id.navShows)
                    add(R.id.navAddons)
                    add(R.id.navServers)
                    add(R.id.navSports)
                    add(R.id.navRecordings)
                    add(R.id.navSettings)
                }
                val profileNameView = `$this`.findViewById<TextView>(R.id.navProfileName)
                ProfileAvatars.binding(
                    `$this`,
                    profileNameView,
                    ArrayList(navIds.map { `$this`.findViewById<View>(it) }),
                    true
                )
                // Captures each rail label's text, gravity, drawable padding, paddings, width and
                // layout gravity into a ServerRailCellStyle before the rail is narrowed below; the
                // LinkedHashMap keeps the ids' order, and params that are not LinearLayout params
                // record -1 as layout gravity.
                val navLabelMap = navIds.associateWithTo(LinkedHashMap()) { id ->
                    val view = `$this`.findViewById<TextView>(id)
                    // Pointing left focus at the view itself means a left press on a rail item
                    // finds that same item as its next focus.
                    view.nextFocusLeftId = id
                    ServerRailCellStyle(
                        view.text,
                        view.gravity,
                        view.compoundDrawablePadding,
                        view.paddingStart,
                        view.paddingEnd,
                        view.paddingTop,
                        view.paddingBottom,
                        view.layoutParams.width,
                        (view.layoutParams as? LinearLayout.LayoutParams)?.gravity ?: -1
                    )
                }
                `$this`.pendingAction = BrowseFocusAction(`$this`, navIds, profileNameView, navLabelMap)
                AppearanceSettings(`$this`).applyNavigationVisibility(`$this`)
                `$this`.findViewById<View>(tv.mitalin.iptv.R.id.navShows)?.isSelected = true
                // A single key listener and a single focus listener are shared by all eleven rail
                // views, set in the loop below.
                val navKeyListener = KeyEventListener(8, `$this`)
                val navFocusListener = RailFocusListener(
                    `$this`,
                    navContainer,
                    navIds,
                    sidebarFade,
                    navLabelMap,
                    4
                )
                navIds.forEach { id ->
                    val view = `$this`.findViewById<View>(id)
                    view.setOnKeyListener(navKeyListener)
                    view.onFocusChangeListener = navFocusListener
                }
                // The rail starts at 56 dp converted to pixels by dpToPx, with the fade view
                // hidden.
                val collapsedWidth = `$this`.dpToPx(56f)
                navContainer.layoutParams = navContainer.layoutParams.apply { width = collapsedWidth }
                SeriesBrowseActivity.applyOverlayLayout(navContainer, navIds, `$this`, navLabelMap, false)
                sidebarFade.visibility = View.GONE
                `$this`.findViewById<View>(tv.mitalin.iptv.R.id.navTV).setOnClickListener(SeriesBrowseClickListener(`$this`, 5))
                `$this`.findViewById<View>(tv.mitalin.iptv.R.id.navMovies).setOnClickListener(SeriesBrowseClickListener(`$this`, 6))
                // Shows, marked selected above, gets an empty click listener, so pressing it on
                // this screen does nothing.
                `$this`.findViewById<View>(tv.mitalin.iptv.R.id.navShows).setOnClickListener { }
                `$this`.findViewById<View>(tv.mitalin.iptv.R.id.navSearch).setOnClickListener(SeriesBrowseClickListener(`$this`, 4))
                `$this`.findViewById<View>(R.id.navRecordings)?.setOnClickListener(SeriesBrowseClickListener(`$this`, 2))
                `$this`.findViewById<View>(R.id.navAddons)?.setOnClickListener(SeriesBrowseClickListener(`$this`, 7))
                `$this`.findViewById<View>(R.id.navServers).setOnClickListener(SeriesBrowseClickListener(`$this`, 1))
                `$this`.findViewById<View>(R.id.navSports).setOnClickListener(SeriesBrowseClickListener(`$this`, 0))
                `$this`.findViewById<View>(R.id.navSettings).setOnClickListener(SeriesBrowseClickListener(`$this`, 3))
                // Guide opens EpgGuideActivity directly with an explicit intent rather than
                // through a SeriesBrowseClickListener.
                `$this`.findViewById<View>(R.id.navGuide).setOnClickListener {
                    `$this`.startActivity(android.content.Intent(`$this`, EpgGuideActivity::class.java))
                }
                profileNameView.setOnClickListener(FourSlotClickHandler(`$this`, profileNameView, navIds, navLabelMap, 13))
                // Registered with the activity as lifecycle owner, so the back callback is removed
                // when the activity is destroyed.
                `$this`.onBackPressedDispatcher.addCallback(`$this`, BackPressHandler(12, `$this`))
                // The as? cast yields null if the service isn't a UiModeManager, and the ?.
                // comparison is then false, leaving the two feature checks to decide.
                val uiModeManager = `$this`.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val pm = `$this`.packageManager
                // Any one of three signals counts as TV: television UI mode, the leanback feature
                // or the television feature.
                val isTV = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                if (isTV) {
                    `$this`.applyTvLayout()
                } else {
                    `$this`.applyWindowInsets()
                }
                // Started last, once both adapters exist; lifecycleScope cancels the job when the
                // activity is destroyed.
                `$this`.lifecycleScope.launch {
                    SeriesGroupsLoader(`$this`).run()
                }
            }
        }
    }
}
