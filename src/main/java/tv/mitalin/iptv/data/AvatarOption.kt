package tv.mitalin.iptv.data

import androidx.annotation.DrawableRes

/** One profile avatar: its stored id, drawable, display label and accent colour (#RRGGBB). */
data class AvatarOption(
    val id: String,
    @DrawableRes val drawableRes: Int,
    val label: String,
    val color: String,
)
