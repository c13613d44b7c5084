package org.daldavel.novastream

/**
 * Puerta de primer fotograma y liberación de audio.
 *
 * Es determinista e independiente del cliente Media3: todo lo observable llega por eventos
 * ([ready], [firstFrame], [tracks], [buffering]…) y todo lo que acciona sobre el player pasa por
 * [GateHost]. Sin Android, sin reloj implícito: el tiempo entra explícito porque el gate mide el
 * tiempo que está en READY (solo READY cuenta) y ese reloj debe ser inyectable.
 *
 * Estrategia de espera por modo: pause → arranca pausado y reproduce al liberar; mute → reproduce
 * mudo hasta el primer fotograma; off → sin espera, se libera al llegar a READY.
 */
public class FirstFrameGate(private val host: GateHost) {
    public var armed: Boolean = false
        private set
    public var released: Boolean = false
        private set
    public var openId: Int = 0
        private set
    public var mode: GateMode = GateMode.OFF
        private set
    public var autoPlayPending: Boolean = true
        private set
    private var startMs = 0L
    private var timeoutMs = DEFAULT_TIMEOUT_MS
    private var live = false
    public var frameSeen: Boolean = false
        private set
    public var timedOut: Boolean = false
        private set
    private var nudged = false
    private var unsupportedEmitted = false
    public var playbackState: Int = STATE_IDLE
        private set
    private var readySince = -1L
    private var readyAccumMs = 0L

    /** Indica si el gate necesita recibir [tick]. */
    public val needsTicks: Boolean get() = armed && !released && mode != GateMode.OFF && !timedOut

    // --- alimentación de eventos -------------------------------------------------------

    public fun ready(now: Long) {
        playbackState = STATE_READY
        if (!armed || released) return

        if (mode == GateMode.OFF) {
            release("off")
            return
        }

        // Only the first READY starts the clock, so repeated ready() calls don't restart it.
        // pauseClock clears it when READY is left.
        if (readySince < 0) readySince = now
    }

    public fun buffering(now: Long) {
        playbackState = STATE_BUFFERING
        // Leaving READY banks the elapsed time. For example, READY at 1000 and BUFFERING at 2500
        // add 1500; READY again at 4000 and a tick at 4600 give 2100 ms, enough for the nudge.
        pauseClock(now)
    }

    public fun idle(now: Long) {
        playbackState = STATE_IDLE
        pauseClock(now)
    }

    public fun ended(now: Long) {
        playbackState = STATE_ENDED
        pauseClock(now)
        if (!armed || released) return

        // startBeyondEnd: la posición de inicio pedida cae más allá del final. Se corrige
        // yendo al inicio.
        if (startMs > 0) {
            startMs = 0L
            host.trace("gate startBeyondEnd: seekToStart")
            host.seekToStart()
            host.emit(GateEvent.StartBeyondEnd(openId))
            return
        }

        // Fuera de vivo, llegar al final libera la puerta.
        if (!live) release("ended")
    }

    /**
     * Primer fotograma real renderizado. Un fotograma tardío tras el timeout igual libera.
     */
    public fun firstFrame() {
        // timedOut is not checked, so a frame after the timeout still releases and applies the
        // stored play intent.
        if (!armed || released) return
        frameSeen = true
        host.trace("gate firstFrame surface=${host.surfaceValid()} late=$timedOut")
        release("firstFrame")
    }

    /** Error del player con la puerta viva: en modo mute se restaura el volumen. */
    public fun onError() {
        if (!armed || released) return
        if (mode == GateMode.MUTE) host.setVolume(1f)
    }

    public fun surfaceChanged() {
        if (!armed || released || frameSeen || mode == GateMode.OFF) return
        // Unlike the tick nudge, this one does not set nudged, so it may repeat on every surface
        // change.
        if (playbackState == STATE_READY && host.surfaceValid()) {
            host.trace("gate nudge (transición de surface)")
            host.seekToCurrent()
        }
    }

    /** Incompatible = todos los track groups de vídeo con `anySupported == false`. */
    public fun tracks(groups: List<TrackGroupInfo>) {
        // An empty track list says nothing yet, so the gate keeps waiting.
        if (!armed || released || groups.isEmpty()) return

        val hasVideo = groups.any { it.kind == TrackKind.VIDEO }
        val hasAudio = groups.any { it.kind == TrackKind.AUDIO }

        if (!hasVideo) {
            // Solo audio: no hay fotograma que esperar — liberar.
            if (hasAudio) release("audioOnly")
            return
        }

        // One decodable video group is enough to keep waiting for the frame.
        if (groups.any { it.kind == TrackKind.VIDEO && it.anySupported }) return // se podrá ver

        // Vídeo presente pero ningún códec de vídeo decodificable.
        if (live) {
            // En vivo se libera el audio.
            host.trace("gate videoUnsupported (live): se libera el audio")
            release("videoUnsupported")
        } else if (!unsupportedEmitted) {
            // VOD: el evento se emite una sola vez.
            unsupportedEmitted = true
            host.trace("gate videoUnsupported (VOD): error 4005")
            host.emit(GateEvent.UnsupportedVideo(openId))
        }
    }

    // --- ciclo de vida -----------------------------------------------------------------

