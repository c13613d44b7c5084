/*
 * Drives FirstFrameGate directly through a recording host, with no player and with every time
 * passed in as a number. Each test arms the gate and feeds it events such as ready, buffering,
 * tick, firstFrame, ended, tracks and errors. The tests then check the host's hold flag, volume,
 * seek counts and emitted events. Later arms in the same test show that each arm starts fresh for
 * its new openId.
 */
package org.daldavel.novastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The first-frame gate's modes, clock, timeout and track rules, and GateMode.parse. */
public class FirstFrameGateTest {
    /**
     * Records every call from the gate. volume starts at -1, so any assertion on it proves the
     * gate actually set it. surface lets a test make the surface invalid.
     */
    private static final class Host implements GateHost {
        boolean surface = true;
        boolean hold;
        float volume = -1f;
        int seeksToCurrent;
        int seeksToStart;
        final List<GateEvent> events = new ArrayList<>();

        @Override public boolean surfaceValid() { return surface; }
        @Override public void emit(GateEvent event) { events.add(event); }
        @Override public void holdPlayback(boolean on) { hold = on; }
        @Override public void seekToCurrent() { seeksToCurrent++; }
        @Override public void seekToStart() { seeksToStart++; }
        @Override public void setVolume(float volume) { this.volume = volume; }
        @Override public void trace(String message) {}
    }

    private final Host host = new Host();
    private final FirstFrameGate gate = new FirstFrameGate(host);

    private static List<TrackGroupInfo> groups(TrackGroupInfo... infos) {
        return Arrays.asList(infos);
    }

    @Test
    public void pauseModeHoldsUntilTheFirstFrameAndKeepsThePlayIntent() {
        // PAUSE holds playback from the arm at full volume. It swallows play requests (true) and
        // keeps the intent to play, releasing the hold only on the first frame.
        gate.arm(1, GateMode.PAUSE, true, 0L, 8000L, false);
        assertTrue(host.hold);
        assertEquals(1f, host.volume, 0f);
        assertTrue(gate.playRequested());
        gate.ready(100L);
        gate.firstFrame();
        assertFalse(host.hold);
        assertEquals(Collections.singletonList(new GateEvent.Presented(1, "firstFrame")), host.events);
        assertTrue(gate.isPresented(1));
        assertFalse(gate.isPresented(2));
        // A second frame for the same open emits nothing more.
        gate.firstFrame();
        assertEquals(1, host.events.size());

        gate.arm(2, GateMode.PAUSE, true, 0L, 8000L, false);
        // A pause requested before the frame is kept: the frame arrives and the hold stays on.
        assertTrue(gate.pauseRequested());
        gate.firstFrame();
        assertTrue(host.hold);
    }

