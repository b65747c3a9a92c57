/*
 * Routes an activity's resume, pause and destroy events to one target chosen by kind: 0 is an
 * UpdateBanner and 2 is a GestureController. On destroy, every other kind is treated as an
 * EpgGuideDialog. Stop does nothing for any kind, and resume acts only for kind 0.
 */
package app.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.epg2.EpgGuideDialog
import app.player.GestureController
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.AppUpdater

/** Lifecycle observer whose callbacks act on [target] according to [kind]. */
class ScreenLifecycleObserver(
    private val kind: Int,
    private val target: Any,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) = onResumeHook(owner)
    override fun onPause(owner: LifecycleOwner) = onPauseHook(owner)
    override fun onDestroy(owner: LifecycleOwner) = onCleanupHook(owner)
    override fun onStop(owner: LifecycleOwner) = onStopHook(owner)
    private fun onResumeHook(owner: LifecycleOwner) {
        when (kind) {
            0 -> { val t = target as UpdateBanner; val a = t.activity
        val s = AppUpdater.stateReader.value
        // A pending install is retried only when the state is flagged as awaiting the
        // unknown-sources permission, the downloaded file still exists and installs can now be
        // requested.
        if (s.awaitingUnknownSourcesPermission) {
            val apk = s.downloadedApkFile
            if (apk != null && apk.exists() && AppUpdateManager.canRequestPackageInstalls(a))
                AppUpdater.installApk(a, apk, null)
        }; Unit }
            else -> super.onResume(owner)
        }
    }
    private fun onPauseHook(owner: LifecycleOwner) {
        when (kind) {
            // Kinds 0 and 1 do nothing on pause; only kind 2 ends a held speed-up here.
            0, 1 -> {}
            2 -> (target as GestureController).endSpeedHold()
            else -> {}
        }
    }
    private fun onCleanupHook(owner: LifecycleOwner) {
        when (kind) {
            // Clearing installDialog after dismissing leaves no reference to a dialog of a
            // destroyed activity.
            0 -> { val t = target as UpdateBanner; t.progressAnimator?.cancel(); t.installDialog?.dismiss(); t.installDialog = null }
            // removeCallbacksAndMessages(null) drops every pending post on the handler, so none
            // runs after destroy.
            2 -> { val t = target as GestureController; t.endSpeedHold(); t.handler.removeCallbacksAndMessages(null) }
            else -> (target as EpgGuideDialog).dialog.dismiss()
        }
    }

    private fun onStopHook(owner: LifecycleOwner) {}
}
