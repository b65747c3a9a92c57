/*
 * A no-argument callback that picks its work by kind: 0 launches a PlaylistAction, and 1 and 2
 * both log in to Xtream for the label.
 */
package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private class SettingsHubAction(
	private val activity: SettingsHubActivity,
	private val enabled: Boolean,
	private val label: String,
	private val kind: Int,
) : () -> Unit {
	/**
	 * This constructor fixes kind at 3, so it takes the flag branch with 8.
	 */
	constructor(label: String, activity: SettingsHubActivity, enabled: Boolean) : this(activity, enabled, label, 3)

	override fun invoke() {
		when (kind) {
			0 -> activity.launchHubAction(PlaylistAction(label, activity, enabled))
			1 -> activity.loginXtreamForPlaylist(label, enabled)
			2 -> activity.loginXtreamForPlaylist(label, enabled)
			else -> activity.runForPlaylist(label, PlaylistFlagAction(activity, enabled, 8))
		}
	}
}
