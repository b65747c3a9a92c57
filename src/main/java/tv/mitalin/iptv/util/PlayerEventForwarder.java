package tv.mitalin.iptv.util;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import app.feed.RewindState;

import java.util.List;

/**
 * Listener bound to one ExoPlayer. Only onPlaybackStateChanged has its own logic; every other
 * callback, including the deprecated list form of onCues and onPlayerStateChanged, passes this
 * listener and its arguments straight to g_2, one method per callback.
 */
public final class PlayerEventForwarder implements Player.Listener {
    public final ExoPlayer player;

    /**
     * The player is read back on each state change, so it must be the same player this listener is
     * registered on.
     */
    public PlayerEventForwarder(ExoPlayer player) {
        this.player = player;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        androidx.media3.common.g_2.a(this, audioAttributes);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioSessionIdChanged(int audioSessionId) {
        androidx.media3.common.g_2.b(this, audioSessionId);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAvailableCommandsChanged(Player.Commands availableCommands) {
        androidx.media3.common.g_2.c(this, availableCommands);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(CueGroup cueGroup) {
        androidx.media3.common.g_2.d(this, cueGroup);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        androidx.media3.common.g_2.f(this, deviceInfo);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
        androidx.media3.common.g_2.g(this, volume, muted);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onEvents(Player player, Player.Events events) {
        androidx.media3.common.g_2.h(this, player, events);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsLoadingChanged(boolean isLoading) {
        androidx.media3.common.g_2.i(this, isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        androidx.media3.common.g_2.j(this, isPlaying);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onLoadingChanged(boolean isLoading) {
        androidx.media3.common.g_2.k(this, isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        androidx.media3.common.g_2.l(this, maxSeekToPreviousPositionMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        androidx.media3.common.g_2.m(this, mediaItem, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        androidx.media3.common.g_2.n(this, mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMetadata(Metadata metadata) {
        androidx.media3.common.g_2.o(this, metadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        androidx.media3.common.g_2.p(this, playWhenReady, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        androidx.media3.common.g_2.q(this, playbackParameters);
    }

    /**
     * Acts once per RewindState, on the first READY state of a seekable stream. The state comes
     * from the current item's tag, else from PlaybackState.drmSessionHolder; with neither, the
     * call returns without touching the player.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        MediaItem currentMediaItem = this.player.getCurrentMediaItem();
        MediaItem.LocalConfiguration localConfiguration;
        Object tag;
        // A null current item, or an item without a local configuration, counts as having no tag.
        if (currentMediaItem != null && (localConfiguration = currentMediaItem.localConfiguration) != null) {
            tag = localConfiguration.tag;
        } else {
            tag = null;
        }
        RewindState rewindState;
        // A tag of any other type is ignored rather than treated as an error.
        if (tag instanceof RewindState) {
            rewindState = (RewindState) tag;
        } else {
            rewindState = null;
        }
        if (rewindState == null) {
            rewindState = PlaybackState.drmSessionHolder;
            if (rewindState == null) {
                return;
            }
        }
        // Once the stream is first ready, jump to its default position when more than 3 s behind it
        if (playbackState == 3 && !rewindState.ready && rewindState.seekable) {
            // State 3 is Player.STATE_READY. The flag is set before the position check, so this
            // never runs twice for one RewindState, even when no seek follows.
            rewindState.ready = true;
            Timeline currentTimeline = this.player.getCurrentTimeline();
            // An empty timeline has no window to query, so no seek is made, and because ready is
            // already set, none is retried later.
            Timeline.Window outWindow = currentTimeline.isEmpty() ? null : currentTimeline.getWindow(this.player.getCurrentMediaItemIndex(), new Timeline.Window());
            // Example: a default position of 60000 ms and a current position of 55000 ms give 5000
            // > 3000, so it seeks; at 58000 ms the gap is 2000 and playback stays put.
            if (outWindow != null && outWindow.getDefaultPositionMs() - this.player.getCurrentPosition() > 3000) {
                this.player.seekToDefaultPosition();
            }
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        androidx.media3.common.g_2.s(this, playbackSuppressionReason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException error) {
        androidx.media3.common.g_2.t(this, error);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerErrorChanged(PlaybackException error) {
        androidx.media3.common.g_2.u(this, error);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        androidx.media3.common.g_2.v(this, playWhenReady, playbackState);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        androidx.media3.common.g_2.w(this, mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(int reason) {
        androidx.media3.common.g_2.x(this, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRenderedFirstFrame() {
        androidx.media3.common.g_2.z(this);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRepeatModeChanged(int repeatMode) {
        androidx.media3.common.g_2.A(this, repeatMode);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        androidx.media3.common.g_2.B(this, seekBackIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        androidx.media3.common.g_2.C(this, seekForwardIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        androidx.media3.common.g_2.D(this, shuffleModeEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        androidx.media3.common.g_2.E(this, skipSilenceEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSurfaceSizeChanged(int width, int height) {
        androidx.media3.common.g_2.F(this, width, height);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTimelineChanged(Timeline timeline, int reason) {
        androidx.media3.common.g_2.G(this, timeline, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        androidx.media3.common.g_2.H(this, parameters);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        androidx.media3.common.g_2.I(this, tracks);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVideoSizeChanged(VideoSize videoSize) {
        androidx.media3.common.g_2.J(this, videoSize);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVolumeChanged(float volume) {
        androidx.media3.common.g_2.K(this, volume);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(List list) {
        androidx.media3.common.g_2.e(this, list);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        androidx.media3.common.g_2.y(this, oldPosition, newPosition, reason);
    }
}
