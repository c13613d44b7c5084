/*
 * Embeds one ExoPlayer in a Flutter platform view, takes commands as method calls and reports back
 * as maps of the form event plus fields. Each open resets the ff* timing fields and reuses the
 * player, building it only the first time. It then sets the media item, arms the FirstFrameGate
 * for the new openId, starts its 250 ms ticker and only then calls prepare. The gate answers play
 * and pause requests and drives the player back through the GateHost methods, which hold playback,
 * seek, set the volume and emit events. Surface callbacks and the ticker feed the gate surface
 * changes and clock time. dispose drops every queued tick, disarms the gate, detaches both
 * channels and releases the player.
 */
package org.daldavel.novastream

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * ExoPlayer embebido como PlatformView: un SurfaceView con subtítulos dentro de un
 * AspectRatioFrameLayout. Dart lo controla por el canal native_exo_<viewId> (open, play, pause,
 * seekTo, selectAudioTrack, selectSubtitleTrack) y recibe eventos por native_exo_events_<viewId>.
 * Cada open arma la [FirstFrameGate] con un openId nuevo; play y pause pasan antes por la puerta.
 * Los campos ff* miden el arranque (ms desde el arm, -1 sin medir).
 */
@OptIn(UnstableApi::class)
class NativeExoPlayerView(
    private val context: Context,
    viewId: Int,
    creationParams: Map<String, Any?>?,
    messenger: BinaryMessenger,
) : PlatformView, GateHost {
    /**
     * Null until the first open. Every GateHost method and command does nothing while it is null,
     * and dispose releases it and sets it back to null.
     */
    var player: ExoPlayer? = null
    val gate = FirstFrameGate(this)
    /**
     * The first-frame timeout of the latest open, taken from firstFrameTimeoutMs or the gate's
     * default.
     */
    var lastTimeoutMs = FirstFrameGate.DEFAULT_TIMEOUT_MS
    /**
     * Set by onListen and cleared on cancel or dispose. Events are dropped while it is null.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * elapsedRealtime at the latest open. ff and ffSendSummary treat a value that is not positive
     * as unset and print -1.
     */
    var ffArmAt = -1L
    /**
     * Startup timestamps in elapsedRealtime ms, each -1 until reached. open resets them all.
     */
    var ffAudioAt = -1L
    var ffReadyAt = -1L
    var ffFrameAt = -1L
    /**
     * Recorded by the first surfaceCreated after an open, or set to the arm time itself when the
     * surface is already valid at open.
     */
    var ffSurfaceAt = -1L
    /**
     * Null until decided. open clears it, and the summary sends it as it stands.
     */
    var ffSurfaceBeforeReady: Boolean? = null
    /**
     * Incremented by each open, returned to the caller and passed to the gate. Every gate event
     * carries it, so an event can be matched to the open that caused it.
     */
    var ffOpenId = 0
    /**
     * Passed to the gate on arm. Together with liveEndedRetries, it is reset by each open.
     */
    var isLiveView = false
    var liveEndedRetries = 0
    /**
     * Every ticker posts to the main looper through this handler, so dispose can remove all of
     * them with a single null-token call.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val surfaceView = SurfaceView(context)
    val subtitleView = SubtitleView(context)
    /**
     * The subtitle view is added after the surface view, so it is drawn above the video.
     * applyVideoAspect sets the container's ratio.
     */
    private val container = AspectRatioFrameLayout(context).apply {
        addView(surfaceView)
        addView(subtitleView)
    }
    private val listener = NativeExoPlayerViewPlayerListener(this)
    /**
     * Both channel names include viewId, so each platform view instance has its own command and
     * event channel.
     */
    private val methodChannel = MethodChannel(messenger, "org.daldavel.novastream/native_exo_$viewId")
    private val eventChannel = EventChannel(messenger, "org.daldavel.novastream/native_exo_events_$viewId")

    /**
     * Creation and size changes both notify the gate. ffSurfaceAt is set only if still unset, so a
     * surface recreated later in the same open does not move the measured time. Destruction is not
     * reported.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (ffSurfaceAt < 0) ffSurfaceAt = ffNow()
            gate.surfaceChanged()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            gate.surfaceChanged()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {}
    }

    // Each ticker re-posts itself until stopped; the gate's stops once the gate needs no ticks.
    private val gateTick = object : Runnable {
        // The gate receives the current clock and stops its chain by clearing needsTicks, for
        // example after a timeout.
        override fun run() {
            gate.tick(ffNow())
            if (gate.needsTicks) mainHandler.postDelayed(this, 250L)
        }
    }
    private val bufferHealthTick = object : Runnable {
        override fun run() {
            // Logs how many ms of media are buffered ahead of the playhead, for example 12000
            // buffered minus 9000 current gives 3000ms.
            player?.let { Log.d(TAG, "buffer ahead=${it.bufferedPosition - it.currentPosition}ms") }
            mainHandler.postDelayed(this, 1000L)
        }
    }
    private val positionTick = object : Runnable {
        override fun run() {
            // Sends the position every 500 ms. Nothing is sent while the event sink is null, but
            // the chain keeps re-posting.
            player?.let { eventSink?.success(mapOf("event" to "positionChanged", "positionMs" to it.currentPosition)) }
            mainHandler.postDelayed(this, 500L)
        }
    }

    init {
        // The surface callback is registered before any open in this block, so ffSurfaceAt and the
        // gate see the first surfaceCreated.
        surfaceView.holder.addCallback(surfaceCallback)
        methodChannel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        // Los parámetros de creación pueden traer ya la URL a abrir.
        if (creationParams?.get("url") is String) open { creationParams[it] }
    }

    /**
     * Each command is answered once. Values that are missing or of the wrong type fall back to
     * defaults instead of failing, except for the url of open.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> {
                // This check, like the String check in init, ensures that open's cast of the url
                // does not fail.
                if (call.argument<String>("url").isNullOrEmpty()) {
                    result.error("ARG", "url required", null)
                } else {
                    // Replies with the new openId.
                    result.success(open { call.argument<Any>(it) })
                }
            }
            "play" -> {
                if (!gate.playRequested()) player?.play()
                result.success(null)
            }
            "pause" -> {
                if (!gate.pauseRequested()) player?.pause()
                result.success(null)
            }
            "seekTo" -> {
                // Dart integers can arrive as Int or Long, so the value is read as Number. A
                // missing ms seeks to 0.
                player?.seekTo((call.argument<Number>("ms") ?: 0).toLong())
                result.success(null)
            }
            "selectAudioTrack" -> result.success(
                selectTrack(C.TRACK_TYPE_AUDIO, call.argument<Int>("groupIndex") ?: -1, call.argument<Int>("trackIndex") ?: 0),
            )
            "selectSubtitleTrack" -> result.success(
                selectTrack(C.TRACK_TYPE_TEXT, call.argument<Int>("groupIndex") ?: -1, call.argument<Int>("trackIndex") ?: 0),
            )
            else -> result.notImplemented()
        }
    }

    /** Abre la URL de arg("url") con un openId nuevo, armando la puerta antes de prepare(). */
    private fun open(arg: (String) -> Any?): Int {
        // Callers have already checked that url is a String.
        val url = arg("url") as String
        // A missing or non-numeric start position starts at 0. Likewise, autoPlay defaults to
        // true, and isLive counts only when it is exactly true.
        val startMs = (arg("startPositionMs") as? Number)?.toLong() ?: 0L
        val autoPlay = arg("autoPlay") as? Boolean ?: true
        isLiveView = arg("isLive") == true
        lastTimeoutMs = (arg("firstFrameTimeoutMs") as? Number)?.toLong() ?: FirstFrameGate.DEFAULT_TIMEOUT_MS
        liveEndedRetries = 0
        // The id is bumped before arm, so the first open returns 1 and the third returns 3.
        ffOpenId++
        ffArmAt = ffNow()
        ffAudioAt = -1L
        ffReadyAt = -1L
        ffFrameAt = -1L
        // A surface that is already valid counts as reached at the arm, giving surfaceMs 0.
        // Otherwise it waits for surfaceCreated.
        ffSurfaceAt = if (surfaceValid()) ffArmAt else -1L
        ffSurfaceBeforeReady = null
        // The listener and the surface are attached only once, when the player is built. Later
        // opens only swap the media item.
        val p = player ?: ExoPlayer.Builder(context).build().also {
            it.addListener(listener)
            it.setVideoSurfaceView(surfaceView)
            player = it
        }
        p.setMediaItem(MediaItem.fromUri(url), startMs)
        // Arming before prepare means that the state, track and frame callbacks caused by prepare
        // find the gate already holding or muted for this openId. An absent or unknown gateMode
        // falls back to MUTE with autoPlay and to PAUSE without it.
        gate.arm(ffOpenId, GateMode.parse(arg("gateMode") as? String, autoPlay), autoPlay, startMs, lastTimeoutMs, isLiveView)
        // This replaces any tick chain left from the previous open.
        startGateTicks()
        p.prepare()
        ff("open live=$isLiveView start=${startMs}ms")
        return ffOpenId
    }

    /** Selects track [trackIndex] of group [groupIndex] of [Tracks.groups]; a negative group turns the type off. */
    private fun selectTrack(type: Int, groupIndex: Int, trackIndex: Int): Boolean {
        // Returns false without a player, or when the group is missing, is of another type, or the
        // track index is outside 0 until length.
        val p = player ?: return false
        val builder = p.trackSelectionParameters.buildUpon()
        if (groupIndex < 0) {
            p.trackSelectionParameters = builder.setTrackTypeDisabled(type, true).build()
            return true
        }
        // groupIndex counts over all groups of every type, matching the indices that listTracks
        // reports. For example, audio at position 2 after video and text groups is group 2.
        val group = p.currentTracks.groups.getOrNull(groupIndex) ?: return false
        if (group.type != type || trackIndex !in 0 until group.length) return false
        // Re-enables the type in case a negative group had turned it off earlier, then pins the
        // chosen track.
        p.trackSelectionParameters = builder
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
        return true
    }

    fun startGateTicks() {
        // Removing the pending tick first keeps a second open from running two 250 ms chains at
        // once.
        mainHandler.removeCallbacks(gateTick)
        if (gate.needsTicks) mainHandler.postDelayed(gateTick, 250L)
    }

    fun startBufferHealthLogging() {
        // Stopping first keeps repeated starts to a single chain. The first run is immediate.
        stopBufferHealthLogging()
        mainHandler.post(bufferHealthTick)
    }

    fun stopBufferHealthLogging() = mainHandler.removeCallbacks(bufferHealthTick)

    fun startPositionTicker() {
        // Same pattern as buffer logging: at most one chain, first event immediate.
        stopPositionTicker()
        mainHandler.post(positionTick)
    }

    fun stopPositionTicker() = mainHandler.removeCallbacks(positionTick)

    fun logPlaybackState(state: Int) {
        val name = when (state) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN"
        }
        Log.i(TAG, "playbackState=$name openId=$ffOpenId")
    }

    /**
     * One flat entry per track. groupIndex and trackIndex are exactly the arguments that
     * selectTrack expects back.
     */
    private fun listTracks(tracks: Tracks, type: Int): List<Map<String, Any?>> {
        val list = ArrayList<Map<String, Any?>>()
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != type) return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                list.add(mapOf(
                    "groupIndex" to groupIndex,
                    "trackIndex" to trackIndex,
                    "id" to format.id,
                    "language" to format.language,
                    "label" to format.label,
                    "mime" to format.sampleMimeType,
                    "selected" to group.isTrackSelected(trackIndex),
                    "supported" to group.isTrackSupported(trackIndex),
                ))
            }
        }
        return list
    }

    fun listAudioTracks(tracks: Tracks) = listTracks(tracks, C.TRACK_TYPE_AUDIO)

    fun listSubtitleTracks(tracks: Tracks) = listTracks(tracks, C.TRACK_TYPE_TEXT)

    /**
     * Only selected video tracks are logged, so a group with none selected prints nothing.
     */
    fun logVideoFormat(tracks: Tracks) {
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSelected(i)) continue
                val f = group.getTrackFormat(i)
                Log.i(TAG, "video ${f.sampleMimeType} ${f.width}x${f.height} codecs=${f.codecs} fps=${f.frameRate}")
            }
        }
    }

    /**
     * Text and other types become OTHER. isSupported is true when at least one track in the group
     * can be played.
     */
    fun gateTrackInfos(tracks: Tracks): List<TrackGroupInfo> = tracks.groups.map {
        val kind = when (it.type) {
            C.TRACK_TYPE_VIDEO -> TrackKind.VIDEO
            C.TRACK_TYPE_AUDIO -> TrackKind.AUDIO
            else -> TrackKind.OTHER
        }
        TrackGroupInfo(kind, it.isSupported)
    }

    fun ffTracks(tracks: Tracks) {
        // For example, a video group with no playable track and an audio group give "tracks
        // [VIDEO(unsupported),AUDIO]".
        val kinds = gateTrackInfos(tracks).joinToString(",") { "${it.kind}${if (it.anySupported) "" else "(unsupported)"}" }
        ff("tracks [$kinds]")
    }

    /**
     * elapsedRealtime is monotonic and keeps counting in deep sleep, so differences between these
     * stamps are valid durations.
     */
    fun ffNow(): Long = SystemClock.elapsedRealtime()

    fun ff(msg: String) {
        // For example, 120 ms after the third open it logs "ff#3 +120ms msg". Before any open, the
        // offset is -1.
        Log.i(TAG, "ff#$ffOpenId +${if (ffArmAt > 0) ffNow() - ffArmAt else -1}ms $msg")
    }

    /** Sends the startup timings, each in ms since the arm (-1 when not reached). */
    fun ffSendSummary(reason: String) {
        // For example, an arm at 10000 and ready at 10450 give readyMs 450. An unset end or an
        // unset arm gives -1.
        fun since(at: Long) = if (at > 0 && ffArmAt > 0) at - ffArmAt else -1L
        eventSink?.success(mapOf(
            "event" to "ffSummary",
            "reason" to reason,
            "openId" to ffOpenId,
            "surfaceMs" to since(ffSurfaceAt),
            "readyMs" to since(ffReadyAt),
            "frameMs" to since(ffFrameAt),
            "audioMs" to since(ffAudioAt),
            "surfaceBeforeReady" to ffSurfaceBeforeReady,
        ))
    }

    fun applyVideoAspect(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // The ratio uses display width, that is, width times the pixel aspect. For example,
            // 1440x1080 with pixel ratio 4/3 gives 1920/1080, about 1.78. A zero size, as reported
            // before the format is known, leaves the ratio unchanged.
            container.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
        }
    }

    // --- GateHost ---------------------------------------------------------------------------

    override fun surfaceValid(): Boolean = surfaceView.holder.surface?.isValid == true

    /**
     * Each gate event becomes one map tagged with its openId. An undecodable video is reported as
     * a generic error carrying the decoding-format-unsupported code. Nothing is sent without a
     * sink.
     */
    override fun emit(event: GateEvent) {
        eventSink?.success(when (event) {
            is GateEvent.Presented -> mapOf("event" to "gatePresented", "openId" to event.openId, "reason" to event.reason)
            is GateEvent.FirstFrameTimeout -> mapOf(
                "event" to "firstFrameTimeout",
                "openId" to event.openId,
                "surface" to event.surface,
                "state" to event.state,
                "mode" to event.mode,
            )
            is GateEvent.UnsupportedVideo -> mapOf(
                "event" to "error",
                "code" to PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                "message" to "video format unsupported",
                "openId" to event.openId,
            )
            is GateEvent.StartBeyondEnd -> mapOf("event" to "startBeyondEnd", "openId" to event.openId)
        })
    }

    /**
     * Holding sets playWhenReady to false, so prepare and buffering continue but playback does not
     * advance.
     */
    override fun holdPlayback(on: Boolean) {
        player?.playWhenReady = !on
    }

    override fun seekToCurrent() {
        // Seeking to the current position is the gate's nudge for a player that is ready but shows
        // no frame.
        player?.let { it.seekTo(it.currentPosition) }
    }

    override fun seekToStart() {
        // Used by the gate when the requested start lies beyond the end of the media.
        player?.seekTo(0L)
    }

    override fun setVolume(volume: Float) {
        player?.volume = volume
    }

    /**
     * Gate messages share the ff log line format and openId prefix.
     */
    override fun trace(message: String) = ff(message)

    // --- PlatformView -----------------------------------------------------------------------

    override fun getView(): View = container

    override fun dispose() {
        // Queued ticks are removed first, so no ticker runs against a released player. The gate is
        // disarmed before release, so it can still restore the volume on the player.
        mainHandler.removeCallbacksAndMessages(null)
        gate.disarm()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        surfaceView.holder.removeCallback(surfaceCallback)
        player?.let {
            // The listener and surface are detached before release, so nothing calls back into
            // this disposed view.
            it.removeListener(listener)
            it.clearVideoSurfaceView(surfaceView)
            it.release()
        }
        player = null
        container.removeAllViews()
    }

    private companion object {
        const val TAG = "NativeExoPlayerView"
    }
}