    public fun arm(
        openId: Int,
        mode: GateMode,
        autoPlayPending: Boolean,
        startMs: Long,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        live: Boolean = false,
    ) {
        this.openId = openId
        this.mode = mode
        this.autoPlayPending = autoPlayPending
        this.startMs = startMs
        // Zero or negative timeouts fall back to 8000 ms.
        this.timeoutMs = if (timeoutMs > 0) timeoutMs else DEFAULT_TIMEOUT_MS
        this.live = live
        armed = true
        released = false
        frameSeen = false
        timedOut = false
        nudged = false
        unsupportedEmitted = false
        readyAccumMs = 0L
        readySince = -1L
        playbackState = STATE_IDLE
        host.trace("gate arm mode=$mode autoPlay=$autoPlayPending start=${startMs}ms timeout=${this.timeoutMs}ms live=$live surface=${host.surfaceValid()}")

        // PAUSE always holds until release, while MUTE and OFF hold only when no autoplay is
        // pending.
        when (mode) {
            GateMode.PAUSE -> {
                host.setVolume(1f)
                host.holdPlayback(true) // espera arrancando pausado
            }

            GateMode.MUTE -> {
                host.setVolume(0f) // el audio nace mudo
                host.holdPlayback(!autoPlayPending) // espera solo si no hay autoplay
            }

            GateMode.OFF -> host.holdPlayback(!autoPlayPending)
        }
    }

    /** Suelta la puerta sin emitir ningún evento. */
    public fun disarm() {
        // Volume is restored only for a gate still waiting in PAUSE or MUTE, and no event is
        // emitted. The next arm resets the READY accumulation.
        if (armed && !released && mode != GateMode.OFF) host.setVolume(1f)
        armed = false
        released = false
        readySince = -1L
    }

    public fun tick(now: Long) {
        if (!needsTicks) return
        val since = readySince
        if (since < 0) return
        // This is the banked READY time plus the current READY stretch, so time in BUFFERING, IDLE
        // or ENDED is excluded.
        val inReadyMs = readyAccumMs + (now - since)

        // This fires at most once per arm. With an invalid surface it is retried on later ticks.
        if (!nudged && inReadyMs >= NUDGE_AFTER_MS && host.surfaceValid()) {
            nudged = true
            host.trace("gate nudge (${inReadyMs}ms en READY sin fotograma)")
            host.seekToCurrent()
        }

        // Once timed out, needsTicks turns false, so this block runs once per arm.
        if (!timedOut && inReadyMs >= timeoutMs) {
            timedOut = true
            // El timeout no libera la puerta: un fotograma tardío aún puede liberarla.
            host.holdPlayback(true)
            host.setVolume(1f)
            host.trace("gate timeout ${inReadyMs}ms surface=${host.surfaceValid()} state=$playbackState")
            host.emit(GateEvent.FirstFrameTimeout(openId, host.surfaceValid(), playbackState, mode.name))
        }
    }

    // --- consulta de presentación ------------------------------------------------------

    public fun isPresented(id: Int): Boolean = armed && released && openId == id

    /** @return true si la espera absorbió el comando. */
    public fun playRequested(): Boolean {
        // The intent is recorded even when the command is not absorbed, because release uses it to
        // decide whether to keep holding.
        autoPlayPending = true
        if (!armed || released || mode == GateMode.OFF) return false
        // After a timeout the hold set by tick stays, and only the stored intent changes.
        if (mode == GateMode.MUTE && !timedOut) {
            // El Play deja reproducir mudo sin desmontar la espera del primer fotograma.
            host.holdPlayback(false)
        }
        return true
    }

    /** @return true si la espera absorbió el comando. */
    public fun pauseRequested(): Boolean {
        autoPlayPending = false
        if (!armed || released || mode == GateMode.OFF) return false

        if (mode == GateMode.MUTE && !timedOut) {
            // Con la espera en mute, el Pause del host se atiende de verdad.
            host.holdPlayback(true)
        }
        return true
    }

    private fun pauseClock(now: Long) {
        val since = readySince
        if (since >= 0) {
            readyAccumMs += now - since
            readySince = -1L
        }
    }

    private fun release(reason: String) {
        // Every release path goes through here, and only the first one emits Presented.
        if (!armed || released) return
        released = true
        readySince = -1L
        // In OFF mode the hold set at arm is left untouched.
        if (mode != GateMode.OFF) {
            host.setVolume(1f)
            host.holdPlayback(!autoPlayPending)
        }
        host.trace("gate release reason=$reason playWhenReady=${autoPlayPending || mode == GateMode.OFF}")
        host.emit(GateEvent.Presented(openId, reason))
    }

    public companion object {
        // Estados de reproducción.
        public const val STATE_IDLE: Int = 1
        /**
         * These follow the same numbering as Media3's Player.STATE_* constants.
         */
        public const val STATE_BUFFERING: Int = 2
        public const val STATE_READY: Int = 3
        public const val STATE_ENDED: Int = 4

        public const val DEFAULT_TIMEOUT_MS: Long = 8_000L

        /** Tiempo en READY sin fotograma tras el que se hace un seek al punto actual. */
        public const val NUDGE_AFTER_MS: Long = 2_000L
    }
}
