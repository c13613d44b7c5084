// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

/**
 * Activity hosting a Flutter engine: onCreate starts the engine with getFlutterShellArgs() and
 * calls configureFlutterEngine; onDestroy calls cleanUpFlutterEngine and then destroys the engine
 * when shouldDestroyEngineWithHost().
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this, getFlutterShellArgs().toArray());
        flutterEngine.getPlatformViewsController().attach(this, flutterEngine.getDartExecutor());
        configureFlutterEngine(flutterEngine);
    }

    public FlutterShellArgs getFlutterShellArgs() {
        return FlutterShellArgs.fromIntent(getIntent());
    }

    /** Registers the app's generated plugins, as the embedding does. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    /** No cached engine is used here, so the engine always ends with this activity. */
    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    protected FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
        super.onDestroy();
    }
}
