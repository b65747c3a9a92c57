/*
 * Runs a Simkl device-code pairing inside a coroutine. It requests a code, shows it in the open
 * dialog, then polls for a token at the server-given interval until the code is granted, declined
 * or expired, or the wait is abandoned. Between polls it checks that the dialog is still showing
 * and that the same profile is active, and returns silently otherwise. On success it stores the
 * grant with the profile's existing scrobble and history flags, records a status, dismisses the
 * dialog and calls onConnected.
 */
package app.settings

import android.app.AlertDialog
import android.os.SystemClock
import app.tracking.IntegrationsStore
import app.tracking.SimklAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Polls Simkl's device-code pairing while the dialog is open and stores the grant once connected. */
internal class SimklPairingPoller(
    private val dialog: AlertDialog,
    private val activity: SettingsHubActivity,
    private val profileKey: String,
    private val repository: IntegrationsStore,
    private val onConnected: () -> Any?,
) {
    suspend fun awaitConnection() {
        try {
            val request = SimklAuth.requestDeviceCode()
            // expiresIn and interval are treated as seconds, so an expiresIn of 600 puts the
            // deadline 600,000 ms after now.
            val deadline = SystemClock.elapsedRealtime() + request.expiresIn * 1_000L
            var pollIntervalSeconds = request.interval
            dialog.setMessage("Open https://simkl.com/pin on your phone or computer and enter ${request.code}.")

            // No wait starts if one more interval would reach the deadline, so expiry is reported
            // without another request.
            if (SystemClock.elapsedRealtime() + pollIntervalSeconds * 1_000L >= deadline) {
                dialog.setMessage("This code expired. Close this dialog to request a new code.")
                return
            }
            delay(pollIntervalSeconds * 1_000L)
            if (!dialog.isShowing || activity.profileManager.activeProfile != profileKey) return

            var result = SimklAuth.pollForToken(request)
            // A slow_down status lengthens every later wait by 5 s, turning 5 s into 10 s. Any
            // status not listed throws, and the generic catch reports it.
            while (true) {
                when (result.status) {
                    "connected" -> break
                    "access_denied" -> {
                        dialog.setMessage("Simkl access was declined. Close this dialog to try again.")
                        return
                    }
                    "expired_token" -> {
                        dialog.setMessage("This code expired. Close this dialog to request a new code.")
                        return
                    }
                    "slow_down" -> pollIntervalSeconds += 5
                    "authorization_pending" -> Unit
                    else -> error("Simkl pairing failed")
                }

                if (SystemClock.elapsedRealtime() + pollIntervalSeconds * 1_000L >= deadline) {
                    dialog.setMessage("This code expired. Close this dialog to request a new code.")
                    return
                }
                delay(pollIntervalSeconds * 1_000L)
                if (!dialog.isShowing || activity.profileManager.activeProfile != profileKey) return
                result = SimklAuth.pollForToken(request)
            }

            if (!dialog.isShowing || activity.profileManager.activeProfile != profileKey) return
            val existing = repository.loadIntegrations(profileKey).simkl
            // requireNotNull throws if a connected result carries no grant, which also ends in the
            // generic error message.
            val grant = requireNotNull(result.grant).copy(
                scrobble = existing.scrobbleEnabled,
                history = existing.historySyncEnabled,
            )
            // Writes go through the shared preferences lock
            synchronized(repository.prefs) {
                repository.saveSimklGrant(profileKey, grant)
            }
            repository.saveStatus(
                "simkl",
                "Connected on this device",
                profileName = profileKey,
            )
            dialog.dismiss()
            onConnected.invoke()
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            if (dialog.isShowing) {
                dialog.setMessage("Could not connect to Simkl. Close this dialog to try again.")
            }
        }
    }
}
