/*
 * Groups optional logo and title views with a flag for whether a logo is used.
 */
package app.ui

import android.widget.ImageView
import android.widget.TextView

data class TitleSpec(
    val logoView: ImageView?,
    val titleView: TextView?,
    val hasLogo: Boolean
)
