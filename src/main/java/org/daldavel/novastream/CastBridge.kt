/*
 * Bridges Dart to the Google Cast framework: attach wires one method channel, one event channel
 * and a session listener; detach unhooks the listener and the ticker. Dart calls read the session
 * manager's current Cast session on demand and drive its remote media client, so nothing is cached
 * between calls. Session callbacks and a once-a-second position ticker flow back through emit,
 * which always hops to the main looper before writing to the event sink. The state shared across
 * paths is castContext, eventSink and positionTicker, so attach must run before any Dart call can
 * reach the Cast framework.
 */
package org.daldavel.novastream

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper

import androidx.mediarouter.app.MediaRouteChooserDialog

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Cast (Chromecast) bridge for the Flutter host activity.
 *
 * Exposes a MethodChannel ([METHOD_CHANNEL]) that the Flutter side calls to know
 * whether Cast is available, whether a session is active, to open the Cast device
 * chooser, to load a media URL onto the receiver, and to control playback. It also
 * exposes an EventChannel ([EVENT_CHANNEL]) that streams session state (connect /
 * disconnect / errors) and playback position back to Dart.
 *
 * If [CastContext.getSharedInstance] throws, castContext is set to null and the
 * channels keep responding (with isAvailable == false).
 */
class CastBridge(
    private val context: Context,
    private val activity: Activity?,
) {
    companion object {
        const val METHOD_CHANNEL = "org.daldavel.novastream/cast"
        const val EVENT_CHANNEL = "org.daldavel.novastream/cast_events"
    }

    /**
     * Null either before attach or when the shared Cast instance could not be obtained; every use
     * goes through safe calls, so a null here turns session commands into no-ops.
     */
    private var castContext: CastContext? = null
    /**
     * Set by the event channel's onListen and cleared by onCancel; while it is null, emitted
     * events are simply dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Handler on the main looper: events, the ticker and the chooser dialog all run through it, so
     * they stay on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The runnable currently scheduled on main, kept so stopPositionTicker can remove it; null
     * means no ticker is running.
     */
    private var positionTicker: Runnable? = null

    /**
     * Registers the session listener and both channels; detach is its counterpart and removes the
     * same listener instance.
     */
    fun attach(messenger: BinaryMessenger) {
        try {
            castContext = CastContext.getSharedInstance(context)
            castContext?.sessionManager?.addSessionManagerListener(
                sessionListener,
                CastSession::class.java,
            )
        } catch (_: Exception) {
            castContext = null // Cast unsupported on this device — keep app running
        }

        // Commands that need a session still answer true when none exists, because the safe calls
        // just skip the work; for example "play" with no session replies true and does nothing.
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(castContext != null)
                "isConnected" -> result.success(currentSession()?.isConnected == true)
                "deviceName" -> result.success(currentSession()?.castDevice?.friendlyName)
                "endSession" -> {
                    // The true argument asks the framework to stop casting on the receiver as well
                    // as ending the session.
                    castContext?.sessionManager?.endCurrentSession(true)
                    result.success(true)
                }
                "showChooser" -> {
                    val act = activity
                    if (act != null && castContext != null) {
                        // The dialog is built on the main thread, but the reply is sent right
                        // after posting, so true means the chooser was scheduled; exceptions while
                        // building or showing it are swallowed.
                        main.post {
                            try {
                                val themed =
                                    ContextThemeWrapper(
                                        act,
                                        androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog,
                                    )
                                val dialog = MediaRouteChooserDialog(themed)
                                dialog.setRouteSelector(castContext!!.mergedSelector!!)
                                dialog.show()
                            } catch (_: Exception) {
                            }
                        }
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "loadMedia" -> {
                    val url = call.argument<String>("url")
                    // Defaults fill every argument except url: an HLS mime type, empty title and
                    // subtitle, not live, start at 0.
                    val mime = call.argument<String>("mime") ?: "application/x-mpegURL"
                    val title = call.argument<String>("title") ?: ""
                    val subtitle = call.argument<String>("subtitle") ?: ""
                    val poster = call.argument<String>("poster")
                    val isLive = call.argument<Boolean>("isLive") ?: false
                    // Read as Number and converted, so either an Integer or a Long from Dart
                    // becomes a Long position.
                    val startPositionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                    // A missing url is the only argument error; it answers with code ARG and
                    // returns before any load.
                    if (url == null) {
                        result.error("ARG", "url required", null)
                        return@setMethodCallHandler
                    }
                    // Replies false when there is no session to load into, true once the load
                    // request is sent.
                    result.success(loadMedia(url, mime, title, subtitle, poster, isLive, startPositionMs))
                }
                "play" -> {
                    currentSession()?.remoteMediaClient?.play()
                    result.success(true)
                }
                "pause" -> {
                    currentSession()?.remoteMediaClient?.pause()
                    result.success(true)
                }
                "stop" -> {
                    currentSession()?.remoteMediaClient?.stop()
                    result.success(true)
                }
                "seekTo" -> {
                    // A missing ms seeks to position 0.
                    val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                    currentSession()?.remoteMediaClient?.seek(
                        MediaSeekOptions.Builder().setPosition(ms).build(),
                    )
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Only one listener is held at a time; a new onListen replaces the previous sink.
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            },
        )
    }

    /** Stops listening to the shared session manager and stops the ticker, so the bridge and its activity can go. */
    fun detach() {
        castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        stopPositionTicker()
    }

    private fun currentSession(): CastSession? =
        castContext?.sessionManager?.currentCastSession

    private fun loadMedia(
        url: String,
        mime: String,
        title: String,
        subtitle: String,
        poster: String?,
        isLive: Boolean,
        startPositionMs: Long,
    ): Boolean {
        // Without a connected session's remote media client nothing is built and the caller gets
        // false.
        val client = currentSession()?.remoteMediaClient ?: return false
        // Metadata is always movie-typed; subtitle and poster are only added when given.
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            if (subtitle.isNotEmpty()) putString(MediaMetadata.KEY_SUBTITLE, subtitle)
            if (poster != null) addImage(WebImage(Uri.parse(poster)))
        }
        // isLive selects a live stream type, otherwise buffered, so the receiver knows whether to
        // offer seeking within a fixed duration.
        val info = MediaInfo.Builder(url)
            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(mime)
            .setMetadata(metadata)
            .build()
        // The load is fired without waiting for its result, with autoplay on and playback starting
        // at startPositionMs.
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true)
                .setCurrentTime(startPositionMs)
                .build(),
        )
        return true
    }

    /**
     * Start and resume both emit "connected" with the same payload and restart the ticker. Only
     * onSessionEnded and detach stop it.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(s: CastSession) = emit("starting")
        override fun onSessionStarted(s: CastSession, id: String) {
            emit("connected", mapOf("device" to (s.castDevice?.friendlyName ?: "")))
            startPositionTicker()
        }
        override fun onSessionStartFailed(s: CastSession, code: Int) =
            emit("error", mapOf("code" to code))
        override fun onSessionEnding(s: CastSession) = emit("ending")
        override fun onSessionEnded(s: CastSession, code: Int) {
            stopPositionTicker()
            emit("disconnected", mapOf("code" to code))
        }
        override fun onSessionResuming(s: CastSession, id: String) = emit("resuming")
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) {
            emit("connected", mapOf("device" to (s.castDevice?.friendlyName ?: "")))
            startPositionTicker()
        }
        override fun onSessionResumeFailed(s: CastSession, code: Int) =
            emit("error", mapOf("code" to code))
        override fun onSessionSuspended(s: CastSession, reason: Int) = emit("suspended")
    }

    private fun startPositionTicker() {
        // Stopping first keeps a single ticker: a start followed by a resume would otherwise leave
        // two runnables and emit each position twice per second.
        stopPositionTicker()
        positionTicker = object : Runnable {
            override fun run() {
                // The client is looked up on every tick; when there is none the tick emits nothing
                // but still reschedules itself.
                val client = currentSession()?.remoteMediaClient
                if (client != null) {
                    emit("position", mapOf(
                        "positionMs" to client.approximateStreamPosition,
                        "durationMs" to client.streamDuration,
                        "isPlaying" to client.isPlaying,
                    ))
                }
                // The runnable reposts itself, so only removeCallbacks in stopPositionTicker ends
                // the loop.
                main.postDelayed(this, 1000)
            }
        }
        main.postDelayed(positionTicker!!, 1000)
    }

    private fun stopPositionTicker() {
        positionTicker?.let { main.removeCallbacks(it) }
        positionTicker = null
    }

    /**
     * Payloads are the event name merged with extra, e.g. emit("error", mapOf("code" to code))
     * sends {"event": "error", "code": code}; posting to main keeps sink calls on the UI thread
     * even from the listener.
     */
    private fun emit(event: String, extra: Map<String, Any> = emptyMap()) {
        main.post {
            eventSink?.success(mapOf("event" to event) + extra)
        }
    }
}
