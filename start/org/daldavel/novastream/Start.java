package org.daldavel.novastream;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandardMessageCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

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
 * "$MEDIA" in a line becomes the URI of a generated two-second WAV file (DartSide.wav()); the "params" of a
 * flutter/platform_views create are sent encoded as the view factory's creation params.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<String> heard = new HashSet<>();
    private DartSide side;

    @Test
    public void run() throws Exception {
        String hardware = System.getProperty("hardware");
        if (hardware != null) ShadowBuild.setHardware(hardware);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("intent") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("intent")));
        }
        side = new DartSide(intent);
        print("started " + side.activity().getClass().getName()
                + " shellArgs=" + String.join(" ", side.engine.getDartVmArgs()));
        String media = DartSide.wav();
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
                reply(() -> side.listen(events, event -> print("event " + events + " " + event)));
                return;
            case "intent":
                side.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(p[1])));
                break;
            case "key":
                int code = Integer.parseInt(p[1]);
                AudioManager audio = side.activity().getSystemService(AudioManager.class);
                int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                boolean down = side.activity().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                boolean up = side.activity().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                print("consumed down=" + down + " up=" + up + " music volume " + before + " -> "
                        + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case "leave":
                side.controller.userLeaving();
                print("inPictureInPicture=" + side.activity().isInPictureInPictureMode());
                break;
            case "query":
                try (Cursor rows = side.activity().getContentResolver().query(Uri.parse(p[1]), null, null, null, null)) {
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
                DartSide.run(Long.parseLong(p[1]));
                break;
            case "destroy":
                side.close();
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
                String channel = channel(p[0]);
                if (heard.add(channel)) {
                    side.pushes(channel, push -> print("push " + channel + " " + push.method + " " + push.arguments));
                }
                reply(() -> side.call(channel, p[1], args));
        }
        DartSide.run(0);
    }

    /** Sends a message as Dart would and prints its reply once it comes. */
    private static void reply(Supplier<Object> send) {
        Object reply;
        try {
            reply = send.get();
        } catch (AssertionError e) {
            print("no reply");
            return;
        }
        if (reply == DartSide.NOT_IMPLEMENTED) {
            print("not implemented");
        } else if (reply instanceof FlutterException) {
            print("reply error " + ((FlutterException) reply).code + " " + ((FlutterException) reply).getMessage());
        } else {
            print("reply " + reply);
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

    private static synchronized void print(String text) {
        System.out.println(text);
    }
}
