package app.settings

import android.widget.FrameLayout
import app.util.TextAndPrefUtils
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.util.AccountPrefs

/**
 * Handles checking or unchecking one live group as the startup group, then redraws the page.
 */
internal class StartupGroupApplier(
    private val settingsStore: AccountPrefs,
    private val groupValue: String,
    private val renderPageRef: ObjectRef<() -> Any?>,
    private val tabIndex: Int,
    private val animate: Boolean,
    private val layout: FrameLayout,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        TextAndPrefUtils.putStringPref(settingsStore.prefs, "startup_live_group", if (checked) groupValue else null)
        // Unchecking clears the group and also turns off the every-open flag, so the flag is not
        // left set without a group.
        if (!checked) {
            settingsStore.setStartupLiveGroupEveryOpen(false)
        }
        // renderPageRef must be assigned before the first toggle, or this throws.
        val renderPage = renderPageRef.element ?: throw UninitializedPropertyAccessException("renderPage")
        renderPage.invoke()
        SettingsViewFactory.postScrollTo(tabIndex, layout, animate)
    }
}
