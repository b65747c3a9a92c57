/*
 * Lists the installed add-ons with install and refresh buttons, but only for a parental profile
 * that may open settings. onCreate wires the views and a MultiModeAdapter, then launches
 * AddonManagerLoader and a first showStatus. Each showStatus launches RowUpdateCallback with the
 * id to select and the view to focus. moveAddon reorders through the repository, then
 * refreshAddons records an account change and starts a database sync outside the activity's
 * lifecycle. contentReady becomes true only after the profile check passes, so configuration
 * changes on a refused, finishing activity do nothing.
 */
package tv.mitalin.iptv.ui.addon

import app.addon.ui.RowUpdateCallback
import app.addon.ui.AddonManagerLoader
import app.addon.ui.AddonUrlAction
import app.addon.ui.DatabaseSyncCoroutine
import app.addon.ui.ManagerClickListener
import app.addon.ui.MultiModeAdapter
import app.host.HostActivity
import app.addon.ui.installAddonFromUrl
import app.remote.ActionDispatcher
import app.ui.AppearanceHelper as ThemeManager

import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.util.DisplayHelper

class AddonManagerActivity : HostActivity() {

    fun moveAddon(id: String, target: Boolean) {
        // true focuses the move-up button afterwards and false the move-down button. For example,
        // moveAddon(id, true) reselects id with btnMoveUp focused.
        val focusId = if (target) R.id.btnMoveUp else R.id.btnMoveDown
        // Reorders first, then records the change for syncing, then reloads the list with the
        // moved add-on selected.
        repository.moveAddon(id, target)
        refreshAddons()
        showStatus(id, focusId)
    }

    /** Reloads the installed addon list, optionally selecting [selectedId] and focusing [focusViewId]. */
    fun showStatus(selectedId: String? = null, focusViewId: Int = R.id.addon_row_toggle) {
        // Runs in lifecycleScope, so a pending reload is dropped if the activity is destroyed.
        lifecycleScope.launch { RowUpdateCallback(this@AddonManagerActivity, selectedId, -1, focusViewId) }
    }

    lateinit var repository: AddonRepository
    lateinit var store: AddonStore
    lateinit var textTitle: TextView
    lateinit var textHint: TextView
    lateinit var buttonInstall: TextView
    lateinit var buttonRefresh: TextView
    lateinit var textListHeader: TextView

    lateinit var recyclerList: RecyclerView
    lateinit var textEmpty: TextView
    /**
     * Nullable because onCreate can finish early on a restricted profile, before the adapter is
     * built.
     */
    var adapter: MultiModeAdapter? = null
    /**
     * Set only after the parental check passes. onConfigurationChanged depends on it because the
     * lateinit views are never set for a refused profile.
     */
    var contentReady = false

    /**
     * Truncates toward zero. For example, 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.
     */
    fun dpToPx(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    /** Installs the add-on at [url] (a manifest URL) and shows it in the list. */
    suspend fun installAddon(url: String) = installAddonFromUrl(url)

    fun refreshAddons() {
        // Uses the application context so the background sync holds no reference to this activity.
        val appCtx = applicationContext
        AccountSyncManager.saveAccountChange(appCtx)
        // A new scope on the IO dispatcher rather than lifecycleScope, so the sync keeps running
        // after the activity closes.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { DatabaseSyncCoroutine(appCtx).run() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (contentReady && DisplayHelper.isBigScreen(this)) {
            DisplayHelper.applyContentInsets(this, true)
            DisplayHelper.adjustSettingsLayout(this)
            // Re-attach the adapter so the rows are rebound
            if (::recyclerList.isInitialized) adapter?.let { recyclerList.adapter = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyTheme(this, ThemeManager.load(this).theme)
        super.onCreate(savedInstanceState)
        // A profile without settings access gets a short toast, and the activity finishes before
        // any layout is set.
        if (!ParentalControl(this).activeProfile().canAccessSettings) {
            Toast.makeText(this, "Settings are restricted on this profile", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        contentReady = true
        setContentView(R.layout.activity_addon_manager)
        if (DisplayHelper.isBigScreen(this)) {
            DisplayHelper.applyContentInsets(this, true)
            DisplayHelper.adjustSettingsLayout(this)
        }
        AddonAppearance.apply(this, android.R.id.content, AddonLayoutStore(this))
        store = AddonStore(this)
        repository = AddonRepository(store)

        textTitle = findViewById(R.id.textTitle)
        textHint = findViewById(R.id.textHint)
        buttonInstall = findViewById(R.id.buttonInstall)
        buttonRefresh = findViewById(R.id.buttonRefresh)
        textListHeader = findViewById(R.id.textListHeader)
        recyclerList = findViewById(R.id.recyclerList)
        textEmpty = findViewById(R.id.textEmpty)

        textTitle.setText(R.string.addon_manager_title)
        textHint.setText(R.string.addon_manager_hint)
        buttonInstall.setText(R.string.addon_manager_install)
        buttonRefresh.setText(R.string.addon_manager_refresh)
        textListHeader.setText(R.string.addon_manager_list_header)

        recyclerList.layoutManager = LinearLayoutManager(this)
        recyclerList.setItemAnimator(null)   // no insert/move animations
        // The list itself takes focus only when none of its rows wants it.
        recyclerList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)

        val listAdapter = MultiModeAdapter(
            ActionDispatcher(3, this),
            AddonUrlAction(this, 0),
            AddonUrlAction(this, 1),
            AddonUrlAction(this, 2)
        )
        adapter = listAdapter
        recyclerList.adapter = listAdapter

        // On big screens, touch focus is turned off for the list and both buttons.
        if (DisplayHelper.isBigScreen(this)) {
            DisplayHelper.disableFocusInRecyclerView(recyclerList)
            DisplayHelper.disableTouchFocusRecursive(buttonInstall)
            DisplayHelper.disableTouchFocusRecursive(buttonRefresh)
        }

        buttonInstall.setOnClickListener(ManagerClickListener(this, 0))
        buttonRefresh.setOnClickListener(ManagerClickListener(this, 1))

        // The first load and the showStatus below are both launched as coroutines, so neither
        // blocks onCreate.
        lifecycleScope.launch(block = AddonManagerLoader(this))

        showStatus()
    }
}