    @Test
    public void muteModePlaysMutedHonoursPauseAndRestoresTheVolume() {
        // MUTE plays at volume 0 without holding. A pause or play during the gate toggles the hold
        // instead of reaching the player.
        gate.arm(1, GateMode.MUTE, true, 0L, 8000L, false);
        assertEquals(0f, host.volume, 0f);
        assertFalse(host.hold);
        assertTrue(gate.pauseRequested());
        assertTrue(host.hold);
        assertTrue(gate.playRequested());
        assertFalse(host.hold);
        // An error ends the gate and restores full volume.
        gate.onError();
        assertEquals(1f, host.volume, 0f);

        // Without autoPlay, MUTE holds from the start. disarm restores the volume and emits
        // nothing.
        gate.arm(2, GateMode.MUTE, false, 0L, 8000L, false);
        assertTrue(host.hold);
        gate.disarm();
        assertEquals(1f, host.volume, 0f);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void offModeReleasesOnReadyAndLeavesItsHold() {
        // OFF holds only because autoPlay is off, needs no ticks and leaves play requests to the
        // player (false).
        gate.arm(1, GateMode.OFF, false, 0L, 8000L, false);
        assertTrue(host.hold);
        assertFalse(gate.getNeedsTicks());
        assertFalse(gate.playRequested());
        // Ready alone presents with reason "off", and the hold set for a paused start is left in
        // place.
        gate.ready(10L);
        assertEquals(Collections.singletonList(new GateEvent.Presented(1, "off")), host.events);
        assertTrue(host.hold);
    }

    @Test
    public void onlyReadyTimeCountsTowardsTheNudgeAndTheTimeoutAndALateFrameStillReleases() {
        // With a 3000 ms timeout, only time spent ready counts: 1000 to 2500 adds 1500 ms,
        // buffering at 2500 stops the count, and ready again from 4000 adds more.
        gate.arm(1, GateMode.MUTE, true, 0L, 3000L, false);
        gate.ready(1000L);
        gate.tick(2500L);
        gate.buffering(2500L);
        gate.tick(3900L);
        assertEquals(0, host.seeksToCurrent);
        gate.ready(4000L);
        // At 4600 the ready time is 1500 plus 600, which is 2100 ms. One nudge (seekToCurrent) has
        // happened, while none had at 1500 ms.
        gate.tick(4600L);
        assertEquals(1, host.seeksToCurrent);
        gate.tick(5400L);
        assertTrue(host.events.isEmpty());
        // At 5500 the ready time reaches 3000 ms, which is the timeout. It reports the surface as
        // valid, the ready state and mode "MUTE", then holds, restores the volume and stops
        // ticking.
        gate.tick(5500L);
        assertEquals(Collections.singletonList(new GateEvent.FirstFrameTimeout(1, true, FirstFrameGate.STATE_READY, "MUTE")), host.events);
        assertTrue(host.hold);
        assertEquals(1f, host.volume, 0f);
        assertFalse(gate.getNeedsTicks());
        // After a timeout, play is still taken by the gate, and a late first frame still presents
        // and releases the hold.
        assertTrue(gate.playRequested());
        assertTrue(host.hold);
        gate.firstFrame();
        assertEquals(new GateEvent.Presented(1, "firstFrame"), host.events.get(1));
        assertFalse(host.hold);

        // A timeout of 0 does not fire at once. Here it fires at 8000 ms of ready time and not at
        // 7999. With the surface invalid, the nudge count stays at one.
        gate.arm(2, GateMode.PAUSE, true, 0L, 0L, false);
        host.surface = false;
        gate.ready(0L);
        gate.tick(7999L);
        assertEquals(1, host.seeksToCurrent);
        gate.tick(8000L);
        assertEquals(new GateEvent.FirstFrameTimeout(2, false, FirstFrameGate.STATE_READY, "PAUSE"), host.events.get(2));
    }

    @Test
    public void aStartBeyondTheEndGoesBackToTheStartOnceAndOnlyVodEndsTheGate() {
        // A start at 60000 ms that ends immediately seeks back to 0 once and reports
        // StartBeyondEnd.
        gate.arm(1, GateMode.PAUSE, true, 60000L, 8000L, false);
        gate.ended(100L);
        assertEquals(1, host.seeksToStart);
        assertEquals(Collections.singletonList(new GateEvent.StartBeyondEnd(1)), host.events);
        // A second end does not seek again. It presents with reason "ended" instead.
        gate.ended(200L);
        assertEquals(1, host.seeksToStart);
        assertEquals(new GateEvent.Presented(1, "ended"), host.events.get(1));

        // For a live open, ended neither seeks nor presents.
        gate.arm(2, GateMode.PAUSE, true, 0L, 8000L, true);
        gate.ended(300L);
        assertEquals(2, host.events.size());
    }

    @Test
    public void tracksReleaseAudioOnlyAndReportUndecodableVideo() {
        TrackGroupInfo audio = new TrackGroupInfo(TrackKind.AUDIO, true);
        TrackGroupInfo badVideo = new TrackGroupInfo(TrackKind.VIDEO, false);
        gate.arm(1, GateMode.MUTE, true, 0L, 8000L, false);
        // No groups yet, or at least one decodable video group among the undecodable ones,
        // produces no event.
        gate.tracks(groups());
        gate.tracks(groups(badVideo, new TrackGroupInfo(TrackKind.VIDEO, true), audio));
        assertTrue(host.events.isEmpty());
        // Only undecodable video next to audio reports UnsupportedVideo, and only once for
        // repeated track lists.
        gate.tracks(groups(badVideo, audio));
        gate.tracks(groups(badVideo, audio));
        assertEquals(Collections.singletonList(new GateEvent.UnsupportedVideo(1)), host.events);

        // The same tracks on a live open present with reason "videoUnsupported" instead of
        // reporting an error.
        gate.arm(2, GateMode.MUTE, true, 0L, 8000L, true);
        gate.tracks(groups(badVideo, audio));
        assertEquals(new GateEvent.Presented(2, "videoUnsupported"), host.events.get(1));

        // Groups of other kinds alone change nothing. Audio with no video group presents with
        // reason "audioOnly".
        gate.arm(3, GateMode.MUTE, true, 0L, 8000L, false);
        gate.tracks(groups(new TrackGroupInfo(TrackKind.OTHER, true)));
        gate.tracks(groups(audio));
        assertEquals(new GateEvent.Presented(3, "audioOnly"), host.events.get(2));
    }

    @Test
    public void gateModeParsesExactNamesAndFallsBackToMuteOrPause() {
        assertEquals(GateMode.PAUSE, GateMode.Companion.parse("pause", true));
        assertEquals(GateMode.MUTE, GateMode.Companion.parse("mute", false));
        assertEquals(GateMode.OFF, GateMode.Companion.parse("off", true));
        // Names match only in exact lowercase. "OFF" falls back to MUTE because autoPlay is true,
        // and null falls back to PAUSE because autoPlay is false.
        assertEquals(GateMode.MUTE, GateMode.Companion.parse("OFF", true));
        assertEquals(GateMode.PAUSE, GateMode.Companion.parse(null, false));
    }
}
