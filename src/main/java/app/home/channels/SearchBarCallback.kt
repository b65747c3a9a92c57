package app.home.channels

import app.cast.CastDevice
import kotlin.jvm.internal.Lambda

// One class serves several controller callbacks; `variant` selects which one runs.
internal class SearchBarCallback(
    @JvmField val controller: LiveTvController,
    @JvmField val variant: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Variants 0 and 2 expect a CastDevice; 1 and 3 expect a Number. The value only has to pass the
     * cast, and a wrong type throws.
     */
    override fun invoke(bit: Any?): Any? {
        when (variant) {
            0 -> {
                bit as CastDevice
                controller.refreshContent()
                controller.closeMenus()
                return Unit
            }
            1 -> {
                (bit as Number).toLong()
                controller.refreshContent()
                return Unit
            }
            2 -> {
                bit as CastDevice
                controller.refreshContent()
                controller.closeMenus()
                return Unit
            }
            3 -> {
                (bit as Number).toLong()
                controller.refreshContent()
                return Unit
            }
            else -> {
                val recognized = bit as String
                controller.etTopSearch.setText(recognized)
                // Places the cursor after the recognized text.
                controller.etTopSearch.setSelection(recognized.length)
                return Unit
            }
        }
    }
}
