package org.daldavel.novastream;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.startup.InitializationProvider;

import com.android.providers.tv.TvProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity as Android does (under Robolectric, with the Flutter stand-in)
 * and plays the Dart side from a calls file, printing every reply, event and push. Run with
 * {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=start/calls.txt}
 * and optionally {@code -Dintent=<uri>} (launch with ACTION_VIEW on that data) and
 * {@code -Dhardware=<name>} (Build.HARDWARE). Lines of the calls file:
 * <pre>
 *   channel method {json}     a method call; a channel without "/" is under org.daldavel.novastream/
 *   listen channel            listens on an event channel
 *   intent uri                delivers a new ACTION_VIEW intent
 *   key code                  presses and releases a key
 *   leave                     the user leaves the app (onUserLeaveHint)
 *   query uri                 prints the rows of a content URI
 *   wait ms                   lets the app and its player run for that long
 *   destroy                   ends the activity
 * </pre>
 * "$MEDIA" in a line becomes the URI of a generated two-second WAV file; the "params" of a
 * flutter/platform_views create are sent encoded as the view factory's creation params.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<String> heard = new HashSet<>();
    private ActivityController<MainActivity> controller;
    private BinaryMessenger dart;

    @Test
    public void run() throws Exception {
        String hardware = System.getProperty("hardware");
        if (hardware != null) ShadowBuild.setHardware(hardware);
        // Android creates the manifest's providers when the process starts, Robolectric on first use.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // The device's TV provider, which Android TV has and Robolectric lacks.
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("intent") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("intent")));
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        java.lang.reflect.Method getEngine = FlutterActivity.class.getDeclaredMethod("getFlutterEngine");
        getEngine.setAccessible(true);
        FlutterEngine engine = (FlutterEngine) getEngine.invoke(controller.get());
        dart = engine.getDartExecutor().dart;
        print("started " + controller.get().getClass().getName()
                + " shellArgs=" + String.join(" ", engine.getDartVmArgs()));
        String media = writeWav().toURI().toString();
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "start/calls.txt")).toPath())) {
            line = line.trim().replace("$MEDIA", media);
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            step(line.split("\\s+", 3));
        }
    }

    private void step(String[] p) throws Exception {
        switch (p[0]) {
            case "listen":
                String events = channel(p[1]);
                heard.add(events);
                dart.setMessageHandler(events, (message, reply) -> {
                    print(message == null ? "event " + events + " end" : "event " + events + " " + decode(message));
                    reply.reply(null);
                });
                call(events, "listen", null);
                return;
            case "intent":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(p[1])));
                break;
            case "key":
                int code = Integer.parseInt(p[1]);
                AudioManager audio = controller.get().getSystemService(AudioManager.class);
                int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                boolean down = controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                boolean up = controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                print("consumed down=" + down + " up=" + up + " music volume " + before + " -> "
                        + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case "leave":
                controller.userLeaving();
                print("inPictureInPicture=" + controller.get().isInPictureInPictureMode());
                break;
            case "query":
                try (Cursor rows = controller.get().getContentResolver().query(Uri.parse(p[1]), null, null, null, null)) {
                    while (rows.moveToNext()) {
                        StringBuilder row = new StringBuilder("row");
                        for (int i = 0; i < rows.getColumnCount(); i++) {
                            row.append(' ').append(rows.getColumnName(i)).append('=').append(rows.getString(i));
                        }
                        print(row.toString());
                    }
                }
                break;
            case "wait":
                run(Long.parseLong(p[1]));
                break;
            case "destroy":
                controller.pause().stop().destroy();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) print("log " + item.msg);
                break;
            default:
                Object args = p.length > 2 ? toJava(new JSONTokener(p[2]).nextValue()) : null;
                if (p[0].equals("flutter/platform_views") && args instanceof Map && ((Map<?, ?>) args).get("params") != null) {
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) args;
                    ByteBuffer params = StandardMessageCodec.INSTANCE.encodeMessage(map.get("params"));
                    byte[] bytes = new byte[params.remaining()];
                    params.get(bytes);
                    map.put("params", bytes);
                }
                call(channel(p[0]), p[1], args);
        }
        run(0);
    }

    /** Sends a method call as Dart would and prints its reply once it comes. */
    private void call(String channel, String method, Object args) throws InterruptedException {
        if (heard.add(channel)) {
            dart.setMessageHandler(channel, (message, reply) -> {
                MethodCall push = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
                print("push " + channel + " " + push.method + " " + push.arguments);
                reply.reply(null);
            });
        }
        CountDownLatch done = new CountDownLatch(1);
        dart.send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), reply -> {
            print(reply == null ? "not implemented" : "reply " + decode(reply));
            done.countDown();
        });
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) run(10);
        if (done.getCount() > 0) print("no reply");
    }

    private static String decode(ByteBuffer envelope) {
        try {
            return String.valueOf(StandardMethodCodec.INSTANCE.decodeEnvelope(envelope));
        } catch (FlutterException e) {
            return "error " + e.code + " " + e.getMessage();
        }
    }

    /** Runs the main looper for ms of clock time, giving the player's threads real time too. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    private static String channel(String name) {
        return name.contains("/") ? name : "org.daldavel.novastream/" + name;
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Two seconds of a 440 Hz tone, 16-bit mono PCM at 8 kHz, as a WAV file. */
    private static File writeWav() throws IOException {
        int rate = 8000;
        int samples = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    private static synchronized void print(String text) {
        System.out.println(text);
    }
}
