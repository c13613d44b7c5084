package org.daldavel.novastream

/**
 * Estrategia de espera del primer fotograma.
 *
 * - [PAUSE] — el arranque ocurre pausado hasta el primer fotograma.
 * - [MUTE] — reproduce mudo hasta el primer fotograma; un Pause del host se atiende de verdad, y
 *   un Play durante el gate deja reproducir.
 * - [OFF] — reproduce libre; sin espera.
 */
enum class GateMode {
    PAUSE,
    MUTE,
    OFF,
    ;

    /**
     * Matching is exact and case-sensitive, so "Pause", "OFF" or null go through the fallback,
     * which never yields OFF.
     */
    companion object {
        /** Parseo: `pause` | `mute` | `off`. Desconocido → [fallbackToMute] decide
         *  (true → mute; false → pause). */
        fun parse(value: String?, fallbackToMute: Boolean): GateMode = when (value) {
            "pause" -> PAUSE
            "mute" -> MUTE
            "off" -> OFF
            else -> if (fallbackToMute) MUTE else PAUSE
        }
    }
}
