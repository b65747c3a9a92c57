package app.epg2

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Receives the PIN typed for a locked category and checks it; [onUnlocked] runs once the PIN is
 * right.
 */
class UnlockPinCallback(
    private val menu: ChannelMenu,
    private val categoryId: String,
    private val onUnlocked: () -> Unit,
) : (Any?) -> Unit {
    override fun invoke(pin: Any?) {
        menu.activity.lifecycleScope.launch {
            UnlockCheckCoroutine(menu, pin as String, categoryId, onUnlocked).run()
        }
    }
}
