/*
 * Handles the results of several activity launches from TvHomeActivity, chosen by id. Id 2 expects
 * a nullable Uri; every other id casts the result to ActivityResult, so a result of the wrong type
 * throws ClassCastException. Pending requests are read and cleared before the result code is
 * checked, so a cancelled result drops them. The branches unlock and open deferred options, reload
 * after settings change, deliver a picked image, or apply a returned intent.
 */
package app.home.channels

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

class HomeActivityResultCallback(
    val activity: TvHomeActivity,
    val id: Int,
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        with(activity) {
            when (id) {
                0 -> {
                    result as ActivityResult
                    // All three pending requests are taken and cleared whatever the result code
                    // is.
                    val resultCode = pendingCategoryOptions
                    pendingCategoryOptions = null
                    val channelToOpen = pendingChannelOptions
                    pendingChannelOptions = null
                    val groupToOpen = pendingCategory
                    pendingCategory = null

                    // On RESULT_OK, each stored request first adds its key to unlockedKeys and
                    // then opens its screen.
                    if (result.resultCode == Activity.RESULT_OK) {
                        resultCode?.let { category ->
                            unlockedKeys.add(category.categoryId)
                            selectCategory(category, true, false, false)
                        }
                        channelToOpen?.let { pair ->
                            unlockedKeys.add("channel_options")
                            showChannelOptions(pair.first, pair.second)
                        }
                        groupToOpen?.let { category ->
                            unlockedKeys.add("group_options")
                            showGroupOptions(category)
                        }
                    }
                }

                1 -> {
                    result as ActivityResult
                    // onProfileChanged is invoked for every result of this launch, before the
                    // result code is checked.
                    onProfileChanged?.invoke()

                    val profileChanged = pendingPermissionAction
                    pendingPermissionAction = null
                    // A pending action takes precedence, so when one is set the reload and EPG
                    // rescheduling are skipped even on RESULT_OK.
                    if (profileChanged != null) {
                        profileChanged.invoke()
                    } else if (result.resultCode == Activity.RESULT_OK) {
                        scheduleRefresh()
                        loadChannels()
                        // Appearance changes: the row settings, logos, preview typography and time header.
                        TvHomeAction2(activity, 21).invoke()

                        // Finding closest interval option from stored value
                        val list = getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
                        // The stored interval defaults to 24 when unset.
                        val lastPositionMs = list.getInt("update_interval_hours", 24)
                        val update_interval_options = EpgSettingsStore.updateIntervalOptions
                        // This picks the option closest to the stored value by scanning indices 0
                        // to 4, so only the first five options count. The strict comparison keeps
                        // the earlier option on a tie. For example, a stored 30 with options 24
                        // and 48 picks 24, at distance 6 against 18.
                        var addConnectionExtras = update_interval_options[0]
                        var rv = Math.abs(addConnectionExtras - lastPositionMs)
                        for (i in 1..4) {
                            val value = update_interval_options[i]
                            val abs = Math.abs(value - lastPositionMs)
                            if (rv > abs) {
                                addConnectionExtras = value
                                rv = abs
                            }
                        }
                        SyncCoordinator.scheduleEpgSync(addConnectionExtras, activity, false)
                    }
                }

                2 -> {
                    val kind = result as Uri?
                    val channel = pendingImageCallback
                    // The image callback is cleared even when no Uri came back, and it is invoked
                    // only with a non-null Uri.
                    pendingImageCallback = null

                    if (kind != null) {
                        channel?.invoke(kind)
                    }
                }

                else -> {
                    result as ActivityResult
                    val profileChanged = result.data
                    // The channel selection is cleared when the returned intent flags a mutation,
                    // whatever the result code.
                    if (profileChanged != null && profileChanged.getBooleanExtra("extra_search_mutated", false)) {
                        selectChannel(null)
                    }

                    if (result.resultCode == Activity.RESULT_OK) {
                        // On RESULT_OK, pendingCategoryScroll is cleared and any returned intent
                        // is handled as a launch intent.
                        pendingCategoryScroll = false
                        if (profileChanged != null) {
                            handleLaunchIntent(profileChanged)
                        }
                    }
                }
            }
        }
    }
}
