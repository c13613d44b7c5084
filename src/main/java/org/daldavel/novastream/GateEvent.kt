package org.daldavel.novastream

/**
 * Eventos emitidos por la puerta de primer fotograma. Las trazas van por otra vía:
 * [GateHost.trace].
 */
public sealed class GateEvent {
    /**
     * Every event carries the openId passed to arm, so a listener can tell which open it belongs
     * to.
     */
    public abstract val openId: Int

    public data class Presented(override val openId: Int, val reason: String) : GateEvent()
    public data class FirstFrameTimeout(
        override val openId: Int,
        val surface: Boolean,
        val state: Int,
        val mode: String,
    ) : GateEvent()
    public data class UnsupportedVideo(override val openId: Int) : GateEvent()
    public data class StartBeyondEnd(override val openId: Int) : GateEvent()
}
