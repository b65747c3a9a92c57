/*
 * Opens AddonSettingsActivity under Robolectric and checks three paths through it. The Real-Debrid
 * key dialog writes its key to DebridStore. The catalogue reorder row is marked and gated until
 * TestEntitlement grants access. Pressing back publishes a pending-sync status and stores an
 * upload generation. Views are found by walking the view tree recursively, through texts for
 * labels and findEditText for the dialog's input, rather than by id.
 */
package tv.mitalin.iptv.addon

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import app.addon.ui.DebridKeyAction
import app.addon.ui.SettingsSection
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/** Job 7: add-on settings — a debrid key is stored; catalogue management sits behind the entitlement check. */
@RunWith(RobolectricTestRunner::class)
class AddonSettingsTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of every TextView under the view, depth first; any other leaf view
     * contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun debridKeyIsSaved() {
        val activity = Robolectric.buildActivity(AddonSettingsActivity::class.java).setup().get()
        // The action is invoked directly rather than through a row click; its last argument is the
        // row key it is given.
        DebridKeyAction(activity, DebridProvider.REAL_DEBRID, DebridStore(activity), "db:realdebrid").invoke()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's input is found by walking its decor view for the first EditText.
        val input = findEditText(dialog.window!!.decorView)!!
        input.setText("abc123")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's button handler posts the click to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh DebridStore over the application reads the key, so the save must have been
        // persisted, not only held by the action's own store.
        assertEquals("abc123", DebridStore(app).apiKeyFor(DebridProvider.REAL_DEBRID))
        assertTrue(DebridStore(app).isProviderConfigured(DebridProvider.REAL_DEBRID))
    }

    @Test
    fun catalogueManagementNeedsTheEntitlement() {
        val activity = Robolectric.buildActivity(AddonSettingsActivity::class.java).setup().get()
        // Rebuilding the catalogue section fills rowViews, keyed by row key such as ct:reorder.
        activity.rebuildSection(SettingsSection.CATALOGUE, null, true)
        val locked = activity.rowViews["ct:reorder"]!!
        assertTrue(texts(locked).any { it.contains("[PRO]") })
        locked.performClick()
        // Without the entitlement the upsell dialog shows.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)

        // The entitlement is installed and granted, then the section is rebuilt so its rows read
        // the entitlement again.
        TestEntitlement.install()
        TestEntitlement.grant(app)
        activity.rebuildSection(SettingsSection.CATALOGUE, null, true)
        assertFalse(texts(activity.rowViews["ct:reorder"]!!).any { it.contains("[PRO]") })
    }

    @Test
    fun backFromTheSettingsMarksTheChangeForSync() {
        // A different status is published first, so the change made on back can be seen.
        AccountSyncManager.syncStatus.publish("Saved on this device")
        val activity = Robolectric.buildActivity(AddonSettingsActivity::class.java).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Saved locally. Sync pending...", AccountSyncManager.statusFlow.value)
        // After one back press the upload-generation file holds exactly one value, 1.
        assertEquals(listOf(1L), app.getSharedPreferences("account_upload_generation", Context.MODE_PRIVATE).all.values.toList())
        assertTrue(activity.isFinishing)
    }

    /**
     * Returns the first EditText found depth first, or null when the tree holds none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
