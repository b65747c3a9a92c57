package app.epg2

import app.ui.DialogHelper

/** Action 0 runs the menu's callback; any other action shows the premium prompt for catch-up. */
class ActionLambda(
    private val owner: ChannelMenu,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> {
                owner.refreshCallback.invoke()
            }

            // Action 1 shows the same catch-up prompt as every other action except 0.
            1 -> {
                DialogHelper.showPremiumUpsell(owner.activity, "Catch-up")
            }

            else -> {
                DialogHelper.showPremiumUpsell(owner.activity, "Catch-up")
            }
        }
    }
}
