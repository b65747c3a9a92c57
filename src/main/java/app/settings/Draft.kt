/*
 * Form values default to empty strings with no file, and live and vod start true.
 */
package app.settings

import android.net.Uri

data class Draft(
	val label: String = "",
	val server: String = "",
	val username: String = "",
	val password: String = "",
	val epg: String = "",
	val file: Uri? = null,
	val live: Boolean = true,
	val vod: Boolean = true,
)
