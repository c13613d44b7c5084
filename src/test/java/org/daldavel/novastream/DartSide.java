package org.daldavel.novastream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouter;

import app.startup.InitializationProvider;

import com.android.providers.tv.TvProvider;
import com.google.android.gms.cast.framework.ShadowCastContext;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Launches MainActivity with the Flutter stand-in and plays the Dart side of its channels. */
final class DartSide {
    static final Object NOT_IMPLEMENTED = new Object();

    final ActivityController<MainActivity> controller;
    final FlutterEngine engine;
    final BinaryMessenger dart;
    private static Application process;

    DartSide(Intent intent) {
        // Android creates the manifest's providers when the process starts, Robolectric on first use.
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(InitializationProvider.class);
            Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        try {
            Method getEngine = FlutterActivity.class.getDeclaredMethod("getFlutterEngine");
            getEngine.setAccessible(true);
            engine = (FlutterEngine) getEngine.invoke(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        dart = engine.getDartExecutor().dart;
    }

    MainActivity activity() {
        return controller.get();
    }

    /** The reply's value, the FlutterException of an error reply, or NOT_IMPLEMENTED. */
    Object call(String channel, String method, Object args) {
        Object[] reply = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        dart.send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), r -> {
            try {
                reply[0] = r == null ? NOT_IMPLEMENTED : StandardMethodCodec.INSTANCE.decodeEnvelope(r);
            } catch (FlutterException e) {
                reply[0] = e;
            }
            done.countDown();
        });
        try {
            for (int i = 0; i < 500 && !done.await(10, TimeUnit.MILLISECONDS); i++) run(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (done.getCount() > 0) throw new AssertionError("no reply to " + method + " on " + channel);
        return reply[0];
    }

    /** Hands each method call the platform pushes on the channel to onPush. */
    void pushes(String channel, Consumer<MethodCall> onPush) {
        dart.setMessageHandler(channel, (message, reply) -> {
            onPush.accept(StandardMethodCodec.INSTANCE.decodeMethodCall(message));
            reply.reply(null);
        });
    }

    /** Listens on an event channel, handing each event to onEvent; returns the listen call's reply. */
    Object listen(String channel, Consumer<Object> onEvent) {
        dart.setMessageHandler(channel, (message, reply) -> {
            onEvent.accept(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
            reply.reply(null);
        });
        return call(channel, "listen", null);
    }

    /** Runs the main looper for ms of clock time, giving the player's threads real time too. */
    static void run(long ms) {
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A Cast receiver with this name comes up and is picked, as a user picks it, in the chooser that shows. */
    static boolean pickCastDevice(String name) {
        ShadowCastContext.addDevice(name);
        run(500);
        Dialog chooser = ShadowDialog.getLatestDialog();
        if (chooser == null || !chooser.isShowing()) return false;
        ListView list = chooser.findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MediaRouter.RouteInfo) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                run(0);
                return true;
            }
        }
        return false;
    }

    /** The URI of a new WAV file: two seconds of 16-bit mono PCM silence at 8 kHz. */
    static String wav() throws IOException {
        int bytes = 8000 * 2 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file.toURI().toString();
    }

    void close() {
        if (!activity().isDestroyed()) controller.pause().stop().destroy();
    }
}
