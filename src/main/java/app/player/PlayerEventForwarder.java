package app.player;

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
import androidx.media3.common.g_2;
import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * Keeps picture-in-picture parameters in step with playback. Only play-when-ready and
 * playback-state changes reach the controller. Every other callback is handed, together with this
 * listener, to a g_2 method.
 */
public final class PlayerEventForwarder implements Player.Listener {
    public final PictureInPictureController owner;

    public PlayerEventForwarder(PictureInPictureController pipController) {
        this.owner = pipController;
    }

    /**
     * This and onPlaybackStateChanged both refresh the parameters, so a change in either one is
     * enough to update them.
     */
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.owner.updatePictureInPictureParams();
    }

    public final void onPlaybackStateChanged(int state) {
        this.owner.updatePictureInPictureParams();
    }

    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        g_2.a(this, audioAttributes);
    }

    public final void onAudioSessionIdChanged(int audioSessionId) {
        g_2.b(this, audioSessionId);
    }

    public final void onAvailableCommandsChanged(Player.Commands commands) {
        g_2.c(this, commands);
    }

    public final void onCues(CueGroup cueGroup) {
        g_2.d(this, cueGroup);
    }

    @Override
    public final void onCues(List cues) {
        g_2.e(this, cues);
    }

    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        g_2.f(this, deviceInfo);
    }

    public final void onDeviceVolumeChanged(int volume, boolean muted) {
        g_2.g(this, volume, muted);
    }

    public final void onEvents(Player player, Player.Events events) {
        g_2.h(this, player, events);
    }

    public final void onIsLoadingChanged(boolean isLoading) {
        g_2.i(this, isLoading);
    }

    public final void onIsPlayingChanged(boolean isPlaying) {
        g_2.j(this, isPlaying);
    }

    public final void onLoadingChanged(boolean isLoading) {
        g_2.k(this, isLoading);
    }

    public final void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        g_2.l(this, maxSeekToPreviousPositionMs);
    }

    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        g_2.m(this, mediaItem, reason);
    }

    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        g_2.n(this, mediaMetadata);
    }

    public final void onMetadata(Metadata metadata) {
        g_2.o(this, metadata);
    }

    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        g_2.q(this, playbackParameters);
    }

    public final void onPlaybackSuppressionReasonChanged(int reason) {
        g_2.s(this, reason);
    }

    public final void onPlayerError(PlaybackException playbackException) {
        g_2.t(this, playbackException);
    }

    public final void onPlayerErrorChanged(PlaybackException playbackException) {
        g_2.u(this, playbackException);
    }

    /**
     * This combined callback does not refresh picture-in-picture; that is left to the two
     * callbacks at the top of this class.
     */
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        g_2.v(this, playWhenReady, playbackState);
    }

    public final void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        g_2.w(this, mediaMetadata);
    }

    public final void onPositionDiscontinuity(int reason) {
        g_2.x(this, reason);
    }

    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        g_2.y(this, oldPosition, newPosition, reason);
    }

    public final void onRenderedFirstFrame() {
        g_2.z(this);
    }

    public final void onRepeatModeChanged(int repeatMode) {
        g_2.A(this, repeatMode);
    }

    public final void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        g_2.B(this, seekBackIncrementMs);
    }

    public final void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        g_2.C(this, seekForwardIncrementMs);
    }

    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        g_2.D(this, shuffleModeEnabled);
    }

    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        g_2.E(this, skipSilenceEnabled);
    }

    public final void onSurfaceSizeChanged(int width, int height) {
        g_2.F(this, width, height);
    }

    public final void onTimelineChanged(Timeline timeline, int reason) {
        g_2.G(this, timeline, reason);
    }

    public final void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        g_2.H(this, trackSelectionParameters);
    }

    public final void onTracksChanged(Tracks tracks) {
        g_2.I(this, tracks);
    }

    public final void onVideoSizeChanged(VideoSize videoSize) {
        g_2.J(this, videoSize);
    }

    public final void onVolumeChanged(float volume) {
        g_2.K(this, volume);
    }
}
