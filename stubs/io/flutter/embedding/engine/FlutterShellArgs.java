// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.embedding.engine;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Flags for the Flutter engine's shell. */
public class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(List<String> args) {
        this.args = new ArrayList<>(args);
    }

    /** Each boolean extra set to true on the intent, such as "trace-startup", becomes "--trace-startup". */
    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (Boolean.TRUE.equals(extras.get(key))) args.add("--" + key);
            }
        }
        return new FlutterShellArgs(args);
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
