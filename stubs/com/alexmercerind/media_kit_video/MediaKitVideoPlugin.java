// Stand-in for media_kit_video's Android plugin: the fields MainActivity reaches by reflection and
// a channel on which the Dart side creates and disposes video outputs.
package com.alexmercerind.media_kit_video;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class MediaKitVideoPlugin implements FlutterPlugin {
    private MethodChannel channel;
    private VideoOutputManager videoOutputManager;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        videoOutputManager = new VideoOutputManager();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.alexmercerind/media_kit_video");
        channel.setMethodCallHandler((call, result) -> {
            Number handle = call.argument("handle");
            if (handle == null) {
                result.notImplemented();
            } else if (call.method.equals("VideoOutputManager.Create")) {
                result.success(videoOutputManager.create(handle.longValue()));
            } else if (call.method.equals("VideoOutputManager.Dispose")) {
                videoOutputManager.dispose(handle.longValue());
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
