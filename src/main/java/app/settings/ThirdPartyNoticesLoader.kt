/*
 * Returns the bundled notices text, or a fixed message when the asset cannot be read.
 */
package app.settings

import android.content.Context

internal fun loadThirdPartyNotices(context: Context): Any =
    runCatching {
        // use closes the reader after readText, also on failure.
        context.assets.open("THIRD_PARTY_NOTICES.txt").bufferedReader().use { it.readText() }
    }.fold(
        onSuccess = { it },
        onFailure = { "The licence notices could not be loaded." },
    )
