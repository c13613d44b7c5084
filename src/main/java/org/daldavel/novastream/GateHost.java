/*
 * Declares the host callbacks: surface validity, event emission, playback hold, seeking, volume
 * and tracing.
 */
package org.daldavel.novastream;

public interface GateHost {
    boolean surfaceValid();
    void emit(GateEvent event);
    void holdPlayback(boolean on);
    void seekToCurrent();
    void seekToStart();
    void setVolume(float volume);
    void trace(String message);
}
