package app.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import app.cast.CastDialogHelper
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Runs one of the activity actions selected by [action]:
 *  - **0** — open [TvHomeActivity] with `extra_show_groups_root=true`, then
 *    finish the current activity without a transition animation.  No-op if
 *    the activity is already [TvHomeActivity].
 *  - **1** — open the cast dialog via [CastDialogHelper.showCastDialog].
 *  - **2** — open [SettingsHubActivity].
 *  - **other** — below API 30, request the `READ_EXTERNAL_STORAGE` and
 *    `WRITE_EXTERNAL_STORAGE` runtime permissions; nothing otherwise.
 *
 * Every action returns [Unit].
 */
class ActivityAction(
    private val activity: Activity,
    private val action: Int
) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any {
        when (action) {
            0 -> {
                // This is an exact class match, so a subclass of TvHomeActivity still starts a new
                // home screen.
                if (activity.javaClass != TvHomeActivity::class.java) {
                    val intent = Intent(activity, TvHomeActivity::class.java)
                    // REORDER_TO_FRONT brings an existing home instance forward instead of
                    // stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("extra_show_groups_root", true)
                    activity.startActivity(intent)
                    activity.finish()
                    // This is called right after finish() so the closing activity leaves with no
                    // animation.
                    activity.overridePendingTransition(0, 0)
                }
                return Unit
            }
            1 -> {
                CastDialogHelper.showCastDialog(activity)
                return Unit
            }
            2 -> {
                activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
                return Unit
            }
            else -> {
                // From API 30 (R) onward these permissions are not requested, and this action does
                // nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // The activity's permission-result callback receives request code 9412.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        9412
                    )
                }
                return Unit
            }
        }
    }
}
