/*
 * Checks the channel logo dialogs, with a started LoginActivity serving only as their host. The
 * menu test reads the labels of every TextView in the latest dialog: it checks that the device
 * image row appears only when a picker function is passed, and that the URL row opens the URL
 * page. The other tests call saveLogoUrl and loadPreview directly, with views built in the test.
 */
package app.ui

import android.app.Dialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.login.LoginActivity

@RunWith(RobolectricTestRunner::class)
class LogoDialogsTest {

    private val channel = Channel(7, "News One HD", null, "1", null, 1, "http://panel.test/live/7.ts", playlistId = 3L)

    private fun screen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Buttons and EditTexts are TextView subclasses, so their labels are collected too; a leaf is
     * never searched further.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun latestTexts(): List<TextView> = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun menuOpensTheLogoUrlDialogAndOffersDeviceImagesOnlyWithAPicker() {
        val activity = screen()
        // The null picker argument is what hides "Image from this device".
        LogoDialogs.show(activity, channel, "News One HD", null) {}
        val labels = latestTexts().map { it.text.toString() }
        assertTrue(labels.contains("Channel logo: News One HD"))
        assertTrue(labels.containsAll(listOf(activity.getString(R.string.set_logo_url_action), "Pick from my playlists", "External logo sources")))
        assertFalse(labels.contains("Image from this device"))

        // Clicks the row found by its resource string, then idles so the URL page is the latest
        // dialog.
        latestTexts().first { it.text.toString() == activity.getString(R.string.set_logo_url_action) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val urlDialog = latestTexts().map { it.text.toString() }
        assertTrue(urlDialog.contains("News One HD"))
        assertTrue(urlDialog.contains("Enter an http:// or https:// image URL"))

        // Passing any picker, even one that returns null, makes the device image row appear.
        LogoDialogs.show(activity, channel, "News One HD", { _: Any? -> null }) {}
        assertTrue(latestTexts().any { it.text.toString() == "Image from this device" })
    }

    @Test
    fun logoUrlIsSavedOnlyWhenItIsAnHttpUrl() {
        val activity = screen()
        val input = EditText(activity).apply { setText("ftp://logos.test/news.png") }
        val saved = mutableListOf<String>()
        LogoDialogs.saveLogoUrl(input, activity, PlaylistRefreshStore(activity), channel, DismissAction(Dialog(activity)) { saved.add("saved") }) { saved.add("closed") }
        assertNotNull(input.error)
        assertTrue(saved.isEmpty())
    }

    @Test
    fun previewWithoutAnHttpUrlShowsThePlaceholderAndTheHint() {
        val activity = screen()
        val status = TextView(activity)
        val logo = ImageView(activity)
        // Whitespace alone gives the hint and a placeholder drawable; the next call shows that a
        // URL without a scheme gets the same hint.
        LogoDialogs.loadPreview(Color.CYAN, logo, status, activity, "   ")
        assertEquals("Enter an http:// or https:// image URL", status.text.toString())
        assertNotNull(logo.drawable)
        LogoDialogs.loadPreview(Color.CYAN, logo, status, activity, "logos.test/news.png")
        assertEquals("Enter an http:// or https:// image URL", status.text.toString())
    }
}
