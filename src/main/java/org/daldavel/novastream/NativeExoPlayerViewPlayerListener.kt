/*
 * Bridges a Media3 player's callbacks to a NativeExoPlayerView. Relevant callbacks send a map
 * event through the view's eventSink, feed the view's gate state machine, and stamp the view's ff
 * timing fields. The listener keeps no state of its own and reads and writes the view's fields
 * directly. The once-only timing checks fire only while a timestamp is still negative and ffArmAt
 * is positive. When a live stream reaches ENDED, it is re-prepared after a growing delay on the
 * main handler, and player errors are named, logged with their cause chain and reported.
 */
package org.daldavel.novastream

import android.annotation.SuppressLint
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import org.daldavel.novastream.NativeExoPlayerViewKt.DECODER_ERROR_CODES

/**
 * Every callback reaches the view without a null check on the view itself; only eventSink and
 * player are treated as nullable.
 */
@OptIn(UnstableApi::class)
class NativeExoPlayerViewPlayerListener(private val view: NativeExoPlayerView) : Player.Listener {

    // Reintento de un directo en ENDED: vuelve a la posición por defecto y re-prepara.
    private fun restartOnEnded() {
        // This runs from a delayed post, so the state is checked again: if the player has left
        // ENDED in the meantime, or the view no longer has a player, nothing happens.
        view.player?.let { player ->
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekToDefaultPosition()
                // The gate is re-armed with the current openId, mode and lastTimeoutMs before
                // prepare(), so the new attempt's state changes are measured against a freshly
                // armed gate.
                view.gate.arm(
                    view.gate.openId,
                    view.gate.mode,
                    true,
                    0L,
                    view.lastTimeoutMs,
                    true,
                )
                // The gate ticks start before prepare(), so the new attempt is already being timed
                // when its first buffering state arrives.
                view.startGateTicks()
                player.prepare()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The event goes out before the timing and tickers are updated; with no sink attached,
        // only the local bookkeeping below happens.
        view.eventSink?.success(mapOf("event" to "isPlayingChanged", "isPlaying" to isPlaying))
        // The audio start is recorded once per armed open: ffAudioAt < 0 means not yet seen and
        // ffArmAt > 0 means timing is armed.
        if (isPlaying && view.ffAudioAt < 0 && view.ffArmAt > 0) {
            view.ffAudioAt = view.ffNow()
            view.ff("audioStart (isPlaying) frame=${view.ffFrameAt > 0}")
        }
        // Buffer-health logging and the position ticker run only while the player reports playing,
        // so a pause or stall stops both.
        if (isPlaying) {
            view.startBufferHealthLogging()
            view.startPositionTicker()
        } else {
            view.stopBufferHealthLogging()
            view.stopPositionTicker()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        view.eventSink?.success(mapOf("event" to "playbackStateChanged", "state" to state))
        view.logPlaybackState(state)
        // The READY time is stamped only the first time after arming. ffSurfaceBeforeReady is
        // fixed once at that moment to whether a surface time already existed.
        if (state == Player.STATE_READY && view.ffReadyAt < 0 && view.ffArmAt > 0) {
            view.ffReadyAt = view.ffNow()
            if (view.ffSurfaceBeforeReady == null) view.ffSurfaceBeforeReady = view.ffSurfaceAt > 0
            // sinceSurface is -1 when no surface time was recorded; for example, surface at 1200
            // and ready at 1500 logs 300ms.
            view.ff("ready surface=${view.surfaceView.holder.surface?.isValid == true} " +
                "sinceSurface=${if (view.ffSurfaceAt > 0) view.ffReadyAt - view.ffSurfaceAt else -1}ms")
        }
        // One timestamp is shared by whichever gate transition fires below.
        val now = view.ffNow()
        when (state) {
            Player.STATE_IDLE -> view.gate.idle(now)
            Player.STATE_BUFFERING -> view.gate.buffering(now)
            Player.STATE_READY -> {
                view.gate.ready(now)
                // On READY the current position is pushed at once rather than waiting for the
                // position ticker.
                view.player?.let {
                    view.eventSink?.success(
                        mapOf(
                            "event" to "positionChanged",
                            "positionMs" to it.currentPosition,
                        ),
                    )
                }
            }
            Player.STATE_ENDED -> view.gate.ended(now)
        }
        // En directo, un ENDED se reintenta hasta 3 veces; agotados los
        // intentos se devuelve un error terminal.
        if (state == Player.STATE_ENDED && view.isLiveView && view.liveEndedRetries >= 3) {
            Log.w("NativeExoPlayerView", "directo en ENDED tras ${view.liveEndedRetries} reconexiones: error")
            view.eventSink?.success(
                mapOf(
                    "event" to "error",
                    "code" to -1,
                    "message" to "live stream ended",
                    "openId" to view.ffOpenId,
                ),
            )
        }
        // The delay grows with the attempt number: retries 1, 2 and 3 wait 1000, 2000 and 3000 ms.
        // A VOD stream that ends skips both blocks.
        if (
            state == Player.STATE_ENDED &&
            view.isLiveView &&
            view.liveEndedRetries < 3
        ) {
            view.liveEndedRetries++
            Log.w("NativeExoPlayerView", "directo en ENDED: reconexión #${view.liveEndedRetries}")
            view.mainHandler.postDelayed({ restartOnEnded() }, 1000L * view.liveEndedRetries)
        }
    }

    /**
     * The following overrides are intentional no-ops; they have no effect on events, gate or
     * timing.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onPlayerErrorChanged(error: PlaybackException?) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
    override fun onEvents(player: Player, events: Player.Events) {}
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
    override fun onPlaybackSuppressionReasonChanged(reason: Int) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}

    @SuppressLint("UnsafeOptInUsageError")
    override fun onCues(cueGroup: CueGroup) {
        // Subtitles are rendered straight from the CueGroup; nothing is sent to the event sink.
        view.subtitleView.setCues(cueGroup.cues)
    }

    /**
     * Left empty because cues are handled by the CueGroup overload above, so they are not applied
     * twice.
     */
    @Deprecated("Deprecated in Java")
    override fun onCues(cues: MutableList<Cue>) {}

    override fun onPlayerError(error: PlaybackException) {
        // The timing log, the gate's error transition and the "error" summary all happen before
        // the code is named or any event is sent.
        view.ff("error code=${error.errorCode}")
        view.gate.onError()
        view.ffSendSummary("error")
        // The when maps Media3 PlaybackException codes to their constant names for the log only.
        // Unlisted codes of 1000000 or more are labelled custom, and other unlisted codes invalid.
        val errorName =
            when (error.errorCode) {
                -100 -> "ERROR_CODE_DISCONNECTED"
                -6 -> "ERROR_CODE_NOT_SUPPORTED"
                -4 -> "ERROR_CODE_PERMISSION_DENIED"
                -3 -> "ERROR_CODE_BAD_VALUE"
                -2 -> "ERROR_CODE_INVALID_STATE"
                7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                -109 -> "ERROR_CODE_END_OF_PLAYLIST"
                -108 -> "ERROR_CODE_SETUP_REQUIRED"
                -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                1000 -> "ERROR_CODE_UNSPECIFIED"
                1001 -> "ERROR_CODE_REMOTE_ERROR"
                1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                1003 -> "ERROR_CODE_TIMEOUT"
                1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                4003 -> "ERROR_CODE_DECODING_FAILED"
                4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                else -> if (error.errorCode >= 1000000) "custom error code" else "invalid error code"
            }
        Log.e("NativeExoPlayerView", "onPlayerError code=${error.errorCode} name=$errorName msg=${error.message}")
        var cause: Throwable? = error.cause
        var depth = 0
        // The cause chain is walked to at most six levels (cause[0] to cause[5]), so a cyclic or
        // very deep chain cannot loop forever.
        while (cause != null && depth < 6) {
            Log.e("NativeExoPlayerView", "  cause[$depth] ${cause.javaClass.simpleName}: ${cause.message}")
            cause = cause.cause
            depth++
        }
        // Fallo del decodificador fuera de directo: se avisa a Flutter.
        if (!view.isLiveView && error.errorCode in DECODER_ERROR_CODES) {
            view.eventSink?.success(
                mapOf(
                    "event" to "decoderStuck",
                    "code" to error.errorCode,
                    "openId" to view.ffOpenId,
                ),
            )
        }
        // The message falls back to "unknown error" when the exception has none; openId lets the
        // receiver match the error to the open it belongs to.
        view.eventSink?.success(
            mapOf(
                "event" to "error",
                "code" to error.errorCode,
                "message" to (error.message ?: "unknown error"),
                "openId" to view.ffOpenId,
            ),
        )
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Audio and subtitle lists are built from the same Tracks object and sent before logging,
        // timing and the gate see it.
        view.eventSink?.success(
            mapOf(
                "event" to "tracksChanged",
                "audio" to view.listAudioTracks(tracks),
                "subtitle" to view.listSubtitleTracks(tracks),
            ),
        )

        view.logVideoFormat(tracks)
        view.ffTracks(tracks)
        // The gate receives only the per-group summaries built by gateTrackInfos, not the raw
        // Tracks.
        view.gate.tracks(view.gateTrackInfos(tracks))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val pixelRatio = videoSize.pixelWidthHeightRatio
        Log.i("NativeExoPlayerView", "onVideoSizeChanged ${videoSize.width}x${videoSize.height} pixelWidthHeightRatio=$pixelRatio")

        // The aspect is applied to the view before Flutter is told the new size.
        view.applyVideoAspect(videoSize)

        view.eventSink?.success(
            mapOf("event" to "videoSizeChanged", "width" to videoSize.width, "height" to videoSize.height),
        )
    }

    override fun onRenderedFirstFrame() {
        // The first-frame time is kept from the first render only, but the log, gate and summary
        // below run on every call.
        if (view.ffFrameAt < 0) view.ffFrameAt = view.ffNow()
        val surfaceValid = view.surfaceView.holder.surface?.isValid == true
        // Each interval is -1 when its start time is missing; for example, ready at 1500 and frame
        // at 1650 gives sinceReady=150ms.
        view.ff("firstFrame surface=$surfaceValid sinceSurface=${if (view.ffSurfaceAt > 0) view.ffFrameAt - view.ffSurfaceAt else -1}ms sinceReady=${if (view.ffReadyAt > 0) view.ffFrameAt - view.ffReadyAt else -1}ms")
        view.gate.firstFrame()
        view.ffSendSummary("firstFrame")
    }
}
