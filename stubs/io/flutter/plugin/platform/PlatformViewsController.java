// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates and disposes platform views on the "flutter/platform_views" channel: "create" with id,
 * viewType and params (bytes in the factory's codec), and "dispose" with id.
 */
public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Integer id = call.argument("id");
            if (call.method.equals("create")) {
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = factories.get(viewType);
                if (factory == null || views.containsKey(id)) {
                    result.error("error", "Cannot create view " + id + " of type " + viewType, null);
                    return;
                }
                byte[] params = call.argument("params");
                Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
                views.put(id, factory.create(context, id, args));
                result.success(id);
            } else if (call.method.equals("dispose")) {
                PlatformView view = views.remove(id);
                if (view == null) {
                    result.error("error", "Unknown view " + id, null);
                    return;
                }
                view.dispose();
                result.success(null);
            } else {
                // Flutter's controller also handles resize, offset, touch, setDirection and
                // clearFocus on this channel, but this stub answers not implemented to every
                // method except create and dispose.
                result.notImplemented();
            }
        });
    }

    public void onDetachedFromJNI() {
        for (PlatformView view : views.values()) view.dispose();
        views.clear();
    }
}
