/*
 * Groups a title, an enabled flag and the callback to invoke.
 */
package app.epg2

internal data class Action(
    val title: String,
    val enabled: Boolean,
    val invoke: () -> Unit,
)
