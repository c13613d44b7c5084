/*
 * Creates a native player view for each Flutter platform-view request, giving every view the same
 * binary messenger and the creation arguments decoded by StandardMessageCodec.
 */
package org.daldavel.novastream;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** Flutter PlatformViewFactory for NativeExoPlayerView. */
public final class NativeExoPlayerFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public NativeExoPlayerFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object arguments) {
        // Creation arguments that are not a Map, null included, reach the view as a null map.
        Map<String, Object> map = arguments instanceof Map ? (Map<String, Object>) arguments : null;
        return new NativeExoPlayerView(context, viewId, map, messenger);
    }
}
