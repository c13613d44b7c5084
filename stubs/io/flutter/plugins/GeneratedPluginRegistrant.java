// Stand-in for Flutter's generated plugin list: the one plugin this app's host code reaches.
package io.flutter.plugins;

import com.alexmercerind.media_kit_video.MediaKitVideoPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new MediaKitVideoPlugin());
    }
}
