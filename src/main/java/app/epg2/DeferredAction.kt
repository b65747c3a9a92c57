/*
 * Runs one of several deferred actions chosen by kind, casting target and payload to the types
 * that kind expects, while flag picks the branch inside it. Kinds 0 and 1 act on the EPG guide
 * activity; kind 2 changes a channel's blocked state; kind 3 routes the login activity to its next
 * screen; kind 4 clears a playlist's blocked or hidden channels; kind 5 saves a channel-name
 * setting. Any other kind loads a subtitle header into a native renderer. A target or payload of
 * the wrong type fails its cast with ClassCastException.
 */
package app.epg2

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import app.ui.DialogHelper
import app.ui.LogoDialogs
import app.tracking.DispatchLambda2
import app.dispatch2.ContentSection
import app.subtitle.AssSession
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.ass.NativeAss

class DeferredAction(
    val kind: Int,
    val flag: Boolean,
    val target: Any?,
    val payload: Any?
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val target = target as EpgGuideActivity
                // A false flag shows the upsell; a true flag confirms the reminder using the
                // programme title from payload.
                if (!flag) {
                    DialogHelper.showPremiumUpsell(target, "Programme Reminders")
                } else {
                    Toast.makeText(target, "Reminder set for ${(payload as EpgTimelineProgramme).title}", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val target = target as EpgGuideActivity
                // When allowed, the dialog opens with the saved name override for this playlist
                // and stream if one exists, otherwise the channel's own name.
                if (!flag) {
                    DialogHelper.showPremiumUpsell(target, "Custom Channel Logo")
                } else {
                    val channel = payload as Channel
                    val overrides = target.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
                    LogoDialogs.showLogoDialog(
                        target = target,
                        channel = channel,
                        currentTitle = overrides.getString(ChannelNameStore.buildKey(channel.playlistId, channel.streamId), null) ?: channel.name,
                        currentLogo = null,
                        onSaved = DispatchLambda2(target, 12, channel)
                    )
                }
            }
            2 -> {
                val menu = target as ChannelMenu
                val channel = payload as Channel
                // The blocked state is set to the inverse of flag, so a true flag unblocks the
                // channel. The menu is then refreshed.
                ChannelStateStore(menu.activity).setBlocked(channel.playlistId, channel.streamId, !flag)
                ChannelMenu.refreshAndSync(menu)
            }
            3 -> {
                val activity = target as LoginActivity
                val accountPrefs = AccountPrefs(activity)
                val launchToAddons = AddonStore(activity).launchToAddons
                val startupGroupKey = accountPrefs.getStartupLiveGroup()
                // The startup group applies only when a group key is saved and either flag is
                // false or always-apply is on. Example: flag false with a saved key takes this
                // branch.
                if (startupGroupKey != null && (!flag || accountPrefs.isStartupLiveGroupAlwaysApply())) {
                    // A fullscreen resume happens only when flag is true and both the resume and
                    // fullscreen preferences are on. Every other case opens home in cold-start
                    // idle mode.
                    val intent = if (flag && accountPrefs.isResumeLastChannelOnOpen() && accountPrefs.shouldOpenFullscreenOnAppOpen()) {
                        Intent(activity, TvHomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("extra_resume_last_channel", true)
                            .putExtra("extra_auto_fullscreen_last_channel", true)
                    } else {
                        Intent(activity, TvHomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("extra_cold_start_idle", true)
                    }
                    // Both intents from the branch above also carry the startup-group extra.
                    activity.startActivity(intent.putExtra("extra_open_startup_group", true))
                } else if (!flag) {
                    IptvApplication.warmedUp = false
                    if (launchToAddons) {
                        activity.startActivity(
                            Intent(activity, AddonsBrowseActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        )
                    } else {
                        activity.startActivity(
                            Intent(activity, TvHomeActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("extra_cold_start_idle", true)
                        )
                    }
                } else if (payload as ContentSection == ContentSection.ADDONS && IptvApplication.playbackActive) {
                    activity.startActivity(
                        Intent(activity, AddonsBrowseActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                } else if (IptvApplication.networkReady) {
                    if (accountPrefs.isResumeLastChannelOnOpen()) {
                        // When guideRefreshed is already set, no activity is started here. The
                        // activity still finishes below.
                        if (!IptvApplication.guideRefreshed) {
                            val shouldOpenFullscreen = accountPrefs.shouldOpenFullscreenOnAppOpen()
                            activity.startActivity(
                                Intent(activity, TvHomeActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("extra_resume_last_channel", true)
                                    .putExtra("extra_auto_fullscreen_last_channel", shouldOpenFullscreen)
                            )
                        }
                    } else {
                        activity.startActivity(
                            Intent(activity, TvHomeActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        )
                    }
                } else {
                    activity.startActivity(
                        Intent(activity, TvHomeActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("extra_cold_start_idle", true)
                    )
                }
                // Every branch of this kind ends by finishing the login activity, including the
                // one that starts nothing.
                activity.finish()
            }
            4 -> {
                val target = target as ChannelStateStore
                val playlistId = (payload as PlaylistEntity).id
                if (flag) {
                    // Drop every blocked entry that belongs to this playlist
                    // The trailing dash keeps playlist 1 from matching entries of playlist 12:
                    // "1-" does not match "12-5". The whole set is written back, so the stored
                    // set is replaced rather than edited in place, and the caches are cleared.
                    val prefix = "$playlistId-"
                    val updated = target.getBlockedStreamIds().filterNot { it.startsWith(prefix) }.toSet()
                    target.replaceChannelState(target.getHiddenStreamIds(), updated)
                } else {
                    // A false flag clears the hidden set for this playlist instead of touching
                    // blocked entries.
                    target.setHiddenForStreams(playlistId, emptySet())
                }
            }
            5 -> {
                val edit = target as EditText
                val target = payload as SettingsHubActivity
                val value = edit.text.toString()
                // A true flag stores the edit text as prefixes and a false flag stores it as
                // suffixes. The value is saved verbatim, even if it is empty.
                if (flag) {
                    TextAndPrefUtils.putString(target.appearanceSettings.preferences, "channel_name_prefixes", value)
                } else {
                    TextAndPrefUtils.putString(target.appearanceSettings.preferences, "channel_name_suffixes", value)
                }
                val value2: Int = SettingsHubActivity.DEFAULT_REQUEST_CODE
                // The pending callback is cleared before the appearance settings are shown again.
                target.pendingCallback = null
                target.showAppearanceSettings(null)
            }
            else -> {
                val target = target as AssSession
                // Release the previous native renderer before loading a new header
                if (target.stopped != false && target.nativeHandle != 0L) {
                    NativeAss.INSTANCE.destroy(target.nativeHandle)
                    target.nativeHandle = 0L
                    target.keys.clear()
                }
                // Clearing stopped before the create step lets a later call see this session as
                // running.
                target.stopped = false
                // A handle is created only when none exists, so a live renderer that was not
                // stopped is reused.
                if (target.nativeHandle == 0L) {
                    target.nativeHandle = NativeAss.INSTANCE.create(target.fontPath)
                }
                // Failing to create a handle, or having the header rejected, stops the session. On
                // success, initialized takes the value of flag.
                if (target.nativeHandle == 0L || !NativeAss.INSTANCE.header(target.nativeHandle, payload as ByteArray)) {
                    target.requestStop()
                } else {
                    target.initialized.set(flag)
                }
            }
        }
    }
}
