/*
 * Turns an edited tracker setting into an updated copy of `settings` and saves it; `settings`
 * itself is left unchanged. Branches 0–4 edit Simkl, 5–8 edit MDBList, and 9 and above edit Trakt.
 * Toggle branches cast the value to `Boolean`, while text branches cast it to `String` and trim
 * it. The credential branches (4, 8 and the last) also force `enabled` to true and stamp
 * `connectedAt`. Every branch then calls `saveIntegrations` with the same constructor values and a
 * tag naming the edited field.
 */
package app.settings

import app.tracking.IntegrationsStore
import app.tracking.ProfileIntegrationsConfig
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Applies an edited tracker value to a copy of [settings] and saves it; [branch] selects
 * which Simkl, MDBList or Trakt field the value updates.
 */
class TrackerToggleAction(
    private val branch: Int,
    private val settings: ProfileIntegrationsConfig,
    private val session: IntegrationsStore,
    private val trackKey: String,
    private val activity: SettingsHubActivity,
    private val enabled: Boolean,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (branch) {
            0 -> {
                // A null or non-Boolean value throws a ClassCastException here; the same holds in
                // every toggle branch.
                val v = value as Boolean
                val updated = settings.copy(simkl = settings.simkl.copy(enabled = v))
                // `enabled` is the flag given at construction and is passed through unchanged, not
                // the new value `v`.
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:simkl:enabled")
            }
            1 -> {
                val v = value as Boolean
                val updated = settings.copy(simkl = settings.simkl.copy(scrobbleEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:simkl:scrobble")
            }
            2 -> {
                val v = value as Boolean
                val updated = settings.copy(simkl = settings.simkl.copy(historySyncEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:simkl:history")
            }
            3 -> {
                // `trim` drops surrounding whitespace and `toString` returns the same text, so "
                // abc " is stored as "abc". An input of only spaces is stored as an empty string.
                val v = (value as String).trim().toString()
                val updated = settings.copy(simkl = settings.simkl.copy(clientId = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:simkl:client")
            }
            4 -> {
                val v = (value as String).trim().toString()
                // Saving a token also switches Simkl on, whatever `enabled` held before.
                val updated = settings.copy(
                    simkl = settings.simkl.copy(enabled = true, accessToken = v, connectedAt = System.currentTimeMillis() / 1000L),
                )
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:simkl:token")
            }
            5 -> {
                val v = value as Boolean
                // MDBList toggles follow the same pattern as Simkl, but on the `mdblist` section.
                val updated = settings.copy(mdblist = settings.mdblist.copy(enabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:mdb:enabled")
            }
            6 -> {
                val v = value as Boolean
                val updated = settings.copy(mdblist = settings.mdblist.copy(ratingsEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:mdb:ratings")
            }
            7 -> {
                val v = value as Boolean
                val updated = settings.copy(mdblist = settings.mdblist.copy(historySyncEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:mdb:history")
            }
            8 -> {
                val v = (value as String).trim().toString()
                // Saving an API key switches MDBList on and stamps `connectedAt` in seconds, as
                // the Simkl token branch does.
                val updated = settings.copy(
                    mdblist = settings.mdblist.copy(enabled = true, apiKey = v, connectedAt = System.currentTimeMillis() / 1000L),
                )
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:mdb:key")
            }
            9 -> {
                val v = value as Boolean
                val updated = settings.copy(trakt = settings.trakt.copy(enabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:trakt:enabled")
            }
            10 -> {
                val v = value as Boolean
                val updated = settings.copy(trakt = settings.trakt.copy(scrobbleEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:trakt:scrobble")
            }
            11 -> {
                val v = value as Boolean
                val updated = settings.copy(trakt = settings.trakt.copy(historySyncEnabled = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:trakt:history")
            }
            12 -> {
                // The Trakt client id is trimmed like the Simkl one but does not change `enabled`.
                val v = (value as String).trim().toString()
                val updated = settings.copy(trakt = settings.trakt.copy(clientId = v))
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:trakt:client")
            }
            else -> {
                // `else` covers branch 13 and any larger value, all treated as a Trakt access
                // token.
                val v = (value as String).trim().toString()
                val updated = settings.copy(
                    trakt = settings.trakt.copy(enabled = true, accessToken = v, connectedAt = System.currentTimeMillis() / 1000L),
                )
                SettingsHubActivity.saveIntegrations(session, trackKey, activity, enabled, updated, "track:trakt:token")
            }
        }
    }
}
