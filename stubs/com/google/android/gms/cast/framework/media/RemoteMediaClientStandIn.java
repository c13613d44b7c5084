// Stand-in for Google Play services' RemoteMediaClient and the Cast receiver behind it (see
// ShadowCastContext): keeps what it was asked to load and plays it on the device clock.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.common.api.PendingResult;

public class RemoteMediaClientStandIn extends RemoteMediaClient {
    private MediaLoadRequestData loaded;
    private boolean playing;
    private long positionMs;
    private long since;

    private RemoteMediaClientStandIn() {
        super(null); // never run: made by SessionManagerStandIn.bare
    }

    /** What the receiver was last asked to load; null before a load and after stop. */
    public MediaLoadRequestData getLoaded() {
        return loaded;
    }

    @Override
    public PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        loaded = request;
        return move(request.getCurrentTime(), Boolean.TRUE.equals(request.getAutoplay()));
    }

    @Override
    public PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        return move(getApproximateStreamPosition(), loaded != null);
    }

    @Override
    public PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        return move(getApproximateStreamPosition(), false);
    }

    @Override
    public PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
        loaded = null;
        return move(0, false);
    }

    @Override
    public PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
        return move(loaded == null ? getApproximateStreamPosition() : options.getPosition(), playing);
    }

    @Override
    public long getApproximateStreamPosition() {
        return playing ? positionMs + SystemClock.uptimeMillis() - since : positionMs;
    }

    @Override
    public long getStreamDuration() {
        return loaded == null ? 0 : loaded.getMediaInfo().getStreamDuration();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** Goes on from this position, playing or not, from now on; no result is reported back. */
    private PendingResult<RemoteMediaClient.MediaChannelResult> move(long position, boolean play) {
        positionMs = position;
        since = SystemClock.uptimeMillis();
        playing = play;
        return null;
    }
}
