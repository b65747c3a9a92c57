/*
 * Brings a stream up to its default position the first time its player reports READY.
 * onPlaybackStateChanged looks for a RewindState in the tag of the player's current media item,
 * falls back to the one from PlaybackState.INSTANCE.getDrmSessionHolder(), and does nothing when
 * neither is present. The RewindState's ready flag is the shared state that limits this catch-up
 * to once per RewindState, and its seekable flag gates it entirely.
 */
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
 * listener and its arguments straight to the default method of Player.Listener.
 */
public final class PlayerEventForwarder implements Player.Listener {
    /**
     * The player whose current item, timeline and position are read in onPlaybackStateChanged, and
     * which is told to seek.
     */
    public final ExoPlayer player;

    public PlayerEventForwarder(ExoPlayer player) {
        this.player = player;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        // The default methods of Media3's Player.Listener are empty, so this and the other
        // forwarded callbacks have no effect.
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onLoadingChanged(boolean isLoading) {
        // This is the deprecated form of onIsLoadingChanged.
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        // Read from the player at callback time, since the callback argument carries only the new
        // state.
        MediaItem currentMediaItem = this.player.getCurrentMediaItem();
        MediaItem.LocalConfiguration localConfiguration;
        Object tag;
        // No current item, or an item built without a local configuration, leaves tag null and
        // moves on to the fallback.
        if (currentMediaItem != null && (localConfiguration = currentMediaItem.localConfiguration) != null) {
            tag = localConfiguration.tag;
        } else {
            tag = null;
        }
        RewindState rewindState;
        // A tag of any other type is ignored in the same way as a missing one.
        if (tag instanceof RewindState) {
            rewindState = (RewindState) tag;
        } else {
            rewindState = null;
        }
        if (rewindState == null) {
            // Used only when the item carries no RewindState of its own, so an item's tag takes
            // precedence. When this also yields null the callback returns, and nothing is
            // repositioned.
            rewindState = PlaybackState.INSTANCE.getDrmSessionHolder();
            if (rewindState == null) {
                return;
            }
        }
        // Once the stream is first ready, jump to its default position when more than 3 s behind it
        if (playbackState == Player.STATE_READY && !rewindState.ready && rewindState.seekable) {
            // The flag is set before the position check, so this
            // never runs twice for one RewindState, even when no seek follows.
            rewindState.ready = true;
            Timeline currentTimeline = this.player.getCurrentTimeline();
            // An empty timeline gives no window; otherwise the window at the current media item
            // index is filled into a newly allocated Window.
            Timeline.Window outWindow = currentTimeline.isEmpty() ? null : currentTimeline.getWindow(this.player.getCurrentMediaItemIndex(), new Timeline.Window());
            // Both positions are milliseconds within the current window, and the gap must exceed
            // 3000 strictly. For example, a default of 20000 and a current position of 15000 give
            // 5000 and a seek, while a current position of 17000 gives exactly 3000 and no seek.
            if (outWindow != null && outWindow.getDefaultPositionMs() - this.player.getCurrentPosition() > 3000) {
                // Moves playback to the default position of the current media item.
                this.player.seekToDefaultPosition();
            }
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerErrorChanged(PlaybackException error) {
        // Unlike onPlayerError, this callback also reports an error being cleared, with a null
        // argument.
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(int reason) {
        // This is the deprecated single-argument form of position discontinuity reporting.
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTimelineChanged(Timeline timeline, int reason) {
        // Timeline changes are not tracked here; onPlaybackStateChanged reads the current timeline
        // each time it runs.
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(List list) {
        Player.Listener.super.onCues(list);
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }
}
