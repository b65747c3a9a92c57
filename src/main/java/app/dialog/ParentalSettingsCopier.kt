/*
 * Maps an Int input either to a filled or hollow dot, or to a settings copy with one field set to
 * value, chosen by kind.
 */
package app.dialog

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings

class ParentalSettingsCopier(
    val value: Int,
    val kind: Int,
) : Lambda<Any>(1), Function1<Any?, Any> {
    /**
     * The input must be the type each kind expects: a Number for 0, GroupSettings for 1–4 and
     * PlaylistSettings otherwise. Any other type throws ClassCastException.
     */
    override fun invoke(it: Any?): Any = when (kind) {
        // With value 3, an input of 2 gives "●" and an input of 3 gives "○".
        0 -> if ((it as Number).toInt() < value) "●" else "○"
        1 -> (it as GroupSettings).copy(parentalRating = value)
        2 -> (it as GroupSettings).copy(ageRating = value)
        3 -> (it as GroupSettings).copy(ageRating = value)
        4 -> (it as GroupSettings).copy(ageRating = value)
        5 -> (it as PlaylistSettings).copy(ageRating = value)
        // The value is passed through coerceIn with bounds 0 and 2 before it is stored.
        6 -> (it as PlaylistSettings).copy(guidePlaybackMode = value.coerceIn(0, 2))
        7 -> (it as PlaylistSettings).copy(catchUpMinutes = value)
        8 -> (it as PlaylistSettings).copy(refreshHours = value)
        else -> (it as PlaylistSettings).copy(guideScrollSpeed = value)
    }
}
