/*
 * Runnable that does one of three once-a-second jobs for PlayerActivity, chosen by kind, and
 * reposts itself to keep repeating. Kind 0 refreshes stream info and the clock. Kind 1 counts down
 * to a playback deadline and pauses playback when it is reached. Any other kind refreshes progress
 * and status. Each loop ends on the first run that does not repost.
 */
package app.player;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import tv.mitalin.iptv.R;
import tv.mitalin.iptv.ui.player.PlayerActivity;

public final class PlayerTickRunnable implements Runnable {

    public final int kind;
    public final PlayerActivity activity;

    public PlayerTickRunnable(PlayerActivity playerActivity, int kind) {
        this.kind = kind;
        this.activity = playerActivity;
    }

    public final void run() {
        PlayerActivity playerActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The loop stops once the activity is finishing or destroyed, so no ticks keep
                // running against an activity that is going away.
                if (!playerActivity.isFinishing() && !playerActivity.isDestroyed()) {
                    ExoPlayer exoPlayer = playerActivity.player;
                    // The player may be null; then only the clock is updated.
                    if (exoPlayer != null) {
                        playerActivity.updateStreamInfo(exoPlayer);
                    }
                    playerActivity.updateClockFormat();
                    playerActivity.mainHandler.postDelayed(this, 1000L);
                    break;
                }
                break;
            case 1:
                long currentTimeMillis = System.currentTimeMillis();
                // durationMs is read as an absolute wall-clock deadline in milliseconds, and 0 or
                // less means no limit. With a deadline 5000 ms ahead, the remaining time is shown
                // and the tick reposts; once now passes the deadline, the limit ends.
                long deadline = playerActivity.durationMs;
                if (deadline <= 0) {
                    ((TextView) playerActivity.findViewById(R.id.duration)).setVisibility(View.GONE);
                } else if (currentTimeMillis >= deadline) {
                    // Cleared first so a later tick sees no limit and only hides the view instead
                    // of pausing and toasting again.
                    playerActivity.durationMs = 0L;
                    ((TextView) playerActivity.findViewById(R.id.duration)).setVisibility(View.GONE);
                    Player player = playerActivity.player;
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                    android.widget.Toast.makeText(
                            playerActivity,
                            R.string.toast_playback_limit_reached,
                            android.widget.Toast.LENGTH_SHORT
                    ).show();
                } else {
                    playerActivity.updateRemainingTime(currentTimeMillis);
                    // Only this branch reposts, and it does so on controlsHandler rather than
                    // mainHandler, so the countdown stops once the limit is off or reached.
                    playerActivity.controlsHandler.postDelayed(this, 1000L);
                }
                break;
            default:
                if (!playerActivity.isFinishing() && !playerActivity.isDestroyed()) {
                    playerActivity.updateProgress();
                    playerActivity.refreshStatus();
                    playerActivity.mainHandler.postDelayed(this, 1000L);
                    break;
                }
                break;
        }
    }
}
