/*
 * Exercises the native ExoPlayer platform view. The first two tests create view 1 through
 * flutter/platform_views as Dart does, drive it over its own method channel and read the maps it
 * sends on its own event channel. The last test builds the view and its player listener directly
 * and feeds the listener errors. Each event is a map keyed by "event", which named() filters on,
 * and DartSide.run lets the player run long enough to become ready, end or fail.
 */
package org.daldavel.novastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandardMessageCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The native_exo platform view as Dart creates it, and its listener's error and live paths. */
@RunWith(RobolectricTestRunner.class)
public class NativeExoPlayerViewTest {
    /**
     * The _1 suffix matches the id 1 that createView passes to create.
     */
    private static final String VIEW = "org.daldavel.novastream/native_exo_1";
    private DartSide side;

    @After
    public void close() {
        if (side != null) side.close();
    }

    /** Creates view 1 through flutter/platform_views and listens on its events. */
    private List<Object> createView() {
        // Stored in the field so the @After hook closes it.
        side = new DartSide(new Intent(Intent.ACTION_MAIN));
        // Creation params travel as StandardMessageCodec bytes, so the empty map is encoded and
        // copied into a byte array.
        ByteBuffer params = StandardMessageCodec.INSTANCE.encodeMessage(Collections.emptyMap());
        byte[] bytes = new byte[params.remaining()];
        params.get(bytes);
        Map<String, Object> create = new HashMap<>();
        create.put("id", 1);
        create.put("viewType", "org.daldavel.novastream/native_exo");
        create.put("params", bytes);
        // Create answers the new view's id.
        assertEquals(1, side.call("flutter/platform_views", "create", create));
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        // The events channel carries the same _1 suffix as the view id.
        side.listen("org.daldavel.novastream/native_exo_events_1", events::add);
        return events;
    }

    private static Map<String, Object> open(String url, boolean live) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("isLive", live);
        args.put("gateMode", "mute");
        return args;
    }

    private static List<Map<?, ?>> named(List<Object> events, String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        // A synchronized list must be locked by hand while it is iterated.
        synchronized (events) {
            for (Object e : events) if (name.equals(((Map<?, ?>) e).get("event"))) found.add((Map<?, ?>) e);
        }
        return found;
    }

    @Test
    public void viewOpensPlaysSelectsTracksReportsErrorsAndReleasesOnDispose() throws IOException {
        List<Object> events = createView();
        // An open without a url fails with ARG.
        assertEquals("ARG", ((FlutterException) side.call(VIEW, "open", Collections.emptyMap())).code);
        // The first open answers openId 1; later events carry that id.
        assertEquals(1, side.call(VIEW, "open", open(DartSide.wav(), false)));
        DartSide.run(1500);
        Map<?, ?> tracks = named(events, "tracksChanged").get(0);
        assertEquals(1, ((List<?>) tracks.get("audio")).size());
        Map<?, ?> presented = named(events, "gatePresented").get(0);
        // The generated WAV has no video, so the gate reports audioOnly.
        assertEquals("audioOnly", presented.get("reason"));
        assertEquals(1, presented.get("openId"));
        assertTrue(named(events, "playbackStateChanged").stream().anyMatch(e -> e.get("state").equals(Player.STATE_READY)));
        assertTrue(named(events, "isPlayingChanged").stream().anyMatch(e -> e.get("isPlaying").equals(true)));
        side.call(VIEW, "pause", null);
        side.call(VIEW, "seekTo", Collections.singletonMap("ms", 500));
        assertEquals(true, side.call(VIEW, "selectAudioTrack", Map.of("groupIndex", 0, "trackIndex", 0)));
        // The WAV has no subtitle groups, so group 0 is refused.
        assertEquals(false, side.call(VIEW, "selectSubtitleTrack", Map.of("groupIndex", 0, "trackIndex", 0)));
        // Group index -1 is accepted.
        assertEquals(true, side.call(VIEW, "selectSubtitleTrack", Map.of("groupIndex", -1)));

        // A second open answers openId 2, and the error below carries that id.
        assertEquals(2, side.call(VIEW, "open", open("file:///no/such/media.mp4", false)));
        // Twenty seconds let the missing file's load fail.
        DartSide.run(20000);
        Map<?, ?> error = named(events, "error").get(0);
        assertEquals(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, error.get("code"));
        assertEquals(2, error.get("openId"));
        assertEquals("error", named(events, "ffSummary").get(0).get("reason"));

        assertEquals(null, side.call("flutter/platform_views", "dispose", Collections.singletonMap("id", 1)));
        // After dispose the view's channel answers no method.
        assertSame(DartSide.NOT_IMPLEMENTED, side.call(VIEW, "play", null));
    }

    @Test
    public void liveStreamThatEndsIsRestartedThreeTimesThenFails() throws IOException {
        List<Object> events = createView();
        side.call(VIEW, "open", open(DartSide.wav(), true));
        DartSide.run(25000);
        long ended = named(events, "playbackStateChanged").stream().filter(e -> e.get("state").equals(Player.STATE_ENDED)).count();
        // One end of the first play plus three restarts gives 4 ended states before the error.
        assertEquals(4, ended);
        List<Map<?, ?>> errors = named(events, "error");
        assertEquals(1, errors.size());
        assertEquals("live stream ended", errors.get(0).get("message"));
    }

    @Test
    public void decoderErrorsOutsideLiveAreReportedAsStuck() {
        // Built directly with id 2, so no platform view channel is involved.
        NativeExoPlayerView view = new NativeExoPlayerView(RuntimeEnvironment.getApplication(), 2, null, new DartExecutor());
        List<Object> events = new ArrayList<>();
        view.setEventSink(new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {}

            @Override
            public void endOfStream() {}
        });
        NativeExoPlayerViewPlayerListener listener = new NativeExoPlayerViewPlayerListener(view);
        // A decoding failure outside live both sends decoderStuck and counts among the error
        // events.
        listener.onPlayerError(new PlaybackException("decode", null, PlaybackException.ERROR_CODE_DECODING_FAILED));
        assertEquals(1, named(events, "decoderStuck").size());
        assertEquals(PlaybackException.ERROR_CODE_DECODING_FAILED, named(events, "decoderStuck").get(0).get("code"));
        listener.onPlayerError(new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        view.setLiveView(true);
        listener.onPlayerError(new PlaybackException("decode", null, PlaybackException.ERROR_CODE_DECODING_FAILED));
        // In live mode the same decoding failure adds no new decoderStuck.
        assertEquals(1, named(events, "decoderStuck").size());
        // Three failures give 3 error events: the first decode, the IO one and the live decode.
        assertEquals(3, named(events, "error").size());
        view.dispose();
    }
}
