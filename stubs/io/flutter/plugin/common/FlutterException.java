// Stand-in for the Flutter embedding (io.flutter.*): only the members this app calls.
package io.flutter.plugin.common;

/** An error envelope received from the other side of a channel. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
