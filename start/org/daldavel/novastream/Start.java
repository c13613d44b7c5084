package org.daldavel.novastream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClientStandIn;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandardMessageCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 *   codec name mime kind [size]  adds a codec to the device; kind is hardware, software or encoder,
 *                             size is WxH for video, the channel count for audio (2 if left out)
 *   castdevice name           a Cast receiver with this name comes up; it is picked in the chooser shown
 *   launch                    opens another MainActivity in this process, as a second task would;
 *                             the lines after it talk to the newest activity
 *   wait ms                   lets the app and its player run for that long
 *   destroy                   ends the newest activity; the lines after it talk to the one before
 * </pre>
 * "$MEDIA" in a line becomes the URI of a generated two-second WAV file (DartSide.wav()), "$APK" the path of
 * a small file in the app's cache folder (a downloaded update); the "params" of a flutter/platform_views create
 * are sent encoded as the view factory's creation params. After each line the start prints the activities the
 * app asked to start, a dialog it showed and what the Cast receiver was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<String> heard = new HashSet<>();
    private final Deque<DartSide> earlier = new ArrayDeque<>();
    private DartSide side;
    private Dialog shown;
    private MediaLoadRequestData loaded;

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
        // A device's music stream stands at a middle level, not at Robolectric's 0.
        AudioManager audio = side.activity().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        String media = DartSide.wav();
        File apk = new File(side.activity().getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "PK update".getBytes());
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "start/calls.txt")).toPath())) {
            line = line.trim().replace("$MEDIA", media).replace("$APK", apk.getPath());
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            step(line.split("\\s+", 3));
            seen();
        }
    }

    /** Prints the activities the app asked to start, a newly shown dialog and a new load on the Cast receiver. */
    private void seen() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            print("started activity " + i.getAction() + " " + i.getData() + " " + i.getType());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shown && dialog.isShowing()) {
            shown = dialog;
            print("dialog " + dialog.getClass().getSimpleName() + " \""
                    + ((TextView) dialog.findViewById(androidx.mediarouter.R.id.mr_chooser_title)).getText() + "\"");
        }
        CastSession session = CastContext.getSharedInstance(side.activity()).getSessionManager().getCurrentCastSession();
        MediaLoadRequestData load = session == null ? null
                : ((RemoteMediaClientStandIn) session.getRemoteMediaClient()).getLoaded();
        if (load != null && load != loaded) print("receiver loaded " + load.toJson());
        loaded = load;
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
            case "codec":
                addCodec(p[1], p[2].split("\\s+"));
                break;
            case "castdevice":
                print(DartSide.pickCastDevice(p[1]) ? "picked " + p[1] + " in the chooser" : "no chooser shows " + p[1]);
                break;
            case "launch":
                earlier.push(side);
                side = new DartSide(new Intent(Intent.ACTION_MAIN)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                print("started another " + side.activity().getClass().getName() + " as a second task");
                break;
            case "wait":
                DartSide.run(Long.parseLong(p[1]));
                break;
            case "destroy":
                side.close();
                if (!earlier.isEmpty()) side = earlier.pop();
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

    /** Adds a codec to the device's MediaCodecList: mime, kind (hardware, software or encoder) and size. */
    private static void addCodec(String name, String[] spec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, spec[0]);
        boolean encoder = spec[1].equals("encoder");
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        if (spec[0].startsWith("video/")) {
            String[] size = spec[2].split("x");
            format.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(size[0]));
            format.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(size[1]));
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        } else {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, spec.length > 2 ? Integer.parseInt(spec[2]) : 2);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(spec[1].equals("hardware")).setIsSoftwareOnly(spec[1].equals("software"))
                .setCapabilities(caps.build()).build());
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
